package com.calvabex.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.calvabex.mflib_common.R;
import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Network state and the downloads the screens make.
 */
public class NetworkHelper {

    /**
     * Whether the device has a connected network; when not and showMessage is set, a toast says so.
     */
    public static boolean isNetworkConnected(Context context, boolean showMessage) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();

        if (!connected && showMessage) {
            Toast.makeText(context, R.string.no_internet_text, Toast.LENGTH_LONG).show();
        }
        return connected;
    }

    /**
     * The weather of a zip code from the weather feed, or of the given feed URL when there is
     * one; null when the feed has no such location or fails. Blocks, so callers run it off the
     * main thread.
     */
    public static Weather.WeatherInfo getWeather(Context context, boolean forceRefresh, String url, String zipCode) {
        try {
            String json = fetch(TextUtils.isEmpty(url) ? AppConfig.getWeatherUrl(zipCode) : url, forceRefresh);
            return new Gson().fromJson(json, Weather.WeatherInfo.class);
        } catch (Exception e) {
            Log.w("NetworkHelper", "No weather for " + zipCode + " " + url + ": " + e);
            return null;
        }
    }

    /**
     * Downloads a section's content items from its URL into ContentTable and stamps the time in
     * SectionTable; on failure the stored items stay. Blocks, so callers run it off the main
     * thread.
     */
    public static void getSectionContents(Context context, SectionHandler.NewsSection section, boolean forceRefresh) {
        try {
            ContentTable.ContentItem[] items = new Gson().fromJson(fetch(section.mUrl, forceRefresh), ContentTable.ContentItem[].class);
            ContentTable.getInstance().saveContentList(section.mSectionId, Arrays.asList(items));
            SectionTable.getInstance().setLastUpdated(section.mSectionId, System.currentTimeMillis());
        } catch (Exception e) {
            Log.w("NetworkHelper", "No content for section " + section + ": " + e);
        }
    }

    /**
     * The body of a GET request; any status but 200 is an error. forceRefresh skips cached
     * answers.
     */
    public static String fetch(String url, boolean forceRefresh) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setUseCaches(!forceRefresh);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return Utils.readText(in);
            }
        } finally {
            connection.disconnect();
        }
    }
}
