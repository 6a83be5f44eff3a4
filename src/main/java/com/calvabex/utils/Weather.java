package com.calvabex.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import com.calvabex.network.NetworkHelper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The weather of a location as the weather feed gives it, and the weather of the user's default
 * location, shared by the weather screens.
 */
public class Weather {

    /**
     * The default location's weather. Before any load it holds only the flags of the default
     * entry; ChangeLocationActivity's first run gives it the configured zip code.
     */
    public static WeatherInfo weatherInfo = new WeatherInfo();

    static {
        weatherInfo.isDefault = true;
        weatherInfo.isSelected = true;
    }

    /** When the default location's weather was last loaded, and for which zip code. */
    private static long loadedAt;
    private static int loadedZip;

    public interface OnWeatherLoadedListner {
        /** Fresh weather of the default location, loaded a short while ago, is reused. */
        void onWeatherLoaded();

        void onWeatherLoaded(WeatherInfo weatherInfo);

        void onWeatherNotLoaded();
    }

    /**
     * Loads the default location's weather from the given feed URL.
     */
    public static void setWeather(Activity activity, OnWeatherLoadedListner listener, String url) {
        load(activity, listener, url, true);
    }

    /**
     * Loads the default location's weather, or reuses it when it was loaded less than two
     * minutes ago and no refresh is forced.
     */
    public static void setWeather(Activity activity, OnWeatherLoadedListner listener, boolean forceRefresh) {
        if (!forceRefresh && weatherInfo != null && loadedZip == weatherInfo.zip_code
                && String.format(Locale.US, "%05d", loadedZip).equals(getDefaultZip()) && !Utils.isUpdateNeeded(loadedAt)) {
            listener.onWeatherLoaded();
        } else {
            load(activity, listener, "", forceRefresh);
        }
    }

    /**
     * The saved default location, else the configured zip code.
     */
    private static String getDefaultZip() {
        return UserPrefs.getPrefs().getString(UserPrefs.PREF_DEFAULT_WEATHER_LOCATION, AppConfig.getZipCode());
    }

    private static void load(Activity activity, OnWeatherLoadedListner listener, String url, boolean forceRefresh) {
        String zipCode = getDefaultZip();
        Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            WeatherInfo loaded = NetworkHelper.getWeather(activity, forceRefresh, url, zipCode);
            mainThread.post(() -> {
                if (loaded == null) {
                    listener.onWeatherNotLoaded();
                    return;
                }
                loaded.isDefault = true;
                loaded.isSelected = true;
                weatherInfo = loaded;
                loadedAt = System.currentTimeMillis();
                loadedZip = loaded.zip_code;
                listener.onWeatherLoaded(loaded);
            });
        }).start();
    }

    /**
     * The "last updated" line for the weather shown, empty before the first load.
     */
    public static String getLastUpdated(Context context) {
        return loadedAt == 0 ? "" : "Last updated " + DateFormat.getDateFormat(context).format(loadedAt)
                + " " + DateFormat.getTimeFormat(context).format(loadedAt);
    }

    public static class WeatherInfo {
        public int zip_code;
        public String mLocation;
        public String mTemperature;
        public String mConditionText;
        public String mWeatherImage;
        public boolean isDefault;
        public boolean isSelected;
        /** Weather alerts for this location: 1 on, 2 off. */
        public int isAlertTurnedOn = 1;
        public CurrentWeather currentWeatherInfo = new CurrentWeather();
        public StationForecast stationForecast = new StationForecast();
        public String radar;
        public ArrayList<HourWeather> hourWeathers = new ArrayList<>();
        public ArrayList<DayWeather> dayWeathers = new ArrayList<>();
    }

    public static class CurrentWeather {
        public String titleDescription;
        public String location;
        public String tempF;
        public String weatherIconUrl;
        public String weatherDesc;
        public String tempLow;
        public String tempHigh;
        public String tempRealFeel;
        public String windspeedMiles;
        public String winddir16Point;
        public String humidity;
        public String pressure;
    }

    public static class StationForecast {
        public String videoForecastUrl;
        public String videoForecastThumbnailUrl;
        public String forecastDetail;
    }

    public static class HourWeather {
        public String date;
        public String temp;
        public String precipMM;
        public String weatherIconUrl;
    }

    public static class DayWeather {
        public String date;
        public String tempMaxF;
        public String tempMinF;
        public String precipMM;
        public String weatherIconUrl;
    }
}
