/*
 * init must run before isAvailable, which answers false until then. It keeps the application
 * context rather than the one passed in, and asks the connectivity service for the active network
 * on each call.
 */
package com.zalnonix.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
final class NetworkChecker {

    private static Context appContext;

    private NetworkChecker() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    static boolean isAvailable() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
