/*
 * Shows a weather screen: current conditions, a forecast text, an optional inline forecast video,
 * a radar link, and hourly and daily forecast lists, followed by a banner ad. Each resume or
 * swipe-refresh asks Weather.setWeather to load data, passing this activity as the listener. The
 * onWeatherLoaded and onWeatherNotLoaded callbacks swap the progress bar for the content and pass
 * the data to setValues, which fills or hides each section. With no network, the cached static
 * Weather.weatherInfo is rendered instead. The video player view is created once and then moved
 * between its inline container and main_layout to enter or leave full screen, with isFullScreen
 * tracking where it is.
 */
package com.calvabex.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.snackbar.Snackbar;
import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.exoplayer.InlineVideoPlayer;
import com.calvabex.exoplayer.VideoInfo;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.fragments.NotificationBottomSheetDialog;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.AdReceivedListener;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for three callback sources: banner ads (onBannerAdReceived),
 * swipe-to-refresh (onRefresh) and weather loading (the onWeatherLoaded variants and
 * onWeatherNotLoaded). Each of these updates views of this screen.
 */
public class NativeWeatherActivity extends MFFragmentActivity implements AdReceivedListener, SwipeRefreshLayout.OnRefreshListener, Weather.OnWeatherLoadedListner {

    //UI Components
    private TextView mBadgeTxt, mLocation, mCurDegree, mForecastTxt, mCurCondition, mCurDayNight, mCurWind, mCurWindDir, mCurHumidityVal, mCurPressureVal;
    /**
     * manageWeatherAlert is the alerts bell. setupUI shows it only when the push config enables
     * weather alerts.
     */
    private ImageView mCurIcon, manageWeatherAlert;
    /**
     * rootView is the video forecast container. createPlayer adds the player view to it, and
     * enterFullScreen moves the player out of it into main_layout.
     */
    private ViewGroup rootView;
    private RecyclerView recyclerViewHr, recyclerView;
    /**
     * A new adapter is built each time hourly data arrives. The field keeps the last one so the
     * empty-data branch can still notify it.
     */
    private HourlyForecastViewAdapter mHourlyAdapter;
    private DailyForecastViewAdapter mWeeklyAdapter;
    private TextView mFeelsLikeTxt, radar;
    private TextView txtTimestamp;
    /**
     * The refresh spinner is turned off in every load callback, and in onRefresh when offline,
     * because no callback follows in that case.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    // Video Player
    private PlayerView vdoPlayer;
    /**
     * Stays null until the first thumbnail tap. The lifecycle methods check for null before
     * resuming, pausing or releasing it.
     */
    private InlineVideoPlayer inlineExoPlayer;
    /**
     * Taken from rootView in setVideoForecast and passed to the player as its loading indicator,
     * so it must be set before playVideo runs.
     */
    private ProgressBar progressBar;
    /**
     * Flipped only by toggleFullScreen, after the view has moved, so it always matches the
     * player's current parent.
     */
    private boolean isFullScreen;

