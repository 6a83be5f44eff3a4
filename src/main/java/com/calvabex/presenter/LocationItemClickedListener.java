/*
 * Callbacks that a weather location row makes to its host, passing the row's weather entry; alert
 * taps also pass the row position.
 */
package com.calvabex.presenter;

import com.calvabex.utils.Weather;

/**
 * Taps on a weather location row.
 */
public interface LocationItemClickedListener {
    void onLocationItemClicked(Weather.WeatherInfo weatherInfo);

    void onLocationItemDeleteClicked(Weather.WeatherInfo weatherInfo);

    void onLocationItemAlertClicked(int position, Weather.WeatherInfo weatherInfo);
}
