package com.calvabex.analytics;

import android.util.Log;

/**
 * Media events for the analytics backend. Stand-in for the backend: events go to the log.
 */
public class Analytics {

    public static void logMediaEvent(String event, String section, String url, String title, String mediaType, String action) {
        Log.i("Analytics", event + ": " + action + " " + mediaType + " \"" + title + "\" " + url + " in " + section);
    }
}
