/*
 * Robolectric tests of ChangeLocationActivity covering the stored weather locations: seeding a
 * default, choosing and deleting rows, the alert bell, adding places found by search and the
 * limits on adding. State shared between steps lives in the static Weather.weatherInfo, which
 * setUp resets, and in the locations JSON in UserPrefs, which saved() reads back after each
 * action. The open helper stores a list, builds the activity and waits for the background weather
 * refreshes. row lays out the window so the RecyclerView binds its holders. search types a query,
 * waits for one matching prediction and taps it.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.TestServer;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Weather;
import com.calvabex.weather.WeatherModel;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class ChangeLocationActivityTest {

    /**
     * Rows in the stored-locations JSON format. The %s is filled with true or false for
     * isSelected; SEATTLE has no isSelected key at all.
     */
    private static final String NEW_YORK = "{\"zip_code\":10001,\"mLocation\":\"New York, NY\",\"isSelected\":%s}";
    private static final String CHICAGO = "{\"zip_code\":60601,\"mLocation\":\"Chicago, IL\",\"isSelected\":%s}";
    private static final String SEATTLE = "{\"zip_code\":98101,\"mLocation\":\"Seattle, WA\"}";

    private ChangeLocationActivity activity;

    @Before
    public void setUp() throws Exception {
        TestServer.ensureStarted();
        // A fresh selected WeatherInfo per test, so a zip code chosen in an earlier test is not
        // what the activity starts from.
        Weather.weatherInfo = new Weather.WeatherInfo();
        Weather.weatherInfo.isSelected = true;
    }

    private void open(String savedLocations) throws Exception {
        // With null the prefs are left as they are: empty on a first run, or whatever an earlier
        // open in the same test saved.
        if (savedLocations != null) {
            UserPrefs.setWeatherLocations(savedLocations);
        }
        activity = Robolectric.buildActivity(ChangeLocationActivity.class).setup().get();
        waitForRefreshes();
    }

    private void waitForRefreshes() throws Exception {
        // Every row is refreshed from the weather feed in the background; the tests go on once all
        // refreshes have arrived (a stored row without weather shows 0°).
        TestServer.waitUntil(() -> {
            for (int i = 0; i < locationCount(); i++) {
                if ("0°".equals(text(i, R.id.temp))) {
                    return false;
                }
            }
            return true;
        });
    }

    private View row(int position) {
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out the decor view at a fixed 1080x1920 makes the RecyclerView bind
        // its visible rows. Without a layout pass, findViewHolderForAdapterPosition finds no
        // holder and this returns null.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = ((RecyclerView) activity.findViewById(R.id.weather_locations)).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private String text(int position, int id) {
        View row = row(position);
        // Null when the row at that position has no bound holder.
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Weather.WeatherInfo[] saved() {
        // Parsed anew on every call, so each assertion sees the latest list the activity wrote.
        return new Gson().fromJson(UserPrefs.getWeatherLocations(), Weather.WeatherInfo[].class);
    }

    private int locationCount() {
        return ((RecyclerView) activity.findViewById(R.id.weather_locations)).getAdapter().getItemCount();
    }

    private void search(String query, String prediction) throws Exception {
        ((EditText) activity.findViewById(R.id.place_search)).setText(query);
        RecyclerView predictions = activity.findViewById(R.id.places_recycler_view);
        ChangeLocationActivity.PlacesAutoCompleteAdapter adapter = (ChangeLocationActivity.PlacesAutoCompleteAdapter) predictions.getAdapter();
        // Waits until the predictions list holds exactly one item whose address equals the
        // expected text. This is also the point where an asynchronous filter answer has reached
        // the adapter.
        TestServer.waitUntil(() -> adapter.getItemCount() == 1 && prediction.contentEquals(adapter.getItem(0).address));
        // Called only for its layout side effect: it lays out the whole window, which binds the
        // prediction holder that the next line clicks.
        row(0);
        predictions.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Runs the work the click posted to the main looper before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstRunSeedsTheConfiguredZipAsDefaultAndLaterRunsLoadTheSavedList() throws Exception {
        // No stored list, so the first run seeds zip 10001 as the only row. That row is the
        // default, so its default marker shows and its delete control is hidden.
        open(null);
        assertEquals(1, locationCount());
        assertEquals("72°", text(0, R.id.temp));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.default_location).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.delete).getVisibility());
        assertEquals(10001, saved()[0].zip_code);

        // The second open stores two rows. The non-default Chicago row gets its own 65° and a
        // visible delete control.
        open("[" + String.format(NEW_YORK, true) + "," + String.format(CHICAGO, false) + "]");
        assertEquals("65°", text(1, R.id.temp));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void tappingALocationMakesItTheDefaultAndTellsWeatherListeners() throws Exception {
        // A one-element array lets the listener lambda count calls to the weather listener.
        int[] notified = {0};
        WeatherModel.getInstance().addWeatherModelUpdateListener(() -> notified[0]++);
        open("[" + String.format(NEW_YORK, true) + "," + String.format(CHICAGO, false) + "]");

        // Tapping the non-default row returns RESULT_CODE and finishes the activity. It makes zip
        // 60601 current, moves isSelected from row 0 to row 1, and notifies the listener exactly
        // once.
        row(1).performClick();
        assertEquals(ChangeLocationActivity.RESULT_CODE, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals(60601, Weather.weatherInfo.zip_code);
        assertTrue(saved()[1].isSelected);
        assertFalse(saved()[0].isSelected);
        assertEquals(1, notified[0]);
    }

    @Test
    public void deletingTheDefaultPassesItToTheFirstLocation() throws Exception {
        // The default here is Chicago at index 1. Deleting it leaves New York as the only row, and
        // that row becomes the default.
        open("[" + String.format(NEW_YORK, false) + "," + String.format(CHICAGO, true) + "]");
        row(1).findViewById(R.id.delete).performClick();

        assertEquals(1, locationCount());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.default_location).getVisibility());
        assertEquals(10001, Weather.weatherInfo.zip_code);
        assertEquals(ChangeLocationActivity.RESULT_CODE, shadowOf(activity).getResultCode());
        assertEquals(1, saved().length);
    }

    @Test
    public void theBellTogglesAlertsWhilePushIsOnAndAsksOtherwise() throws Exception {
        open(null);
        row(0).findViewById(R.id.alerts).performClick();
        // From the seeded row, one tap stores 2, which a reopened screen shows with the
        // notifications-off drawable. A second tap stores 1.
        assertEquals(2, saved()[0].isAlertTurnedOn);
        // The stored list from the previous open is kept because null leaves the prefs untouched.
        open(null);
        assertEquals("a reopened screen shows the stored-off bell", R.drawable.baseline_notifications_off_24,
                shadowOf(((ImageView) row(0).findViewById(R.id.alerts)).getDrawable()).getCreatedFromResId());
        row(0).findViewById(R.id.alerts).performClick();
        assertEquals(1, saved()[0].isAlertTurnedOn);

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications disabled, a tap opens a dialog instead of toggling, and the stored
        // value stays 1.
        shadowOf(manager).setNotificationsEnabled(false);
        row(0).findViewById(R.id.alerts).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, saved()[0].isAlertTurnedOn);
    }

    @Test
    public void aSearchedPlaceIsAddedWithItsWeather() throws Exception {
        open(null);
        // "chic" resolves to Chicago, which is added at index 1 with its feed description and zip
        // 60601.
        search("chic", "Chicago, IL, USA");
        TestServer.waitUntil(() -> locationCount() == 2);
        assertEquals("Chicago, IL", text(1, R.id.location_name));
        assertEquals("Windy", text(1, R.id.short_description));
        assertEquals(60601, saved()[1].zip_code);

        search("Boston", "Boston, MA, USA");
        TestServer.waitUntil(() -> locationCount() == 3);
        search("Boston", "Boston, MA, USA");
        // Stopping on either a toast or a fourth row means a wrongly accepted duplicate fails the
        // assertion instead of timing out.
        TestServer.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null || locationCount() == 4);
        assertEquals("a zip code with a leading zero is found again", "Selected location already exist.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTappedPredictionIsTheOneAddedWhileANewerSearchIsAnswered() throws Exception {
        open(null);
        EditText field = activity.findViewById(R.id.place_search);
        RecyclerView predictions = activity.findViewById(R.id.places_recycler_view);
        // ", IL" yields two predictions. The row(0) call then lays them out so position 0 has a
        // holder to tap later.
        field.setText(", IL");
        TestServer.waitUntil(() -> predictions.getAdapter().getItemCount() == 2);
        row(0);
        field.setText("Springfield");
        // The tap comes while the newer answer waits in the main thread's queue.
        long end = System.currentTimeMillis() + 10_000;
        // Only sleeps, without idling the main looper. The newer Springfield answer therefore
        // stays queued, and the tap below lands on the older prediction list, whose item 0 must
        // still add Chicago.
        while (!newerAnswerQueued()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        predictions.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Also stops on a toast, so a refused add fails on the name check rather than by timeout.
        TestServer.waitUntil(() -> locationCount() == 2 || ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Chicago, IL", text(1, R.id.location_name));
    }

    /**
     * Walks the main MessageQueue's private linked list through reflection on mMessages and
     * Message.next. It reports whether any pending message targets a handler whose class name
     * starts with android.widget.Filter.
     */
    private static boolean newerAnswerQueued() throws Exception {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        // MessageQueue locks itself while enqueuing, so holding the same monitor stops the list
        // from changing during the walk.
        synchronized (queue) {
            for (Message message = (Message) head.get(queue); message != null; message = (Message) next.get(message)) {
                // Messages with a null target are skipped.
                if (message.getTarget() != null && message.getTarget().getClass().getName().startsWith(Filter.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    @Config(qualifiers = "ar-ldrtl")
    public void rightToLeftOnlyATapOnTheClearIconEmptiesTheSearchField() throws Exception {
        open(null);
        EditText field = activity.findViewById(R.id.place_search);
        // Lays out the window so the field has a real width for the touch coordinates.
        row(0);
        field.setText("Chic");
        // The arguments are downTime, eventTime, action, x, y and metaState. Only an ACTION_UP is
        // sent.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getWidth() / 2f, 10, 0));
        assertEquals("Chic", field.getText().toString());
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getCompoundPaddingEnd() / 2f, 10, 0));
        assertEquals("", field.getText().toString());
    }

    @Test
    public void aRowRefreshArrivingAfterADeleteLandsOnItsOwnRow() throws Exception {
        // The weather feed answers only once a row has been deleted.
        CountDownLatch deleted = new CountDownLatch(1);
        // Port 0 picks a free port. Each request blocks on the latch, then answers with the file
        // under stubs/server at the request path.
        HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.createContext("/", exchange -> {
            try {
                deleted.await();
            } catch (InterruptedException ignored) {
            }
            byte[] body = Files.readAllBytes(Paths.get("stubs/server", exchange.getRequestURI().getPath()));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool gives every blocked request its own thread, so the first one waiting does
        // not hold up the rest once released.
        feed.setExecutor(Executors.newCachedThreadPool());
        feed.start();
        String weatherUrl = AppConfig.getSettings().getString("weather_url");
        // The weather_url setting now points at this server. The finally block puts the old value
        // back, because the settings object outlives this test.
        AppConfig.getSettings().put("weather_url", "http://127.0.0.1:" + feed.getAddress().getPort() + "/weather/%s.json");
        try {
            UserPrefs.setWeatherLocations("[" + String.format(NEW_YORK, true) + "," + String.format(CHICAGO, false) + "," + SEATTLE + "]");
            // Built directly rather than through open, whose wait for refreshes could not finish
            // while every answer is held back.
            activity = Robolectric.buildActivity(ChangeLocationActivity.class).setup().get();
            // Chicago, the middle row, is deleted before any refresh answers. Seattle moves to
            // position 1 and must end up with its own weather, not the weather meant for the
            // deleted row.
            row(1).findViewById(R.id.delete).performClick();
            deleted.countDown();
            waitForRefreshes();
            assertEquals(2, locationCount());
            assertEquals("Seattle, WA", text(1, R.id.location_name));
            assertEquals("Light Rain", text(1, R.id.short_description));
        } finally {
            // A second countDown is harmless and releases any handler still blocked if the test
            // failed before the first one.
            deleted.countDown();
            feed.stop(0);
            AppConfig.getSettings().put("weather_url", weatherUrl);
        }
    }

    @Test
    public void duplicatesPlacesWithoutWeatherAndASixthPlaceAreRefused() throws Exception {
        // Chicago is already stored, so choosing it again is refused with the duplicate toast.
        open("[" + String.format(NEW_YORK, true) + "," + String.format(CHICAGO, false) + "]");
        search("Chicago", "Chicago, IL, USA");
        TestServer.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Selected location already exist.", ShadowToast.getTextOfLatestToast());

        // Springfield is refused as having no weather. Waiting for two toasts in total keeps the
        // first toast from satisfying this wait.
        search("Springfield", "Springfield, IL, USA");
        TestServer.waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Weather for selected location is not available.", ShadowToast.getTextOfLatestToast());

        for (String city : new String[]{"Seattle", "Miami", "Denver"}) {
            // The count is copied into a local per pass because the lambda below needs an
            // effectively final value.
            int count = locationCount();
            // The expected prediction is built from the city, for example "Miami, FL, USA".
            search(city, city + ", " + (city.equals("Seattle") ? "WA" : city.equals("Miami") ? "FL" : "CO") + ", USA");
            TestServer.waitUntil(() -> locationCount() == count + 1);
        }
        // With five rows the search hint reads "Max 5 places". A sixth choice only shows a toast,
        // and the count stays 5.
        assertEquals("Max 5 places", ((EditText) activity.findViewById(R.id.place_search)).getHint().toString());
        search("Austin", "Austin, TX, USA");
        assertEquals("You can have only 5 locations.", ShadowToast.getTextOfLatestToast());
        assertEquals(5, locationCount());
    }
}
