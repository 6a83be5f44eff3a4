/*
 * Stand-in for the analytics backend: events go to the log.
 */
package com.calvabex.analytics;

import android.util.Log;

/**
 * Media events for the analytics backend.
 */
public class Analytics {

    public static void logMediaEvent(String event, String section, String url, String title, String mediaType, String action) {
        Log.i("Analytics", event + ": " + action + " " + mediaType + " \"" + title + "\" " + url + " in " + section);
    }
}