    //Misc
    private String weatherUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.native_weather_page);

        // initialize analytics
        AnalyticsManager.initAnalytics(this);

        // 13 is the native weather section type
        SectionHandler.NewsSection weatherSection = SectionHandler.findSectionByType(13);
        // When no section of type 13 exists, an empty product code is passed so a subscriber
        // status is still set for analytics.
        if(weatherSection != null){
            AnalyticsManager.setUserSubscriberStatus(Subscription.getStatusForAnalytics(weatherSection.mProductCode));
        } else {
            AnalyticsManager.setUserSubscriberStatus(Subscription.getStatusForAnalytics(""));
        }

        //Log page view for analytics
        AnalyticsManager.logPageView(this,"Weather","/nativeapp/weather","Weather","");

        //Check if branding is required
        if (getResources().getBoolean(R.bool.nativeWeatherPageBranding))
            findViewById(R.id.appLogo).setVisibility(View.VISIBLE);

        setPortraitOnlyOnPhone();

        // The refresh layout and the view references are bound before onResume starts a load,
        // because the load callbacks use swipeRefreshLayout and these TextViews.
        setupRefreshLayout();
        setupUI();

        // Read once here and reused by onResume and onRefresh. When it is null or empty,
        // Weather.setWeather is called with a boolean instead of a URL.
        weatherUrl = getIntent().getStringExtra("weatherUrl");
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The fetch runs on every resume, not only after onCreate, so returning from
        // ChangeLocationActivity reloads the data. Offline, the cached Weather.weatherInfo is
        // rendered if present; otherwise only a snackbar appears and the progress and content
        // visibility are left unchanged.
        if (NetworkHelper.isNetworkConnected(this, false)) {

            // While a load is in flight the content is hidden behind the progress bar. The
            // onWeatherLoaded and onWeatherNotLoaded callbacks reverse this.
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.main_layout_weather).setVisibility(View.GONE);

            // The URL overload is preferred when a URL came with the intent. The boolean overload
            // gets false here and true from onRefresh.
            if(!TextUtils.isEmpty(weatherUrl))
                Weather.setWeather(this, this, weatherUrl);
            else
                Weather.setWeather(this, this, false);


        } else if (Weather.weatherInfo != null) {
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            findViewById(R.id.main_layout_weather).setVisibility(View.VISIBLE);

            setValues(Weather.weatherInfo);

            showSnackBar("Error fetching data from server. Loading app with cached data...");
        } else {
            showSnackBar("Cannot connect to internet. Please try again later...");
        }
    }


    @Override
    public void onBackPressed() {

        // Back first leaves full screen, returning the player to its inline container, instead of
        // finishing the activity.
        if (isFullScreen)
            toggleFullScreen();
        else
            super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player is resumed on start and paused on both pause and stop, so it only plays while
        // the activity is visible.
        if (inlineExoPlayer != null) {
            inlineExoPlayer.resumeVideo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (inlineExoPlayer != null) {
            inlineExoPlayer.pauseVideo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (inlineExoPlayer != null) {
            inlineExoPlayer.pauseVideo();
        }
    }

    @Override
    public void onDestroy() {
        if (inlineExoPlayer != null) {
            // Any exception from pausing or releasing the player is caught, so super.onDestroy
            // below still runs.
            try {
                inlineExoPlayer.pauseVideo();
                inlineExoPlayer.onDestroy();
            } catch (Exception e) {
                // Failures while releasing the player are ignored
            }
        }

        super.onDestroy();
    }


    /**
     * Runs from onCreate and again from onActivityResult after a location change. Each run
     * re-binds the view references and replaces the click listeners, so repeating it is harmless.
     */
    private void setupUI() {
        mBadgeTxt = findViewById(R.id.badgetxt);
        mLocation = findViewById(R.id.location);
        mCurIcon = findViewById(R.id.curimage);
        mFeelsLikeTxt = findViewById(R.id.feels_like);

        mCurDegree = findViewById(R.id.cur_degree);
        mCurCondition = findViewById(R.id.cur_condition);
        mCurDayNight = findViewById(R.id.day_temperature);
        mCurWind = findViewById(R.id.wind);
        mCurWindDir = findViewById(R.id.wind_direction);
        mCurHumidityVal = findViewById(R.id.humidity);
        mCurPressureVal = findViewById(R.id.pressure);

        mForecastTxt = findViewById(R.id.forecast_txt);
        radar = findViewById(R.id.radar_title);

        rootView = findViewById(R.id.video_forecast_layout);

        recyclerViewHr = findViewById(R.id.hourly_forecast);
        recyclerView = findViewById(R.id.weekly_forecast);

        manageWeatherAlert = findViewById(R.id.manage_weather_alert);

        TextView done = findViewById(R.id.done);
        // The done button's color is set from the app color, and it routes through onBackPressed
        // so a full-screen player is exited first.
        UIUtils.setAppColor(done);
        done.setOnClickListener(v -> onBackPressed());

        findViewById(R.id.location_name_holder).setOnClickListener(view -> onChangeLocationClick(view));

        // The bell is shown only when the push config JSON has weatherAlert equal to "1", ignoring
        // case; for example {"weatherAlert":"1"} shows it. A missing key makes optString return an
        // empty string, which hides it, and a parse failure hides it in the catch.
        try {
            JSONObject pushConfig = new JSONObject(AppConfig.getPushNotificationConfig());
            String weatherAlert = pushConfig.optString("weatherAlert");
            if (!TextUtils.isEmpty(weatherAlert) && weatherAlert.equalsIgnoreCase("1")) {
                manageWeatherAlert.setVisibility(View.VISIBLE);

                manageWeatherAlert.setOnClickListener(view -> handleAlertsBellClick());
            } else {
                manageWeatherAlert.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();

            manageWeatherAlert.setVisibility(View.GONE);
        }
    }

    /**
     * The network check must pass before ChangeLocationActivity starts. Its result comes back to
     * onActivityResult under ChangeLocationActivity.REQUEST_CODE.
     */
    private void onChangeLocationClick(View view) {

        if (NetworkHelper.isNetworkConnected(this, true)) {

            Intent intent = new Intent(NativeWeatherActivity.this, ChangeLocationActivity.class);
            startActivityForResult(intent, ChangeLocationActivity.REQUEST_CODE);

            // Log Analytics
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("WeatherLocationClicked").add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName()).add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform)).build());
        }
    }

    /**
     * A null argument falls back to the static Weather.weatherInfo for every field. Sections are
     * filled in order: current conditions, video, forecast text, radar, hourly, weekly. A banner
     * ad is then requested, so each successful render requests a new banner.
     */
    private void setValues(Weather.WeatherInfo weatherInfo) {

        setCurrentWeatherUI(weatherInfo == null ? Weather.weatherInfo.currentWeatherInfo : weatherInfo.currentWeatherInfo);

        // forecastVideo
        String videoUrl = (weatherInfo == null ? Weather.weatherInfo.stationForecast : weatherInfo.stationForecast).videoForecastUrl;
        String videoThumbnailUrl = (weatherInfo == null ? Weather.weatherInfo.stationForecast : weatherInfo.stationForecast).videoForecastThumbnailUrl;
        setVideoForecast(videoUrl, videoThumbnailUrl);

        String forecastTxt = (weatherInfo == null ? Weather.weatherInfo.stationForecast : weatherInfo.stationForecast).forecastDetail;
        setWeatherForecastTextLayout(forecastTxt);

        // The today_forecast_txt heading and divider1 need only one of the two to be present. For
        // example, an empty forecast text with a non-empty video URL keeps them visible.
        boolean isForecastTxtEmpty = isForecastTxtEmpty(forecastTxt);
        boolean isForecastVideoEmpty = isVideoUrlEmpty(videoUrl);

        // These two views are hidden only when both the forecast text and the video are missing.
        if (isForecastTxtEmpty && isForecastVideoEmpty) {
            findViewById(R.id.today_forecast_txt).setVisibility(View.GONE);
            findViewById(R.id.divider1).setVisibility(View.GONE);
        } else {
            findViewById(R.id.today_forecast_txt).setVisibility(View.VISIBLE);
            findViewById(R.id.divider1).setVisibility(View.VISIBLE);
        }

        // radar
        String radarUrl = (weatherInfo == null ? Weather.weatherInfo.radar : weatherInfo.radar);
        setRadarLink(radarUrl);

        // hourForecast
        ArrayList<Weather.HourWeather> hourWeather = (weatherInfo == null ? Weather.weatherInfo.hourWeathers : weatherInfo.hourWeathers);
        setHourForecast(hourWeather);

        // weeklyForecast
        ArrayList<Weather.DayWeather> weekWeather = (weatherInfo == null ? Weather.weatherInfo.dayWeathers : weatherInfo.dayWeathers);
        setWeekForecast(weekWeather);

        // This activity is the AdReceivedListener, so the loaded banner is delivered to
        // onBannerAdReceived.
        AdUtils.initBannerAdWaterFall(NativeWeatherActivity.this, null, this, true);
    }


    /**
     * Shows a tappable radar line when a URL is given, and hides the line and divider2 otherwise.
     */
    private void setRadarLink(String url) {

        if (!TextUtils.isEmpty(url)) {
            radar.setVisibility(View.VISIBLE);
            findViewById(R.id.divider2).setVisibility(View.VISIBLE);
            String text = "Interactive Radar Click here ";

            Spannable spannable = new SpannableString(text);
            // In "Interactive Radar Click here ", indices 18 to 29 cover "Click here " ("Click"
            // starts at 18 and the string length is 29), so only that part is blue.
            spannable.setSpan(new ForegroundColorSpan(Color.BLUE), 18, 29, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            radar.setText(spannable);

            // The listener captures this call's url. A later call replaces it, so a tap always
            // opens the latest radar link.
            radar.setOnClickListener(v -> Utils.launchUrl(NativeWeatherActivity.this, url, "Radar", "Weather"));

        } else {
            radar.setVisibility(View.GONE);
            findViewById(R.id.divider2).setVisibility(View.GONE);
        }
    }

    /**
     * An empty URL hides the video title and container. Otherwise the thumbnail and play icon are
     * shown, and a tap on the thumbnail starts playback if the network check passes.
     */
    private void setVideoForecast(String url, String thumbnailUrl) {

        if (isVideoUrlEmpty(url)) {
            findViewById(R.id.video_title).setVisibility(View.GONE);
            findViewById(R.id.video_forecast_layout).setVisibility(View.GONE);

        } else {
            findViewById(R.id.video_title).setVisibility(View.VISIBLE);
            findViewById(R.id.video_forecast_layout).setVisibility(View.VISIBLE);

            // The progress bar is looked up only on this branch. playVideo is reachable only
            // through the thumbnail listener set below, so progressBar is always set before it is
            // used.
            progressBar = rootView.findViewById(R.id.vdoLoading);
            rootView.findViewById(R.id.playIcon).setVisibility(View.VISIBLE);

            ImageView thumbnailImg = findViewById(R.id.featureImage);
            // Glide is given the application context from MFApp rather than the activity.
            Glide.with(MFApp.getContext()).load(thumbnailUrl).into(thumbnailImg);

            thumbnailImg.setOnClickListener(v -> {
                if (NetworkHelper.isNetworkConnected(NativeWeatherActivity.this, true)) {
                    playVideo(url, thumbnailUrl);
                }
            });
        }
    }

    /**
     * A non-empty list shows the title, divider3 and a horizontally scrolling list backed by a new
     * adapter. A null or empty list hides all three.
     */
    private void setHourForecast(ArrayList<Weather.HourWeather> hourlyWeather) {

        if (hourlyWeather != null && hourlyWeather.size() != 0) {
            findViewById(R.id.hourly_title).setVisibility(View.VISIBLE);
            findViewById(R.id.divider3).setVisibility(View.VISIBLE);
            recyclerViewHr.setVisibility(View.VISIBLE);
            recyclerViewHr.setHasFixedSize(true);
            recyclerViewHr.setFocusable(false);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            recyclerViewHr.setLayoutManager(layoutManager);

            mHourlyAdapter = new HourlyForecastViewAdapter(this, hourlyWeather);
            recyclerViewHr.setAdapter(mHourlyAdapter);
        } else {
            findViewById(R.id.hourly_title).setVisibility(View.GONE);
            recyclerViewHr.setVisibility(View.GONE);
            findViewById(R.id.divider3).setVisibility(View.GONE);

            // The previous adapter still holds the previous list, so it is only notified and not
            // cleared.
            if (mHourlyAdapter != null)
                mHourlyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Works like setHourForecast, but the daily list is vertical and has nested scrolling turned
     * off.
     */
    private void setWeekForecast(ArrayList<Weather.DayWeather> weekWeather) {

        if (weekWeather != null && weekWeather.size() != 0) {
            findViewById(R.id.weekly_title).setVisibility(View.VISIBLE);
            findViewById(R.id.divider4).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setHasFixedSize(true);
            recyclerView.setFocusable(false);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);

            mWeeklyAdapter = new DailyForecastViewAdapter(this, weekWeather);
            recyclerView.setAdapter(mWeeklyAdapter);

            // With nested scrolling disabled, the list does not take part in nested scroll
            // gestures, so the enclosing container does the scrolling.
            recyclerView.setNestedScrollingEnabled(false);
        } else {
            findViewById(R.id.weekly_title).setVisibility(View.GONE);
            findViewById(R.id.divider4).setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);

            if (mWeeklyAdapter != null)
                mWeeklyAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Null and "" count as empty, but a whitespace-only URL such as " " does not.
     */
    private boolean isVideoUrlEmpty(String url) {

        return TextUtils.isEmpty(url);
    }

    /**
     * Hides the forecast title and text together when the text is empty, and shows both otherwise.
     */
    private void setWeatherForecastTextLayout(String text) {

        boolean isEmpty = isForecastTxtEmpty(text);
        if (isEmpty) {
            mForecastTxt.setVisibility(View.GONE);
            findViewById(R.id.forecast_title).setVisibility(View.GONE);
        } else {
            findViewById(R.id.forecast_title).setVisibility(View.VISIBLE);
            mForecastTxt.setVisibility(View.VISIBLE);
            mForecastTxt.setText(text);
        }
    }

    /**
     * Uses the same rule as isVideoUrlEmpty: only null or "" count as empty.
     */
    private boolean isForecastTxtEmpty(String text) {

        return TextUtils.isEmpty(text);
    }

    /**
     * A null currentWeather skips every update, so the views keep whatever they showed before.
     */
    private void setCurrentWeatherUI(Weather.CurrentWeather currentWeather) {

        if (currentWeather != null) {
            mBadgeTxt.setText(currentWeather.titleDescription);

            mLocation.setText(currentWeather.location);
            CharSequence text = mLocation.getText();
            SpannableString spannableString = new SpannableString(text);
            // The location is given a URLSpan with an empty URL plus a black ForegroundColorSpan
            // over its full length. Taps are handled by the location_name_holder listener set in
            // setupUI.
            spannableString.setSpan(new URLSpan(""), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mLocation.setText(spannableString, TextView.BufferType.SPANNABLE);

            // The temperature is only set when non-empty; for example tempF "72" shows as "72°".
            // An empty value leaves the previous text.
            if (!TextUtils.isEmpty(currentWeather.tempF))
                mCurDegree.setText(String.format("%s\u00B0", currentWeather.tempF));

            Glide.with(MFApp.getContext()).load(currentWeather.weatherIconUrl).into(mCurIcon);

            mCurCondition.setText(currentWeather.weatherDesc);

            // Only tempLow is checked; for example tempLow "60" and tempHigh "75" give "60° /
            // 75°".
            if (!TextUtils.isEmpty(currentWeather.tempLow))
                mCurDayNight.setText(String.format("%s\u00B0 / %s\u00B0", currentWeather.tempLow, currentWeather.tempHigh));

            // The span runs up to the colon, so it greys just the label. In "Feels Like : 70° "
            // the colon is at index 11, and indices 0 to 10 cover "Feels Like ". An empty value
            // leaves only a blank after the label.
            String feelsLike = "Feels Like : " + (TextUtils.isEmpty(currentWeather.tempRealFeel) ? " " : currentWeather.tempRealFeel + "\u00B0" + " ");
            Spannable spannable = new SpannableString(feelsLike);
            spannable.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, feelsLike.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mFeelsLikeTxt.setText(spannable);

            // Wind speed, wind direction, humidity and pressure use the same label-plus-value
            // pattern. For example, humidity "45" gives "Humidity : 45 %", with the grey span over
            // indices 0 to 8 because the colon is at 9.
            String windspeed = "Wind Speed : " + (TextUtils.isEmpty(currentWeather.windspeedMiles) ? " " : currentWeather.windspeedMiles + " " + getString(R.string.milesperHr));
            Spannable spannable1 = new SpannableString(windspeed);
            spannable1.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, windspeed.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mCurWind.setText(spannable1);

            String windDir = "Wind Direction : " + (TextUtils.isEmpty(currentWeather.winddir16Point) ? " " : currentWeather.winddir16Point);
            Spannable spannable2 = new SpannableString(windDir);
            spannable2.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, windDir.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mCurWindDir.setText(spannable2);

            String humidity = "Humidity : " + (TextUtils.isEmpty(currentWeather.humidity) ? " " : currentWeather.humidity + " %");
            Spannable spannable3 = new SpannableString(humidity);
            spannable3.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, humidity.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mCurHumidityVal.setText(spannable3);

            String pressure = "Pressure : " + (TextUtils.isEmpty(currentWeather.pressure) ? " " : currentWeather.pressure + " " + getString(R.string.pressureUnit));
            Spannable spannable4 = new SpannableString(pressure);
            spannable4.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, pressure.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mCurPressureVal.setText(spannable4);
        }
    }


    /**
     * Offline, the spinner is stopped right away because no load callback will come. Online, the
     * callback stops it.
     */
    @Override
    public void onRefresh() {

        if (!NetworkHelper.isNetworkConnected(this, false)) {

            swipeRefreshLayout.setRefreshing(false);

            showSnackBar("Cannot connect to internet. Please try again later...");
        } else {
            if(!TextUtils.isEmpty(weatherUrl))
                Weather.setWeather(this, this, weatherUrl);
            else
                Weather.setWeather(this, this, true);
        }
    }

    /**
     * The snackbar is anchored to main_layout, with a maroon background and white text. getColor
     * with a Theme argument needs API 23 or higher.
     */
    public void showSnackBar(String message) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.main_layout), message, Snackbar.LENGTH_LONG);

        View snackbarLayout = snackbar.getView();
        snackbarLayout.setBackgroundColor(getResources().getColor(R.color.maroon, getTheme()));
        TextView textView = snackbarLayout.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(android.R.color.white, getTheme()));

        snackbar.show();
    }


    /**
     * This variant reads the static Weather.weatherInfo. Like the other callbacks, it updates the
     * timestamp, swaps progress for content and stops the refresh spinner whatever the outcome.
     */
    @Override
    public void onWeatherLoaded() {
        txtTimestamp = findViewById(R.id.lastUpdated);
        txtTimestamp.setText(Weather.getLastUpdated(this));

        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        findViewById(R.id.main_layout_weather).setVisibility(View.VISIBLE);

        if (Weather.weatherInfo != null) {
            setValues(Weather.weatherInfo);

        } else {
            showSnackBar("Something went wrong.Please try again");
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Same steps as the variant above, but it renders the WeatherInfo passed in rather than the
     * static one.
     */
    @Override
    public void onWeatherLoaded(Weather.WeatherInfo weatherInfo) {

        txtTimestamp = findViewById(R.id.lastUpdated);
        txtTimestamp.setText(Weather.getLastUpdated(this));

        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        findViewById(R.id.main_layout_weather).setVisibility(View.VISIBLE);

        if (weatherInfo != null) {
            setValues(weatherInfo);

        } else {
            showSnackBar("Something went wrong.Please try again");
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * On failure the content is still revealed, so the values from the last render stay visible
     * under the error snackbar.
     */
    @Override
    public void onWeatherNotLoaded() {
        txtTimestamp = findViewById(R.id.lastUpdated);
        txtTimestamp.setText(Weather.getLastUpdated(this));

        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        findViewById(R.id.main_layout_weather).setVisibility(View.VISIBLE);

        showSnackBar("Something went wrong.Please try again Later");

        swipeRefreshLayout.setRefreshing(false);
    }


    /**
     * Each tap builds a new InlineVideoPlayer, while createPlayer reuses the existing PlayerView.
     * The play icon is hidden so it does not overlap the player.
     */
    private void playVideo(String url, String thumbnailUrl) {

        rootView.findViewById(R.id.playIcon).setVisibility(View.GONE);

        inlineExoPlayer = new InlineVideoPlayer();
        vdoPlayer = createPlayer(this);
        vdoPlayer.setVisibility(View.VISIBLE);

        VideoInfo videoInfo = new VideoInfo(url, "Weather");
        videoInfo.setThumbnailUrl(thumbnailUrl);
        inlineExoPlayer.create(this, vdoPlayer, progressBar, videoInfo);
        inlineExoPlayer.play();
    }

    /**
     * The player view is inflated only once. It is added to rootView filling and centered in its
     * parent, brought in front of the thumbnail, and its full-screen button is wired to
     * toggleFullScreen.
     */
    private PlayerView createPlayer(Context context) {

        if (vdoPlayer == null) {
            vdoPlayer = (PlayerView) View.inflate(context, R.layout.exo_player_view_whiz, null);
            rootView.addView(vdoPlayer);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            vdoPlayer.setLayoutParams(params);
            vdoPlayer.bringToFront();

            vdoPlayer.findViewById(R.id.exo_fullscreen_toggle).setOnClickListener(view -> toggleFullScreen());
        }
        return vdoPlayer;
    }

    /**
     * The flag is flipped after the move, so it reflects the state just entered.
     */
    private void toggleFullScreen() {

        if (isFullScreen)
            exitFullScreen();
        else
            enterFullScreen();

        isFullScreen = !isFullScreen;
    }

    public void enterFullScreen() {

        // The view must be detached from rootView before being added to main_layout, because a
        // View can have only one parent and addView throws if it already has one.
        rootView.removeView(vdoPlayer);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        vdoPlayer.setLayoutParams(params);

        RelativeLayout mainLayout = findViewById(R.id.main_layout);
        mainLayout.addView(vdoPlayer);
        vdoPlayer.bringToFront();

        // Forced landscape applies only on phones. exitFullScreen switches back to portrait under
        // the same check.
        if (MFApp.isPhone())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    }

    /**
     * Reverses enterFullScreen. The player is detached from main_layout and added back to
     * rootView, keeping the RelativeLayout params set on entry.
     */
    public void exitFullScreen() {

        RelativeLayout mainLayout = findViewById(R.id.main_layout);
        mainLayout.removeView(vdoPlayer);

        rootView.addView(vdoPlayer);

        if (MFApp.isPhone())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void setupRefreshLayout() {

        swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The spinner starts at 0 px and rests at 100 px from the top. The first argument makes it
        // scale as it appears.
        swipeRefreshLayout.setProgressViewOffset(true, 0, 100);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.white,
                android.R.color.holo_blue_bright, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(AppConfig.getAppColorScheme());

        if (getResources().getBoolean(R.bool.use_section_front_background_image))
            swipeRefreshLayout.setBackgroundResource(R.drawable.section_front_background);
    }

    /**
     * Any previous ad is removed before the new one is added, so the container holds one banner.
     * An exception here is logged and the container is left as it was.
     */
    @Override
    public void onBannerAdReceived(View ad) {
        try {
            ((FrameLayout) findViewById(R.id.weatherAdContainer)).removeAllViews();
            ((FrameLayout) findViewById(R.id.weatherAdContainer)).addView(ad);
            findViewById(R.id.weatherAdContainer).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After a location change only setupUI runs here. The data reload comes from onResume, which
     * Android calls after onActivityResult when the activity returns. For 1027, the bottom sheet
     * opens only if push is now enabled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1027: push notification settings request
        if (requestCode == ChangeLocationActivity.REQUEST_CODE && resultCode == ChangeLocationActivity.RESULT_CODE) {
            setupUI();
        } else if (requestCode == 1027 && isPushEnabled()) {
            NotificationBottomSheetDialog bottomSheetFragment = new NotificationBottomSheetDialog();
            bottomSheetFragment.show(getSupportFragmentManager(), bottomSheetFragment.getTag());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On API 33 and above this reads the system notification permission through
     * NotificationManager. Below that it reads the flag stored by WhizFCMInterface.
     */
    private boolean isPushEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager.areNotificationsEnabled();
        } else {
            return WhizFCMInterface.isPushEnabled(NativeWeatherActivity.this);
        }
    }

    /**
     * If push is enabled, the alerts bottom sheet opens and the click is logged. Otherwise a
     * dialog asks for permission, and CANCEL does nothing.
     */
    private void handleAlertsBellClick() {
        if (isPushEnabled()) {
            NotificationBottomSheetDialog bottomSheetFragment = new NotificationBottomSheetDialog();
            bottomSheetFragment.show(getSupportFragmentManager(), bottomSheetFragment.getTag());

            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("ManageWeatherAlertsClicked")
                    .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                    .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform)).build());

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and above, notifications cannot be turned on in-app, so ALLOW only
                // opens the system notification settings.
                Utils.showDialog(NativeWeatherActivity.this, "Enable Push Notification", "Please allow us to send you the push notifications in order to receive severe weather alerts.", "ALLOW", "CANCEL", () -> {
                    Utils.openSystemNotificationSettings(NativeWeatherActivity.this);
                }, () -> {
                });
            } else {

                Utils.showDialog(NativeWeatherActivity.this, "Enable Push Notification", "Please allow us to send you the push notifications in order to receive severe weather alerts.", "ALLOW", "CANCEL",
                        () -> {
                            // Below API 33, ALLOW enables push through FCMTopicManager and the
                            // stored flag, then opens the same bottom sheet and logs the same
                            // event as the enabled path.
                            FCMTopicManager.enablePush(true);
                            WhizFCMInterface.setPushEnabled(NativeWeatherActivity.this, true);

                            NotificationBottomSheetDialog bottomSheetFragment = new NotificationBottomSheetDialog();
                            bottomSheetFragment.show(getSupportFragmentManager(), bottomSheetFragment.getTag());

                            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("ManageWeatherAlertsClicked")
                                    .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                                    .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform)).build());
                        },
                        () -> {
                        });
            }
        }
    }

    /**
     * Static, so it holds no reference to the activity apart from the context behind its inflater.
     * It keeps the list reference it is given, and getItemCount reads that list's size.
     */
    private static class HourlyForecastViewAdapter extends RecyclerView.Adapter<HourlyForecastViewAdapter.ViewHolder> {

        private final LayoutInflater mInflater;
        private final ArrayList<Weather.HourWeather> hourlyForecast;

        public HourlyForecastViewAdapter(Context context, ArrayList<Weather.HourWeather> hourlyForecast) {
            this.mInflater = LayoutInflater.from(context);
            this.hourlyForecast = hourlyForecast;
        }

        @NonNull
        @Override
        public HourlyForecastViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.hourly_forecast_layout, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull HourlyForecastViewAdapter.ViewHolder holder, int position) {
            // Empty date or temperature values skip setText. An empty precipitation value hides
            // the precip view. The try logs any exception thrown while binding.
            try {
                if (hourlyForecast.get(position).date != null && !TextUtils.isEmpty(hourlyForecast.get(position).date))
                    holder.dayTextView.setText(hourlyForecast.get(position).date);
                if (!TextUtils.isEmpty(hourlyForecast.get(position).temp))
                    holder.maxTempTextView.setText(String.format("%s\u00B0", hourlyForecast.get(position).temp));
                if(!TextUtils.isEmpty(hourlyForecast.get(position).precipMM)) {
                    // "%%" is a literal percent sign, so precipMM "40" shows as "40 %".
                    holder.precipTextView.setText(String.format("%s %%", hourlyForecast.get(position).precipMM));
                    holder.precipTextView.setVisibility(View.VISIBLE);
                }else{
                    holder.precipTextView.setVisibility(View.GONE);
                }

                Glide.with(MFApp.getContext()).load(hourlyForecast.get(position).weatherIconUrl).into(holder.weatherIcon);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        @Override
        public int getItemCount() {
            return hourlyForecast.size();
        }


        public static class ViewHolder extends RecyclerView.ViewHolder {

            private final TextView dayTextView;
            private final TextView maxTempTextView;
            private final ImageView weatherIcon;
            private final TextView precipTextView;

            public ViewHolder(View itemView) {
                super(itemView);
                dayTextView = itemView.findViewById(R.id.time);
                maxTempTextView = itemView.findViewById(R.id.degree);
                weatherIcon = itemView.findViewById(R.id.icon);
                precipTextView = itemView.findViewById(R.id.precipchance);
            }
        }
    }

    /**
     * Not static because onBindViewHolder calls the activity's getResources() for a dimension and
     * a string.
     */
    private class DailyForecastViewAdapter extends RecyclerView.Adapter<DailyForecastViewAdapter.ViewHolder> {

        private final LayoutInflater mInflater;
        private final ArrayList<Weather.DayWeather> weekForecast;

        public DailyForecastViewAdapter(Context context, ArrayList<Weather.DayWeather> weekForecast) {
            this.mInflater = LayoutInflater.from(context);
            this.weekForecast = weekForecast;
        }

        @NonNull
        @Override
        public DailyForecastViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = mInflater.inflate(R.layout.weekly_forecast_layout, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DailyForecastViewAdapter.ViewHolder holder, int position) {

            // Only null is checked for date, so an empty date is still set.
            if (weekForecast.get(position).date != null)
                holder.dayTextView.setText(weekForecast.get(position).date);
            if (!TextUtils.isEmpty(weekForecast.get(position).tempMaxF)) {
                // For tempMaxF "75" this gives "H 75°". Span 0 to 1 covers only "H", which is
                // sized to weatherSmallestTxtsize pixels.
                SpannableString spannableString = new SpannableString("H " + weekForecast.get(position).tempMaxF + "\u00B0");
                spannableString.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.weatherSmallestTxtsize)), 0, 1, 0);
                holder.maxTempTextView.setText(spannableString);
            }

            if (!TextUtils.isEmpty(weekForecast.get(position).tempMinF)) {
                // Uses the same pattern as the high temperature, with "L" in the smaller size.
                SpannableString spannableString = new SpannableString("L " + weekForecast.get(position).tempMinF + "\u00B0");
                spannableString.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.weatherSmallestTxtsize)), 0, 1, 0);
                holder.minTempTextView.setText(spannableString);
            }

            if (!TextUtils.isEmpty(weekForecast.get(position).precipMM))
                holder.conditionTextView.setText(String.format("%s %s", weekForecast.get(position).precipMM, getResources().getString(R.string.percent)));

            Glide.with(MFApp.getContext()).load(weekForecast.get(position).weatherIconUrl).into(holder.weatherIcon);

        }


        @Override
        public int getItemCount() {
            return weekForecast.size();
        }


        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView dayTextView;
            public TextView minTempTextView;
            public TextView maxTempTextView;
            public ImageView weatherIcon;
            public TextView conditionTextView;
            public View divider;

            public ViewHolder(View itemView) {
                super(itemView);
                // The view IDs are looked up in weekly_forecast_layout. The precipchance view
                // becomes conditionTextView.
                dayTextView = itemView.findViewById(R.id.day);
                minTempTextView = itemView.findViewById(R.id.minTemp);
                maxTempTextView = itemView.findViewById(R.id.maxTemp);
                weatherIcon = itemView.findViewById(R.id.icon);
                conditionTextView = itemView.findViewById(R.id.precipchance);
                divider = itemView.findViewById(R.id.divider);
            }
        }
    }
}
