package com.calvabex.weather;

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
