package com.calvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's choices, kept in the app's shared preferences.
 */
public class UserPrefs {

    static final String PREF_CURRENT_PUB_ID = "current_pub_id";

    public static SharedPreferences getPrefs() {
        return MFApp.getContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    }

    public static void setCurrentPubId(int pubId) {
        getPrefs().edit().putInt(PREF_CURRENT_PUB_ID, pubId).apply();
    }
}
