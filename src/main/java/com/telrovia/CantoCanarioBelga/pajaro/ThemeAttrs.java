package com.telrovia.CantoCanarioBelga.pajaro;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the app's theme and from the style that its toolbar_theme attribute names.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /**
     * The resource id that a reference attribute of the context's theme holds, or 0.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The style's primary colour and its secondary text colour, for getPrimaryColor and
     * getTintColor.
     */
    public static TypedArray getThemeValues(Context context, int themeResId) {
        return context.obtainStyledAttributes(themeResId,
                new int[] { R.attr.colorPrimary, android.R.attr.textColorSecondary });
    }

    public static int getPrimaryColor(TypedArray values) {
        return values.getColor(0, 0);
    }

    /**
     * The colour of inactive indicators: the style's secondary text colour, or the accent.
     */
    public static int getTintColor(TypedArray values, int accentColor) {
        return values.getColor(1, accentColor);
    }

    /**
     * A colour attribute of the context's theme, or 0.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.data;
        }
        return 0;
    }
}
