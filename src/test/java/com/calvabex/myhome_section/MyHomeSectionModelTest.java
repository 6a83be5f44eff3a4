/*
 * Robolectric tests for the singleton that builds the My Home content list from sections, alerts,
 * banners, weather and native ad cells, using data from the local test server. Each test clears
 * the singleton so the model starts fresh. model() registers an observer that records every
 * notification argument, and build() starts an async build and waits for the next notification.
 * describe() turns the list into a short code string: alerts as "A", sections as "S" plus id,
 * content items as "_" plus asset id, integers as "#" plus value, and anything else by its string
 * form. Banner settings changed by a test are restored in finally.
 */
package com.calvabex.myhome_section;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calvabex.TestServer;
import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.database.ContentTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Weather;
import com.calvabex.weather.WeatherModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyHomeSectionModelTest {

    /**
     * Holds the argument of each observer notification in order. The tests read a Long after a
     * download, null after a skipped one, and the weather object after a location change.
     */
    private final List<Object> notifications = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestServer.ensureStarted();
        // Each test starts with a new model, as a new app process would.
        Field instance = MyHomeSectionModel.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the private static singleton through reflection. Without this, the instance built
        // by an earlier test, with its update time, would carry over.
        instance.set(null, null);
        // Default weather for zip 10001 comes from the test server, which the weather section then
        // shows.
        Weather.weatherInfo = NetworkHelper.getWeather(MFApp.getContext(), false, "", "10001");
    }

    private MyHomeSectionModel model() {
        MyHomeSectionModel model = MyHomeSectionModel.getInstance();
        // Each call adds another observer, so a second call on the same instance would record
        // every notification twice.
        model.addObserver((observable, arg) -> notifications.add(arg));
        return model;
    }

    private String build(MyHomeSectionModel model) throws Exception {
        int before = notifications.size();
        model.getContentListAsync(MFApp.getContext());
        // Waits for any new notification, so it returns once the build has finished, whether it
        // downloaded or not.
        TestServer.waitUntil(() -> notifications.size() > before);
        return describe(model.getContentList());
    }

    private static String describe(List<Object> list) {
        StringBuilder text = new StringBuilder();
        for (Object item : list) {
            text.append(text.length() == 0 ? "" : " ").append(
                    item instanceof Integer ? "#" + item
                    : item instanceof AlertTableItem ? "A"
                    : item instanceof SectionHandler.NewsSection ? "S" + ((SectionHandler.NewsSection) item).mSectionId
                    : item instanceof ContentTable.ContentItem ? "_" + ((ContentTable.ContentItem) item).getAssetId()
                    : item);
        }
        return text.toString();
    }

    @Test
    public void buildsAlertsSectionsWithTheirItemsBannersWeatherAndTheMorePart() throws Exception {
        assertEquals("A S1 _1-0 _1-1 _1-2 #10 S2 _2-0 _2-1 S13 #20 S30 S31 S32 #21 S20 S40 ADD_SECTION", build(model()));
        MyHomeSectionModel model = MyHomeSectionModel.getInstance();
        // Index 9 in the list above is S13: A(0), S1(1), three items (2–4), #10(5), S2(6), two
        // items (7–8), S13(9). That section carries the weather info.
        assertEquals("New York, NY", ((Weather.WeatherInfo) ((SectionHandler.NewsSection) model.getContentList().get(9)).mExtraInfo).mLocation);
        // Native ads come at the configured item indexes that the section shows.
        assertNotNull(model.getNativeAdCellInfo(3));
        // Index 3 is _1-1 and index 8 is _2-1. The first native ad cell is at 3 and the next one
        // after 3 is at 8.
        assertNotNull(model.getNativeAdCellInfo(8));
        assertSame(model.getNativeAdCellInfo(3), model.getFirstNativeAdCellInfo());
        assertSame(model.getNativeAdCellInfo(8), model.getNextNativeAdCellInfo(3));
    }

    @Test
    public void savingSectionsStoresTheirIdsAndRebuildsInThatOrder() throws Exception {
        MyHomeSectionModel model = model();
        build(model);
        int before = notifications.size();
        model.saveUserHomeSections(MFApp.getContext(), new ArrayList<>(Arrays.asList(SectionHandler.getSection(40), SectionHandler.getSection(2))));
        TestServer.waitUntil(() -> notifications.size() > before);
        // The chosen sections are stored as the id list "[40,2]", and the rebuild puts S40 and S2
        // first, in that order.
        assertEquals("[40,2]", UserPrefs.getMyHomeUserSectionIds());
        // Three videos in two columns are padded to two whole rows.
        assertEquals("A S40 _40-0 _40-1 _40-2 _ #10 S2 _2-0 _2-1 #20 S30 S31 S32 #21 S1 S13 S20 S0 ADD_SECTION",
                describe(model.getContentList()));
    }

    @Test
    public void aNewDefaultLocationReplacesTheWeatherSectionsWeather() throws Exception {
        MyHomeSectionModel model = model();
        build(model);
        // A new default location (zip 60601) is loaded. setNotifyLocationChanged updates the
        // weather section at index 9 without a rebuild and notifies with the new weather object.
        Weather.weatherInfo = NetworkHelper.getWeather(MFApp.getContext(), false, "", "60601");
        WeatherModel.getInstance().setNotifyLocationChanged();
        assertEquals("Chicago, IL", ((Weather.WeatherInfo) ((SectionHandler.NewsSection) model.getContentList().get(9)).mExtraInfo).mLocation);
        assertSame(Weather.weatherInfo, notifications.get(notifications.size() - 1));
    }

    @Test
    public void bannersFollowFrequencyAndStartRowAndNoneAtFrequencyZero() throws Exception {
        JSONObject banners = AppConfig.getSettings().getJSONObject("banner_ads");
        try {
            // Frequency 1 with start row 0 puts a #10 entry before every section, starting with
            // the first. Frequency 0 removes all of them.
            AppConfig.getSettings().put("banner_ads", new JSONObject("{\"section_inline_freq\": \"1\", \"section_inline_start_row\": \"0\"}"));
            assertTrue(build(model()).startsWith("A #10 S1 _1-0 _1-1 _1-2 #10 S2 _2-0 _2-1 #10 S13 #20"));
            AppConfig.getSettings().put("banner_ads", new JSONObject("{\"section_inline_freq\": \"0\"}"));
            // The observer added by model() on the line above is still attached to this instance.
            // forceRefresh returns the model so the second build downloads again instead of being
            // skipped.
            assertTrue(build(MyHomeSectionModel.getInstance().forceRefresh()).startsWith("A S1 _1-0 _1-1 _1-2 S2 _2-0 _2-1 S13 #20"));
        } finally {
            AppConfig.getSettings().put("banner_ads", banners);
        }
    }

    @Test
    public void insertingAnItemMovesTheLaterNativeAdCells() throws Exception {
        MyHomeSectionModel model = model();
        build(model);
        // An item inserted at position 5 shifts the native ad cells after it by one: 8 becomes 9,
        // while 3 stays.
        model.updateNativeAdIndicesMap(5);
        assertNotNull(model.getNativeAdCellInfo(3));
        assertNull(model.getNativeAdCellInfo(8));
        assertNotNull(model.getNativeAdCellInfo(9));
    }

    @Test
    public void contentIsDownloadedAtMostEveryTwoMinutesUnlessForced() throws Exception {
        MyHomeSectionModel model = model();
        build(model);
        long built = model.getLastUpdated();
        assertTrue(notifications.get(0) instanceof Long);

        build(model);
        // A second build right after the first skips the download. It notifies with null and
        // leaves the update time unchanged.
        assertNull(notifications.get(1));
        assertEquals(built, model.getLastUpdated());

        build(model.forceRefresh());
        // forceRefresh makes the next build download again, giving a Long notification.
        assertTrue(notifications.get(2) instanceof Long);
    }

    @Test
    public void withoutAMyHomeSectionThereIsNoModel() throws Exception {
        try {
            // With a single section of type 2 and no My Home section, getInstance returns null.
            // The finally block runs initSections again with null whether or not the check passes.
            SectionHandler.initSections(MFApp.getContext(), "[{\"id\": 1, \"type\": 2, \"label\": \"News\"}]");
            assertNull(MyHomeSectionModel.getInstance());
        } finally {
            SectionHandler.initSections(MFApp.getContext(), null);
        }
    }
}
