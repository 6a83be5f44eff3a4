package com.calvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's choices, kept in the app's shared preferences.
 */
public class UserPrefs {

    static final String PREF_CURRENT_PUB_ID = "current_pub_id";
    static final String PREF_DEFAULT_WEATHER_LOCATION = "default_weather_location";

    public static SharedPreferences getPrefs() {
        return MFApp.getContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    }

    /**
     * The saved weather locations as a JSON list of WeatherInfo, or null before the first save.
     */
    public static String getWeatherLocations() {
        return getPrefs().getString("weather_locations", null);
    }

    public static void setWeatherLocations(String json) {
        getPrefs().edit().putString("weather_locations", json).apply();
    }

    public static void setDefaultWeatherLocation(String zipCode) {
        getPrefs().edit().putString(PREF_DEFAULT_WEATHER_LOCATION, zipCode).apply();
    }

    /**
     * The ids of the user's My Home sections as a JSON list, or null.
     */
    public static String getMyHomeUserSectionIds() {
        return getPrefs().getString("my_home_section_ids", null);
    }

    public static void setMyHomeUserSectionIds(String json) {
        getPrefs().edit().putString("my_home_section_ids", json).apply();
    }

    public static void setCurrentPubId(int pubId) {
        getPrefs().edit().putInt(PREF_CURRENT_PUB_ID, pubId).apply();
    }
}
