package com.calvabex.utils;

import android.app.Application;
import android.content.Context;

import com.calvabex.network.NetworkHelper;

/**
 * The library's application class: gives the library's static helpers their context.
 */
public class MFApp extends Application {

    private static MFApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    public static boolean isOnline() {
        return NetworkHelper.isNetworkConnected(instance, false);
    }

    /**
     * Phones are screens narrower than 600dp at their smallest side; wider ones are tablets.
     */
    public static boolean isPhone() {
        return instance.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }
}
