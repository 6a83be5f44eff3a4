package com.calvabex.utils;

import android.graphics.Color;
import android.text.TextUtils;

import com.calvabex.mflib_common.R;

import org.json.JSONObject;

import java.io.InputStream;

/**
 * The publication's settings, read from res/raw/settings.json. A paper name chosen by the user
 * is stored and wins over the configured one.
 */
public class AppConfig {

    private static final String PREF_PAPER_NAME = "paper_name";

    private static JSONObject settings;

    /**
     * The settings file as JSON, read once.
     */
    public static synchronized JSONObject getSettings() {
        if (settings == null) {
            try (InputStream in = MFApp.getContext().getResources().openRawResource(R.raw.settings)) {
                settings = new JSONObject(Utils.readText(in));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the settings file", e);
            }
        }
        return settings;
    }

    /**
     * The app colour, or 0 when none is configured.
     */
    public static int getAppColorScheme() {
        String color = getSettings().optString("app_color");
        return TextUtils.isEmpty(color) ? 0 : Color.parseColor(color);
    }

    public static String getPaperName() {
        return UserPrefs.getPrefs().getString(PREF_PAPER_NAME, getSettings().optString("paper_name"));
    }

    public static void setPaperName(String paperName) {
        UserPrefs.getPrefs().edit().putString(PREF_PAPER_NAME, paperName).apply();
    }

    /**
     * The push config as JSON text: weatherAlert and the topics.
     */
    public static String getPushNotificationConfig() {
        return getSettings().optString("push_notification_config");
    }

    /**
     * The home zip code of the publication, the first weather location.
     */
    public static String getZipCode() {
        return getSettings().optString("zip_code");
    }

    /**
     * The weather feed's URL for a zip code.
     */
    public static String getWeatherUrl(String zipCode) {
        return String.format(getSettings().optString("weather_url"), zipCode);
    }

    /**
     * The My Home config as JSON text: min_items, section_ids and its flags.
     */
    public static String getMyHomeConfig() {
        return getSettings().optString("my_home_config");
    }

    /**
     * The app's banner ad settings as JSON text.
     */
    public static String getBannerAds() {
        return getSettings().optString("banner_ads");
    }

    public static int getPubId() {
        return getSettings().optInt("pub_id");
    }

    public static String getPublicationsUrl() {
        return getSettings().optString("publications_url");
    }
}
