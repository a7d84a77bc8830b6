/*
 * Answers false until init() has stored a context; after that it asks the connectivity service for
 * the active network and whether that network is connected.
 */
package com.elnomex.snoring.sounds.effects;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network. init() gives it the application context to ask.
 */
public final class NetworkStatus {
    private static Context appContext;

    private NetworkStatus() {
    }

    static void init(Context context) {
        // The application context is kept, not the one passed in, so the static field never holds
        // an activity.
        appContext = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
