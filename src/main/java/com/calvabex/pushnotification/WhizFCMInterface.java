/*
 * Reads and writes the push flags in UserPrefs, and each flag counts as on until something stores
 * false.
 */
package com.calvabex.pushnotification;

import android.content.Context;

import com.calvabex.utils.UserPrefs;

/**
 * The user's stored push settings.
 */
public class WhizFCMInterface {

    /**
     * FCMTopicManager reads this flag through isPushEnabled after it saves topics, so topics
     * subscribe only while the flag is true.
     */
    private static final String PREF_PUSH_ENABLED = "push_enabled";

    public static boolean isPushEnabled(Context context) {
        return UserPrefs.getPrefs().getBoolean(PREF_PUSH_ENABLED, true);
    }

    public static void setPushEnabled(Context context, boolean enabled) {
        UserPrefs.getPrefs().edit().putBoolean(PREF_PUSH_ENABLED, enabled).apply();
    }

    public static boolean isSoundEnabled(Context context) {
        return UserPrefs.getPrefs().getBoolean("push_sound_enabled", true);
    }

    public static boolean isVibrationEnabled(Context context) {
        return UserPrefs.getPrefs().getBoolean("push_vibration_enabled", true);
    }
}
