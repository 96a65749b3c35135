package com.telrovia.CantoCanarioBelga.pajaro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the active network whether the device is online and whether downloads are
 * allowed (online and not metered). Before init, it reports no connection.
 */
public final class NetworkChecker {

    private static Context context;

    private NetworkChecker() {
    }

    /** Call with the application context, which is kept. */
    public static void init(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isConnected() {
        ConnectivityManager manager = connectivityManager();
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isDownloadAllowed() {
        ConnectivityManager manager = connectivityManager();
        return isConnected() && !manager.isActiveNetworkMetered();
    }

    private static ConnectivityManager connectivityManager() {
        Context current = context;
        return current != null ? (ConnectivityManager) current.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }
}
