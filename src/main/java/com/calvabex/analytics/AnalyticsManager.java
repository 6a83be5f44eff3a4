/*
 * Stand-in for the analytics backends: events go to the log.
 */
package com.calvabex.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Page views for the analytics backends.
 */
public class AnalyticsManager {

    private static final String TAG = "AnalyticsManager";

    public static void initAnalytics(Context context) {
        Log.i(TAG, "analytics ready for " + context.getPackageName());
    }

    public static void setUserSubscriberStatus(String status) {
        Log.i(TAG, "user subscriber status: " + status);
    }

    public static void logPageView(Context context, String title, String path, String section, String contentUrl) {
        Log.i(TAG, "page view: " + title + " " + path + " " + section + " " + contentUrl);
    }
}
