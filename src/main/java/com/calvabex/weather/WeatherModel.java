package com.calvabex.weather;

import android.text.TextUtils;

import com.calvabex.utils.Weather;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the parts that show weather when the user's default location changes.
 */
public class WeatherModel {

    public interface WeatherModelUpdateListener {
        void onLocationChanged();
    }

    private static final WeatherModel instance = new WeatherModel();

    private final List<WeatherModelUpdateListener> listeners = new ArrayList<>();

    public static WeatherModel getInstance() {
        return instance;
    }

    /**
     * The default location's weather on hand, or null while none has been loaded; it does not
     * load. The listener is not used: callers hear of later changes through onLocationChanged.
     */
    public Weather.WeatherInfo getWeatherImmediate(Weather.OnWeatherLoadedListner listener) {
        Weather.WeatherInfo weatherInfo = Weather.weatherInfo;
        return weatherInfo == null || TextUtils.isEmpty(weatherInfo.mLocation) ? null : weatherInfo;
    }

    public void addWeatherModelUpdateListener(WeatherModelUpdateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setNotifyLocationChanged() {
        for (WeatherModelUpdateListener listener : new ArrayList<>(listeners)) {
            listener.onLocationChanged();
        }
    }
}
