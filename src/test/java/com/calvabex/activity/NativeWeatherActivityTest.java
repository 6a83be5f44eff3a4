/*
 * Robolectric tests of NativeWeatherActivity loading the default location's weather from the feed.
 * They cover pull to refresh, offline and failing loads, the inline and full-screen video
 * forecast, the round trip through ChangeLocationActivity, the alerts bell and the radar link.
 * open builds and resumes the activity, then waitForLoad blocks until the progress bar is gone and
 * lays out the window at a fixed size. Network state is switched by giving the shadow
 * ConnectivityManager a null or the earlier captured NetworkInfo, and snackbar messages are read
 * after idling the main looper.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.TestServer;
import com.calvabex.fragments.NotificationBottomSheetDialog;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Weather;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NativeWeatherActivityTest {

    private ActivityController<NativeWeatherActivity> controller;
    private NativeWeatherActivity activity;

    @Before
    public void startServer() throws Exception {
        TestServer.ensureStarted();
    }

    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(NativeWeatherActivity.class, intent).setup();
        activity = controller.get();
        waitForLoad();
    }

    private void waitForLoad() throws Exception {
        // Loading counts as finished once the progress bar is GONE. Only after that is the window
        // laid out at the same fixed 1080x1920 the other tests use.
        TestServer.waitUntil(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String snackbar() {
        // Queued main-looper work runs first, so a snackbar shown through it is in the hierarchy.
        // Null means no snackbar view exists.
        ShadowLooper.idleMainLooper();
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private void setOnline(boolean online, NetworkInfo connected) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline. Passing back the NetworkInfo captured before
        // going offline restores the connection.
        shadowOf(manager).setActiveNetworkInfo(online ? connected : null);
    }

    @Test
    public void showsTheDefaultLocationsWeatherFromTheFeed() throws Exception {
        // An empty intent loads the default zip 10001. The feed fills every text field, three
        // hourly and three weekly items, the video forecast and an ad view.
        open(new Intent());
        assertEquals("New York, NY", text(R.id.location));
        assertEquals("72°", text(R.id.cur_degree));
        assertEquals("64° / 78°", text(R.id.day_temperature));
        assertEquals("Wind Speed : 9 mph", text(R.id.wind));
        assertEquals("Humidity : 55 %", text(R.id.humidity));
        assertEquals("Pressure : 30.02 in", text(R.id.pressure));
        assertTrue(text(R.id.forecast_txt).startsWith("Partly Cloudy today"));
        assertTrue(text(R.id.lastUpdated).startsWith("Last updated"));
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.hourly_forecast)).getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.weekly_forecast)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_forecast_layout).getVisibility());
        FrameLayout ad = activity.findViewById(R.id.weatherAdContainer);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
    }

    @Test
    public void pullToRefreshReloadsAndStopsOffline() throws Exception {
        open(new Intent());
        // The default location is changed in prefs before refreshing, so the refresh loads Chicago
        // and the reading becomes 65°.
        UserPrefs.setDefaultWeatherLocation("60601");
        activity.onRefresh();
        TestServer.waitUntil(() -> "65°".equals(text(R.id.cur_degree)));

        NetworkInfo connected = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setOnline(false, connected);
        // Offline, a refresh only reports that there is no connection.
        activity.onRefresh();
        assertEquals("Cannot connect to internet. Please try again later...", snackbar());
    }

    @Test
    public void theVideoForecastPlaysInlineAndGoesFullScreen() throws Exception {
        open(new Intent());
        ViewGroup inline = activity.findViewById(R.id.video_forecast_layout);
        // Tapping the feature image puts the player into the inline layout. The full-screen toggle
        // moves it to main_layout, and back moves it inline again without finishing the activity.
        activity.findViewById(R.id.featureImage).performClick();
        View player = activity.findViewById(R.id.my_player);
        assertNotNull(player);
        assertSame(inline, player.getParent());

        player.findViewById(R.id.exo_fullscreen_toggle).performClick();
        assertSame(activity.findViewById(R.id.main_layout), player.getParent());
        activity.onBackPressed();
        assertSame(inline, player.getParent());
        assertFalse(activity.isFinishing());
        // Runs the full teardown so the player view goes through pause, stop and destroy.
        controller.pause().stop().destroy();
    }

    @Test
    public void tappingTheLocationOpensChangeLocationAndANewDefaultIsShownOnReturn() throws Exception {
        open(new Intent());
        activity.findViewById(R.id.location_name_holder).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ChangeLocationActivity.class.getName(), request.intent.getComponent().getClassName());
        // Change location is requested with code 7. The test returns result code 8 after changing
        // the default to 98101. Pausing, delivering the result and resuming follows a real return,
        // and the reload then shows Seattle.
        assertEquals(7, request.requestCode);

        UserPrefs.setDefaultWeatherLocation("98101");
        controller.pause();
        shadowOf(activity).receiveResult(request.intent, 8, null);
        controller.resume();
        waitForLoad();
        assertEquals("Seattle, WA", text(R.id.location));
    }

    @Test
    public void theAlertsBellFollowsTheConfigAndOpensTheSheetWhenNotificationsAreOn() throws Exception {
        open(new Intent());
        activity.findViewById(R.id.manage_weather_alert).performClick();
        ShadowLooper.idleMainLooper();
        // With notifications enabled, the bell opens the bottom sheet as the first fragment. With
        // them disabled, it asks through a dialog instead.
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof NotificationBottomSheetDialog);

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationsEnabled(false);
        activity.findViewById(R.id.manage_weather_alert).performClick();
        assertEquals("Enable Push Notification", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        String config = AppConfig.getPushNotificationConfig();
        // A config whose weatherAlert is "0" hides the bell on a newly opened screen. The old
        // config is restored because the settings object outlives this test.
        AppConfig.getSettings().put("push_notification_config", "{\"weatherAlert\": \"0\"}");
        try {
            open(new Intent());
            assertEquals(View.GONE, activity.findViewById(R.id.manage_weather_alert).getVisibility());
        } finally {
            AppConfig.getSettings().put("push_notification_config", config);
        }
    }

    @Test
    public void theRadarLinkOpensTheRadarPage() throws Exception {
        open(new Intent());
        activity.findViewById(R.id.radar_title).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The radar link opens an ACTION_VIEW intent for the default zip's radar page.
        assertTrue(view.getDataString().endsWith("/radar/10001.html"));
    }

    @Test
    public void offlineShowsCachedWeatherOrAnErrorAndAServerFailureSaysSo() throws Exception {
        open(new Intent());
        NetworkInfo connected = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setOnline(false, connected);
        // Offline with weatherInfo still set, a pause and resume keeps 72° and reports cached
        // data. With weatherInfo cleared, it reports no connection instead.
        controller.pause().resume();
        assertEquals("72°", text(R.id.cur_degree));
        assertEquals("Error fetching data from server. Loading app with cached data...", snackbar());

        Weather.weatherInfo = null;
        controller.pause().resume();
        assertEquals("Cannot connect to internet. Please try again later...", snackbar());

        setOnline(true, connected);
        // Back online, the weatherUrl extra points the load at zip 99999, for which the activity
        // shows its generic failure message.
        open(new Intent().putExtra("weatherUrl", AppConfig.getWeatherUrl("99999")));
        assertEquals("Something went wrong.Please try again Later", snackbar());
    }
}
