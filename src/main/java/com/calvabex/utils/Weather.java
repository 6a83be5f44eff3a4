package com.calvabex.utils;

import java.util.ArrayList;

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
