package com.calvabex.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.calvabex.exoplayer.InlineVideoPlayer;

import com.calvabex.network.NetworkHelper;

/**
 * The library's application class: gives the library's static helpers their context.
 */
public class MFApp extends Application {

    private static MFApp instance;

    private int startedActivities;
    private InlineVideoPlayer inlineVideoPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    /**
     * Whether one of the app's activities is on screen.
     */
    public static boolean isAppForegrounded() {
        return instance.startedActivities > 0;
    }

    /**
     * The inline player that the video strip hands to VideoPlayerPiPActivity, or null.
     */
    public InlineVideoPlayer getInlineVideoPlayer() {
        return inlineVideoPlayer;
    }

    public void setInlineVideoPlayer(InlineVideoPlayer inlineVideoPlayer) {
        this.inlineVideoPlayer = inlineVideoPlayer;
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
