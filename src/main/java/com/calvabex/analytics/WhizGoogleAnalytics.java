/*
 * Stand-in for the Google Analytics backend: events go to the log.
 */
package com.calvabex.analytics;

import android.util.Log;

/**
 * Events for the Google Analytics backend.
 */
public class WhizGoogleAnalytics {

    public static void logEvent(String category, String action, String label) {
        Log.i("WhizGoogleAnalytics", category + " / " + action + " / " + label);
    }
}
