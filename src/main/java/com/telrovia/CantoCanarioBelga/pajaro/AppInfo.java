package com.telrovia.CantoCanarioBelga.pajaro;

import android.content.Context;

/**
 * The app's name and icon from its manifest.
 */
public final class AppInfo {

    private AppInfo() {
    }

    public static int getDefaultIconResId(Context context) {
        return context.getApplicationInfo().icon;
    }

    /**
     * The app's label. The icon id names the entry the label goes with; the app has one.
     */
    public static String getAppName(Context context, int iconResId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
