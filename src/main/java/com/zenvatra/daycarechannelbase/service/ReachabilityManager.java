package com.zenvatra.daycarechannelbase.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import android.support.v4.content.LocalBroadcastManager;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Receives connectivity broadcasts and keeps one process-wide flag saying whether the last check
 * reached the network.
 */
public class ReachabilityManager extends BroadcastReceiver {

    /**
     * Starts true, so getConnected reports connected until the first broadcast or check says
     * otherwise.
     */
    private static volatile boolean connected = true;

    /** Counts probes and disconnects, so only the latest check sets the flag. */
    private static volatile int checkCount;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Missing extras are treated the same as an explicit no-connectivity flag, and the flag is
        // cleared without a network probe.
        if (extras != null && !extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            checkConnectivity(context);
        } else {
            markDisconnected(context);
        }

    }

    public static void checkConnectivity(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A network that is only connecting still counts, so the probe decides the final
            // state.
            if (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
                pingUrl("http://www.google.com", context);
            }
            else {
                markDisconnected(context);
            }
        } catch (Exception e) {
            // If querying the system service throws, the probe still runs instead of assuming
            // disconnected.
            pingUrl("http://www.google.com", context);
        }
    }

    public static void markDisconnected(Context context) {
        checkCount++;
        connected = false;
        broadcastChange(context);
    }

    // Opens a connection on a background thread and broadcasts whether it succeeded
    private static void pingUrl(final String url, final Context context) {
        final int check = ++checkCount;
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.connect();
                    // The flag is set before broadcasting so receivers calling getConnected see
                    // the new value. A completed connect counts as reachable; no status code is
                    // read. A probe overtaken by a later check leaves the flag alone.
                    if (check == checkCount) {
                        connected = true;
                        broadcastChange(context);
                    }
                } catch (Exception e) {
                    if (check == checkCount) {
                        connected = false;
                        broadcastChange(context);
                    }
                    // The return is required because connection may be unassigned here, and
                    // disconnect below must only see an assigned connection.
                    return;
                }
                try {
                    connection.disconnect();
                } catch (Exception e) {
                }
            }
        }.start();
    }

    public static boolean getConnected() {
        return connected;
    }

    private static void broadcastChange(Context context) {
        Intent intent = new Intent();
        // Listeners match this plain action string, which goes through LocalBroadcastManager rather than
        // the system.
        intent.setAction("ACTION_REACHABILITY_CHANGED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
