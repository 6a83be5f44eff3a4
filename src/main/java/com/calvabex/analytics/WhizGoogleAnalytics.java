package com.calvabex.analytics;

import android.util.Log;

/**
 * Events for the Google Analytics backend. Stand-in for the backend: events go to the log.
 */
public class WhizGoogleAnalytics {

    public static void logEvent(String category, String action, String label) {
        Log.i("WhizGoogleAnalytics", category + " / " + action + " / " + label);
    }
}
