package com.telrovia.CantoCanarioBelga.pajaro;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in (stubs/) for the ad service, which is not rebuilt: it loads and shows no ads, and the
 * screen's ad container stays empty.
 */
final class AdLoader {

    private AdLoader() {
    }

    static void load(Activity activity, ViewGroup container) {
    }

    static void refresh() {
    }
}
