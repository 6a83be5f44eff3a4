package com.calvabex.appwidget;

import android.appwidget.AppWidgetProvider;

/**
 * The home-screen weather widget (layout widget_weather). ChangeLocationActivity pushes the
 * default location's weather into it when the default changes.
 */
public class WeatherWidgetProvider extends AppWidgetProvider {
}
