package android.support.v4.view;

import android.view.MenuItem;

import com.telrovia.CantoCanarioBelga.pajaro.R;

/**
 * Stand-in (stubs/): the support library's menu item helper under the shrunk name "g" that the
 * screen calls, which no served package has. It shows and hides a spinner as the item's action
 * view, through the framework's MenuItem.
 */
public final class g {

    private g() {
    }

    /** Hides the spinner. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Shows the spinner in place of the item. */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_spinner);
    }
}
