package com.telrovia.CantoCanarioBelga.pajaro;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the screen's content, its action bar and the up button
 * when one of the screen's parents is part of the app.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Tells whether a screen's parents, named by getParentClassNamesArray, are part of the app.
     */
    public static class ParentChecker {

        /**
         * True when one of the named parent classes exists. The flavour names the set of screens
         * the parents belong to; the app has one.
         */
        public boolean isReachable(AndromoActivity activity, String flavour) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not part of the app
                }
            }
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkChecker.init(getApplicationContext());
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** The class names of the screens above this one. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /** Called with the colours picked for the toolbar and the controls; -1 means none. */
    protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
    }

    /** Loads the screen's ad once the screen has settled. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Ends the screen's own onCreateOptionsMenu, once it has inflated its items. The base adds no
     * items of its own when addBaseItems is false.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
