/*
 * Keeps one application Context in a static field so isOnline can ask ConnectivityManager without
 * a caller-supplied context; setContext must run first, or isOnline throws NullPointerException.
 */
package com.norrevan.lila;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtil
{
    private static Context context;

    /**
     * Hands the application context over. AudioCacheService does this in onCreate.
     */
    public static void setContext(Context ctx)
    {
        // The application context outlives the component that passes ctx, so the static field
        // holds nothing shorter-lived.
        context = ctx.getApplicationContext();
    }

    /**
     * True when the device has an active network that is connected.
     */
    public static boolean isOnline()
    {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null ? manager.getActiveNetworkInfo() : null);
        return (info != null && info.isConnected());
    }
}
