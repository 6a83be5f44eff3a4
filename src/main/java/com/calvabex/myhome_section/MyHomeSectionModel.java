/*
 * Builds the mixed list of rows for a home screen of chosen news sections and publishes it to
 * java.util.Observable observers. A lazily created single instance reads its settings and the
 * chosen sections from app config and user prefs, downloads stale section content on a shared
 * thread pool, and then prepareContentList lays out alerts, banner ad markers, sections, their
 * content items, blank padding cells, a "more sections" block and an "ADD_SECTION" row. Native ad
 * slots found during that layout are kept in a sorted map keyed by list position, which callers
 * read and shift through the native ad accessors. Observers get lastUpdated after each rebuild and
 * a WeatherInfo when weather rows are refreshed on a location change.
 */
package com.calvabex.myhome_section;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.ads.NativeAdCellInfo;
import com.calvabex.ads.NativeAdProperties;
import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.AdProperties;
import com.calvabex.model.AlertTableModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;
import com.calvabex.weather.WeatherModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyHomeSectionModel extends Observable implements WeatherModel.WeatherModelUpdateListener {
    /**
     * Values written to NewsSection.mUiFlags on the copies this model puts in the list: 1 for
     * subsections shown under a chosen parent, 2 for a parent in the "more" block, 3 for entries
     * of the "more" block and its blank padding cells.
     */
    public static final int FLAG_CHILD_SECTION = 1;
    public static final int FLAG_MORE_SECTION_PARENT = 2;
    public static final int FLAG_MORE_SECTION_CHILD = 3;
    private static MyHomeSectionModel instance;
    /**
     * Last published rows, in display order. prepareContentList only replaces it when
     * isContentChanged finds a difference.
     */
    private ArrayList<Object> myHomeSectionContentList;
    /**
     * In milliseconds; getContentListAsync downloads again only when lastUpdated is 0 or older
     * than this.
     */
    private final int UPDATE_INTERVAL = 2 * 60 * 1000; // 2 MINUTES
    private boolean showAlerts;
    private boolean isCustomizable = true;
    private boolean isShowMore;
    private boolean isShowMoreImages;
    private boolean isDownloading = false;
    private long lastUpdated;
    private int minItems;
    /**
     * Shared by the per-section downloads and by recreateContentList, so a rebuild can run on the
     * same threads as downloads.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Pending-work count for one round of downloads; the task that brings it to zero runs
     * prepareContentList.
     */
    private final AtomicInteger runningDownloads = new AtomicInteger();
    private ArrayList<SectionHandler.NewsSection> sectionList;
    private long downloadStartTime = 0;
    private NativeAdProperties nativeAdProperties;
    /**
     * Keyed by the row index in myHomeSectionContentList where a native ad sits; the TreeMap order
     * is what lets the first-entry and next-entry lookups walk positions in ascending order.
     */
    private SortedMap<Integer, NativeAdCellInfo> nativeAdIndicesMap;

    private MyHomeSectionModel() {
        // If the config is empty nothing below runs, and minItems, showAlerts, isShowMore and the
        // section list keep their field defaults.
        String config = AppConfig.getMyHomeConfig();
        if (!TextUtils.isEmpty(config)) {
            try {
                JSONObject jsonObject = new JSONObject(config);
                // Phones read "min_items" and fall back to 3; other devices prefer
                // "min_items_tablet", then "min_items", and fall back to 6. A value that isn't a
                // number throws into the outer catch, which also skips every setting after it.
                if (MFApp.isPhone()) {
                    String minItems = jsonObject.optString("min_items");
                    if (!TextUtils.isEmpty(minItems) && Integer.parseInt(minItems) > 0)
                        this.minItems = Integer.parseInt(minItems);
                    else this.minItems = 3;
                } else {
                    String minItems = null;
                    try {
                        // getString throws when the key is absent, which is what sends a tablet to
                        // the shared "min_items" key.
                        minItems = jsonObject.getString("min_items_tablet");
                    } catch (Exception ignore) {
                        minItems = jsonObject.optString("min_items");
                    }
                    if (!TextUtils.isEmpty(minItems) && Integer.parseInt(minItems) > 0)
                        this.minItems = Integer.parseInt(minItems);
                    else this.minItems = 6;
                }
                // The config stores negative switches for alerts, customizing and the more block,
                // so those three results are inverted; "more_section_images" is read as is.
                this.showAlerts = !readJsonValue(jsonObject, "hide_alerts", false);
                this.isCustomizable = !readJsonValue(jsonObject, "no_customize", false);
                this.isShowMore = !readJsonValue(jsonObject, "no_more_section", false);
                this.isShowMoreImages = readJsonValue(jsonObject, "more_section_images", false);
                // Section ids the user saved through saveUserHomeSections win over the config
                // list; ids that SectionHandler no longer knows are dropped.
                String sectionIds = UserPrefs.getMyHomeUserSectionIds();
                if (!TextUtils.isEmpty(sectionIds)) {
                    JSONArray jsonArray = new JSONArray(sectionIds);
                    if (jsonArray.length() > 0) {
                        this.sectionList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            int id = jsonArray.getInt(i);
                            NewsSection section = SectionHandler.getSection(id);
                            if (section != null)
                                this.sectionList.add(section);
                        }
                    }
                }
                // Config "section_ids" is only used when the user list is missing or every saved
                // id was dropped. Entries are strings, and empty or non-positive ids are skipped.
                if (sectionList == null || sectionList.size() == 0) {
                    JSONArray jsonArray = jsonObject.getJSONArray("section_ids");
                    if (jsonArray.length() > 0) {
                        this.sectionList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String id = jsonArray.getString(i);
                            if (!TextUtils.isEmpty(id) && Integer.parseInt(id) > 0) {
                                NewsSection section = SectionHandler.getSection(Integer.parseInt(id));
                                if (section != null)
                                    this.sectionList.add(section);
                            }
                        }
                    }
                }
                // getInstance refuses to build the model unless a section of type 17 exists; its
                // native ad JSON overrides the shared native ad settings for this screen.
                NewsSection smartAdsSection = SectionHandler.findSectionByType(17);
                nativeAdProperties = NativeAdProperties.getInstance().sectionOverride(smartAdsSection.mNativeAdJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs even when the config was empty or parsing failed, so the helper always gets the
        // current image flag.
        MyHomeColumnsHelper.getInstance().setShowMoreSectionImages(isShowMoreImages);
    }

    // A flag is true only for "1"; a value that isn't a number falls back to the default.
    private boolean readJsonValue(JSONObject jsonObject, String key, boolean defaultValue) {
        // Example: "1" gives true, "0" or "2" gives false, "x" gives defaultValue. A missing key
        // uses "1" or "0" to match defaultValue.
        try {
            String value = jsonObject.optString(key, (defaultValue ? "1" : "0"));
            if (!TextUtils.isEmpty(value) && Integer.parseInt(value) == 1) {
                return true;
            }
            return false;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Loads the section list first if needed, then returns null instead of an instance when no
     * section of type 17 exists; callers have to handle that null. The instance is created on the
     * first call that passes the check.
     */
    public static MyHomeSectionModel getInstance() {
        if (SectionHandler.getSectionList() == null)
            SectionHandler.initSections(MFApp.getContext(), null);
        if (SectionHandler.findSectionByType(17) == null)
            return null;
        if (instance == null)
            instance = new MyHomeSectionModel();
        return instance;
    }

    /**
     * Zeroing lastUpdated makes the next getContentListAsync download even inside the two-minute
     * window; returning this allows chaining into that call.
     */
    public MyHomeSectionModel forceRefresh() {
        if (AlertTableModel.getInstance() != null)
            AlertTableModel.getInstance().forceRefresh();
        lastUpdated = 0;
        return this;
    }

    public ArrayList<SectionHandler.NewsSection> getSectionList() {
        return this.sectionList;
    }

    /**
     * The new list is used and a reload started before the ids are saved, so the rebuild sees the
     * new order right away. Null entries are skipped when saving and logging, so they are not kept
     * in the prefs.
     */
    public void saveUserHomeSections(Context context, ArrayList<SectionHandler.NewsSection> userHomeSectionList) {
        this.sectionList = userHomeSectionList;
        this.lastUpdated = 0;
        getContentListAsync(context);
        StringBuilder sb = new StringBuilder();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0, listSize = userHomeSectionList.size(); i < listSize; i++) {
            SectionHandler.NewsSection section = userHomeSectionList.get(i);
            if (section == null)
                continue;
            // Saved as a JSON array of integer ids, which is the form the constructor reads back
            // with getInt.
            jsonArray.put(section.mSectionId);
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("MyHomeSectionAdded")
                    .add(FBAnalytics.Param.SECTION_NAME, section.mLabel)
                    .add("item_id", String.valueOf(i)).build());

            WhizGoogleAnalytics.logEvent("MyHome", "Section", section.mLabel);
            sb.append(section.mLabel);
            if (i < listSize - 1) {
                sb.append(",");
            }
        }
        UserPrefs.setMyHomeUserSectionIds(jsonArray.toString());
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("MyHome").add("item_name", "Save").build());
        WhizGoogleAnalytics.logEvent("MyHome", "SectionList", sb.toString());
        WhizGoogleAnalytics.logEvent("MyHome", "Save", null);
    }

    /**
     * Downloads when nothing has loaded yet or the data is older than UPDATE_INTERVAL; otherwise
     * it only tells observers again so they redraw from getContentList. Returns this for chaining.
     */
    public MyHomeSectionModel getContentListAsync(final Context context) {

        if (lastUpdated == 0 || (new Date().getTime() - lastUpdated) > UPDATE_INTERVAL) {
            if (!isDownloading) {
                // Set here, before the thread starts, so a second call right after this one
                // doesn't start a second download.
                isDownloading = sectionList != null && sectionList.size() > 0;
                // A thread is started even when there are no sections, but downloadAllSectionsData
                // then does nothing and no notification follows.
                new Thread(getClass().getName()) {
                    public void run() {
                        Log.d(getClass().getSimpleName(), "getContentListAsync() STARTING DOWNLOADS");
                        downloadAllSectionsData(context);
                    }
                }.start();
            }
        } else {
            // new Handler() binds to the calling thread's Looper, so this branch needs to be
            // called from a thread that has one, such as the main thread; observers then run on
            // that thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    setChanged();
                    notifyObservers();
                }
            });
        }

        return this;
    }

    /**
     * Runs on a worker thread. Starts one pool task per downloadable section and arranges for
     * prepareContentList to run exactly once after they all end.
     */
    private void downloadAllSectionsData(final Context context) {
        if (SectionHandler.getSectionList() == null)
            SectionHandler.initSections(context, null);
        if (sectionList != null && sectionList.size() > 0) {
            isDownloading = true;
            boolean download = false;
            downloadStartTime = System.currentTimeMillis();
            // Counts this loop as one more download until it has started them all, so the count
            // can't reach zero while downloads are still being started.
            runningDownloads.set(1);
            //load all sections
            for (final NewsSection section : sectionList) {
                // Only sections without subsections and with type 2 are downloaded, matching the
                // only rows that prepareContentList fills from ContentTable.
                if (section == null || ((section.mSubSectionList != null && section.mSubSectionList.size() > 0) || section.mSectionType != 2)) {
                    continue;
                }
                download = true;
                // Incremented before execute so a task that finishes at once cannot drop the count
                // to zero early. Example with two sections: 1 goes to 2, then 3; the tasks bring
                // it to 2 and then 1, and the loop's final decrement reaches 0 and builds the
                // list.
                runningDownloads.incrementAndGet();
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        downloadSectionContent(context, section);
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Whichever task ends last, after the loop's own decrement, is the one
                        // that builds the list.
                        if (runningDownloads.decrementAndGet() == 0) {
                            Log.d(MyHomeSectionModel.this.getClass().getSimpleName(), "downloadAllSectionsData(): " + (System.currentTimeMillis() - downloadStartTime) + " Ms");
                            prepareContentList(context);
                        }
                    }
                });
            }
            // With no downloadable sections the list is still built from local data such as
            // alerts, subsection grids and weather rows.
            if (!download) {
                Log.d(getClass().getSimpleName(), "downloadAllSectionsData: NOTHING TO DOWNLOAD");
                Log.d(getClass().getSimpleName(), "downloadAllSectionsData(): " + (System.currentTimeMillis() - downloadStartTime) + " Ms");
                prepareContentList(context);
            } else if (runningDownloads.decrementAndGet() == 0) {
                // Every download finished before the loop was done.
                prepareContentList(context);
            }
        }
    }

    /**
     * Runs off the main thread in both the download and the rebuild path, and java.util.Observable
     * calls observers on that same thread. Banner settings come first; a failure there leaves
     * frequency or startRow at -1 and only affects banner placement.
     */
    private void prepareContentList(Context context) {
        int startRow = -1;
        int frequency = -1;
        try {
            NewsSection smartAdsSection = SectionHandler.findSectionByType(17);
            AdProperties sectionAdProperties = smartAdsSection == null || TextUtils.isEmpty(smartAdsSection.mBannerAdJson) ? new AdProperties("") : new AdProperties(smartAdsSection.mBannerAdJson);
            AdProperties configAdProperties = TextUtils.isEmpty(AppConfig.getBannerAds()) ? new AdProperties("") : new AdProperties(AppConfig.getBannerAds());
            // Frequency and start row from the type 17 section's banner JSON win over the app-wide
            // banner config, and resource integers are used when both are empty.
            String frequencyStr = !TextUtils.isEmpty(sectionAdProperties.getSectionInlineFreq()) ? sectionAdProperties.getSectionInlineFreq() : configAdProperties.getSectionInlineFreq();
            frequency = !TextUtils.isEmpty(frequencyStr) ? Integer.parseInt(frequencyStr) : MFApp.getContext().getResources().getInteger(R.integer.adFrequency);
            if (frequency > 0) {
                String startRowStr = TextUtils.isEmpty(sectionAdProperties.getSectionInlineStartRow()) ? configAdProperties.getSectionInlineStartRow() : sectionAdProperties.getSectionInlineStartRow();
                startRow = TextUtils.isEmpty(startRowStr) ? MFApp.getContext().getResources().getInteger(R.integer.firstAdRowNumber) : Integer.parseInt(startRowStr);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            if (SectionHandler.getSectionList() == null)
                SectionHandler.initSections(context, null);
            // Also set on the recreateContentList path, so isDownloading() reports true for any
            // rebuild in progress.
            isDownloading = true;

            // Refresh alertList
            ArrayList<Object> tempContentList = new ArrayList<>();
            if (isShowAlerts() && AlertTableModel.getInstance() != null) {
                ArrayList<AlertTableItem> alertTableItems = AlertTableModel.getInstance().getAlerts(false);
                if (alertTableItems != null)
                    tempContentList.addAll(alertTableItems);
            }

            int sectionCount = 0;
            int itemsAdded = 0;
            // load all sections
            if (sectionList != null && sectionList.size() > 0) {
                // Rebuilt only when there are chosen sections; otherwise the map from the previous
                // build stays.
                nativeAdIndicesMap = new TreeMap<>();
                for (NewsSection section : sectionList) {
                    // Example with startRow 1 and frequency 3: the marker goes before sections 1,
                    // 4, 7 and so on. At section 1 sectionCount equals startRow and resets
                    // itemsAdded, and from then on a marker is added each time three sections have
                    // passed.
                    if (frequency > 0) {
                        // banner ad cell at the start row, then after every "frequency" sections
                        if (sectionCount == startRow) {
                            Log.d("", getClass().getSimpleName() + "::prepareContentList: BANNER AD @ " + tempContentList.size());
                            tempContentList.add(10);
                            itemsAdded = 0;
                        } else if (itemsAdded == frequency) {
                            Log.d("", getClass().getSimpleName() + "::prepareContentList: BANNER AD @ " + tempContentList.size());
                            tempContentList.add(10);
                            itemsAdded = 0;
                        }
                        itemsAdded++;
                        sectionCount++;
                    }
                    // A section with subsections becomes a grid: the parent row, a flagged copy of
                    // each child, then blank NewsSection cells up to getMinSectionItems. Example:
                    // five children with three columns gives six cells, the last one blank.
                    if (section.mSubSectionList != null && section.mSubSectionList.size() > 0) {
                        tempContentList.add(section);
                        int childCount = getMinSectionItems(section.mSubSectionList.size());
                        for (NewsSection childSection : section.mSubSectionList) {
                            NewsSection newsSection = new NewsSection(childSection);
                            newsSection.mUiFlags = FLAG_CHILD_SECTION;
                            tempContentList.add(newsSection);
                        }
                        for (int i = section.mSubSectionList.size(); i < childCount; i++)
                            tempContentList.add(new NewsSection());
                    } else if (section.mSectionType == 2) {
                        List<Object> localContentList = getLocalContent(section);
                        if (localContentList != null && localContentList.size() > 0) {
                            tempContentList.add(section);
                            // Whether the section counts as media is decided from the first local
                            // item's type alone.
                            ContentTable.ContentItem item = (ContentTable.ContentItem) localContentList.get(0);
                            int assetType = item.getType();
                            int itemCount;
                            boolean isMediaItem = false;

                            switch (assetType) {
                                case 1:
                                case 2:
                                case 3:
                                case 5:
                                    isMediaItem = true;
                                    break;
                            }
                            itemCount = localContentList.size();
                            int maxItems = getMaxItemsPerSection(isMediaItem, itemCount);
                            // The feature story rule applies only when the section asks for it and
                            // its first item has type 0.
                            int minItems = getMinItems(context, section.mUseFeatureStory && assetType == 0, isMediaItem, itemCount);

                            // getMinItems can ask for more cells than there are items to fill the
                            // last grid row, so blank ContentItems pad up to it; this also keeps
                            // subList below in range. Example: three items with two columns gives
                            // four cells, one blank.
                            for (int i = itemCount; i < minItems; i++)
                                localContentList.add(new ContentTable.ContentItem());
                            if (MFApp.isOnline()&& nativeAdProperties.canShowAds()) {
                                for (int index : nativeAdProperties.getSectionContentIndexes()) {
                                    if (index <= minItems - 1) {
                                        int type = isMediaItem ? 12 : 11;
                                        // The key is the position the item at that index will have
                                        // once the items are appended below, since the section row
                                        // is already in the list but its items are not.
                                        NativeAdCellInfo nativeAdCellInfo = new NativeAdCellInfo(tempContentList.size() + index, type, section.mLabel);
                                        // On tablets maxItems is -1, so this is true there for
                                        // every ad slot.
                                        nativeAdCellInfo.setRemoveLastItem(minItems >= maxItems);
                                        nativeAdIndicesMap.put(tempContentList.size() + index, nativeAdCellInfo);
                                    }
                                }
                            }
                            // Caps the items at the computed count; any extra local items are not
                            // shown on this screen.
                            tempContentList.addAll(localContentList.subList(0, minItems));
                        } else {
                            // A type 2 section with no local content still gets its row.
                            tempContentList.add(section);
                        }
                    } else {
                        // Only type 13 sections, and type 10 sections whose url is "forecast", get
                        // the current weather attached; onLocationChanged later refreshes exactly
                        // the rows that got it here.
                        if (section.mSectionType == 13 || (section.mSectionType == 10
                                && !TextUtils.isEmpty(section.mUrl) && section.mUrl.equals("forecast"))) {
                            Weather.WeatherInfo weatherInfo = WeatherModel.getInstance().getWeatherImmediate(null);
                            if (weatherInfo != null) {
                                WeatherModel.getInstance().addWeatherModelUpdateListener(this);
                                section.mExtraInfo = weatherInfo;
                            }
                        }
                        tempContentList.add(section);
                    }
                }
            }

            // Lists every known section not chosen by the user, except type 17. Sections with
            // subsections come first after marker 20, each as a parent copy followed by its
            // unchosen subsections padded to a full row of columns; sections without subsections
            // follow after marker 21, also padded.
            if (isShowMore) {
                int columnCount = MyHomeColumnsHelper.getInstance().getMoreSectionChildColumnCount();
                List<Object> sectionChildList = new ArrayList<>();
                List<Object> sectionParentList = new ArrayList<>();
                for (NewsSection section : SectionHandler.getSectionList()) {
                    // Without parentheses this reads as: skip type 17, or skip when the section is
                    // already in the chosen list.
                    if (section.mSectionType == 17 || sectionList != null && sectionList.contains(section)) continue;
                    if (section.mSubSectionList == null || section.mSubSectionList.size() == 0) {
                        NewsSection newsSection = new NewsSection(section);
                        newsSection.mUiFlags = FLAG_MORE_SECTION_CHILD;
                        sectionParentList.add(newsSection);
                    } else {
                        List<Object> subSections = new ArrayList<>();
                        for (NewsSection subSection : section.mSubSectionList) {
                            if (subSection.mSectionType != 17 && (sectionList == null || !sectionList.contains(subSection))) {
                                NewsSection newsSection = new NewsSection(subSection);
                                newsSection.mUiFlags = FLAG_MORE_SECTION_CHILD;
                                subSections.add(newsSection);
                            }
                        }
                        // A parent whose subsections were all chosen or are type 17 is left out of
                        // the block entirely.
                        if (subSections.size() > 0) {
                            NewsSection newsSection = new NewsSection(section);
                            newsSection.mUiFlags = FLAG_MORE_SECTION_PARENT;
                            sectionChildList.add(newsSection);
                            while (subSections.size() % columnCount != 0) {
                                newsSection = new NewsSection();
                                newsSection.mUiFlags = FLAG_MORE_SECTION_CHILD;
                                subSections.add(newsSection);
                            }
                            sectionChildList.addAll(subSections);
                        }
                    }
                }
                if (sectionChildList.size() > 0 || sectionParentList.size() > 0) {
                    //headers
                    tempContentList.add(20);
                    if (sectionChildList.size() > 0)
                        tempContentList.addAll(sectionChildList);
                    if (sectionParentList.size() > 0) {
                        tempContentList.add(21);
                        while (sectionParentList.size() % columnCount != 0) {
                            NewsSection section = new NewsSection();
                            section.mUiFlags = FLAG_MORE_SECTION_CHILD;
                            sectionParentList.add(section);
                        }
                        tempContentList.addAll(sectionParentList);
                    }
                }
            }
            // An empty list is never published; lastUpdated keeps its old value and observers are
            // still told below.
            if (tempContentList.size() > 0) {
                if (isCustomizable)
                    tempContentList.add(tempContentList.size(), "ADD_SECTION");
                // When nothing differs, the old list object stays and lastUpdated is not
                // refreshed, so the next getContentListAsync may download again.
                if (isContentChanged(tempContentList)) {
                    this.myHomeSectionContentList = tempContentList;
                    this.lastUpdated = (new Date()).getTime();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after an exception, so observers always hear the end of a rebuild and
            // isDownloading never stays stuck at true.
            isDownloading = false;
            setChanged();
            // The argument is lastUpdated as a Long, which observers can tell apart from the
            // WeatherInfo sent by onLocationChanged.
            notifyObservers(lastUpdated);
        }
    }

    /**
     * Compares row by row and type by type: Integers, Strings and alerts with equals, sections by
     * id only, content items by asset id. A section whose fields changed but kept its id counts as
     * unchanged.
     */
    private boolean isContentChanged(ArrayList<Object> tempContentList) {
        if (lastUpdated == 0 || myHomeSectionContentList == null || myHomeSectionContentList.size() != tempContentList.size())
            return true;
        for (int i = 0, listSize = tempContentList.size(); i < listSize; i++) {
            Object newObj = tempContentList.get(i);
            Object oldObj = myHomeSectionContentList.get(i);
            if (newObj instanceof Integer) {
                if (!(oldObj instanceof Integer) || !newObj.equals(oldObj))
                    return true;
            } else if (newObj instanceof String) {
                if (!(oldObj instanceof String) || !newObj.equals(oldObj))
                    return true;
            } else if (newObj instanceof AlertTableItem) {
                if (!(oldObj instanceof AlertTableItem) || !newObj.equals(oldObj))
                    return true;
            } else if (newObj instanceof NewsSection) {
                if (!(oldObj instanceof NewsSection) ||
                        ((NewsSection) newObj).mSectionId != ((NewsSection) oldObj).mSectionId)
                    return true;
            } else if (newObj instanceof ContentTable.ContentItem) {
                if (!(oldObj instanceof ContentTable.ContentItem) ||
                        !(((ContentTable.ContentItem) newObj).getAssetId().equals(((ContentTable.ContentItem) oldObj).getAssetId())))
                    return true;
            }
        }
        return false;
    }

    public boolean isShowAlerts() {
        return showAlerts;
    }

    private void downloadSectionContent(Context context, NewsSection newsSection) {
        Log.d(getClass().getSimpleName(), "START downloadSectionContent(): section = [" + newsSection + "]");
        // Fetches only when the section table's last-updated time for this section is stale
        // according to Utils.isUpdateNeeded; otherwise the stored content is reused.
        if (Utils.isUpdateNeeded(SectionTable.getInstance().getLastUpdated(newsSection.mSectionId))) {
            Log.d(getClass().getSimpleName(), "DONE downloadSectionContent(): section = [" + newsSection + "]");
            NetworkHelper.getSectionContents(context, newsSection, false);
        }
    }

    /**
     * Copies the table's list into a new list, so the padding added in prepareContentList goes
     * into this copy.
     */
    private ArrayList<Object> getLocalContent(NewsSection section) {
        ArrayList<ContentTable.ContentItem> contentList = ContentTable.getInstance()
                .getAllContentList(section.mSectionId, false);
        if (contentList == null)
            return null;
        return new ArrayList<>(contentList);
    }

    /**
     * Phones only; other devices get -1. Example with minItems 3, two columns and five items:
     * maxItems stays 3, 3 % 2 is 1, and 4 is returned. With two items it returns 2.
     */
    private int getMaxItemsPerSection(boolean isMediaItem, int itemCount) {
        if (!MFApp.isPhone())
            return -1;
        int columnCount = isMediaItem ? MyHomeColumnsHelper.getInstance().getMediaItemColumnCount() : MyHomeColumnsHelper.getInstance().getOtherItemColumnCount();
        if (columnCount == 1)
            return minItems;
        int maxItems = minItems;
        if (itemCount <= maxItems)
            maxItems = itemCount;
        if (maxItems % columnCount != 0) {
            return maxItems + maxItems % columnCount;
        } else return maxItems;
    }

    /**
     * Returns how many item cells a section takes. Usually minItems, capped at itemCount and then
     * raised to a multiple of columnCount. Example on a phone with minItems 3, two columns and
     * five items: 3 becomes 4.
     */
    private int getMinItems(Context context, boolean isFeatureStoryAllowed, boolean isMediaItem, int itemCount) {
        boolean lessThanMinCount = false;
        boolean isTabletLandscape = !MFApp.isPhone() && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int minItems = this.minItems;
        int columnCount = isMediaItem ? MyHomeColumnsHelper.getInstance().getMediaItemColumnCount() : MyHomeColumnsHelper.getInstance().getOtherItemColumnCount();
        // With one column, fewer items than minItems means one cell per item and no padding.
        if (columnCount == 1) {
            //CASE ONE COLUMN
            if (itemCount < minItems)
                return itemCount;
        }
        if (itemCount < minItems)
            minItems = itemCount;
        // When all items fit in one row, a full row of cells is used, except a portrait tablet
        // feature-story section, which takes a single cell.
        if (itemCount <= columnCount) {
            if (MFApp.isPhone() || isTabletLandscape || !isFeatureStoryAllowed) return columnCount;
            return 1;
        }
        if (minItems % columnCount != 0) {
            lessThanMinCount = true;
        }
        while (lessThanMinCount) {
            minItems++;
            if (minItems % columnCount == 0)
                lessThanMinCount = false;
        }
        // A portrait tablet with a feature story takes one cell less. Example: minItems 6, three
        // columns and ten items gives 6, and 5 is returned.
        return MFApp.isPhone() ? minItems : ((isFeatureStoryAllowed && !isTabletLandscape) ? minItems - 1 : minItems);
    }

    /**
     * Rounds a subsection count up to a whole number of rows, with at least one full row. Example
     * with three columns: 2 gives 3, 5 gives 6, 6 stays 6.
     */
    private int getMinSectionItems(int size) {
        int columnCount = MyHomeColumnsHelper.getInstance().getChildSectionColumnCount();
        if (size <= columnCount)
            return columnCount;
        if (size % columnCount != 0) {
            boolean lessThanMinCount = true;
            while (lessThanMinCount) {
                size++;
                if (size % columnCount == 0)
                    lessThanMinCount = false;
            }
        }
        return size;
    }

    /**
     * Rebuilds from stored data without downloading, for example after a change in column counts,
     * and notifies observers when it is done.
     */
    public void recreateContentList(final Context context) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                prepareContentList(context);
            }
        });
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public boolean isCustomizable() {
        return isCustomizable;
    }

    public boolean isShowMoreImages() {
        return isShowMoreImages;
    }

    public ArrayList<Object> getContentList() {
        return myHomeSectionContentList;
    }

    /**
     * The lowest key in the sorted map, which is the native ad nearest the top of the list.
     */
    public NativeAdCellInfo getFirstNativeAdCellInfo() {
        if (nativeAdIndicesMap != null && nativeAdIndicesMap.size() > 0) {
            return nativeAdIndicesMap.get(nativeAdIndicesMap.firstKey());
        }
        return null;
    }

    public NativeAdCellInfo getNativeAdCellInfo(int position) {
        if (nativeAdIndicesMap != null && nativeAdIndicesMap.containsKey(position)) {
            return nativeAdIndicesMap.get(position);
        }
        return null;
    }

    /**
     * The map is sorted, so the first key above position is the next native ad further down the
     * list. It expects prepareContentList to have built the map first.
     */
    public NativeAdCellInfo getNextNativeAdCellInfo(int position) {
        for(Map.Entry<Integer, NativeAdCellInfo> entry : nativeAdIndicesMap.entrySet()) {
            if(entry.getKey() > position) {
                return entry.getValue();
            }
        }
        return null;
    }
    /**
     * Entries after position move down one row and are re-keyed by their new adapter position;
     * entries at or before it stay. Example: keys {5, 9} with position 6 become {5, 10}.
     */
    public void updateNativeAdIndicesMap(int position) {
        SortedMap<Integer, NativeAdCellInfo> updatedMap = new TreeMap<>();
        for (Map.Entry<Integer, NativeAdCellInfo> entry : nativeAdIndicesMap.entrySet()) {
            if (entry.getKey() > position) {
                NativeAdCellInfo cellInfo = entry.getValue();
                cellInfo.setAdapterPosition(cellInfo.getAdapterPosition() + 1);
                updatedMap.put(cellInfo.getAdapterPosition(), cellInfo);
            } else {
                updatedMap.put(entry.getKey(), entry.getValue());
            }
        }
        nativeAdIndicesMap = updatedMap;
    }

    /**
     * Only rows that already hold a WeatherInfo are refreshed, so it only touches sections that
     * prepareContentList gave weather to. Observers are told once per refreshed row, with the
     * WeatherInfo as the argument.
     */
    @Override
    public void onLocationChanged() {
        Log.d("MFDEBUG", getClass().getSimpleName() + "::onLocationChanged: ");
        if (myHomeSectionContentList == null) return;
        for (int i = 0; i < myHomeSectionContentList.size(); i++) {
            Object object = myHomeSectionContentList.get(i);
            if (object instanceof NewsSection) {
                NewsSection section = (NewsSection) object;
                if (section.mExtraInfo instanceof Weather.WeatherInfo &&
                        (section.mSectionType == 13 || section.mSectionType == 10)) {
                    Weather.WeatherInfo weatherInfo = WeatherModel.getInstance().getWeatherImmediate(null);
                    if (weatherInfo != null) {
                        section.mExtraInfo = weatherInfo;
                        myHomeSectionContentList.set(i, section);
                        Log.d("MFDEBUG", getClass().getSimpleName() + "::onLocationChanged: " + weatherInfo.mLocation);
                        setChanged();
                        notifyObservers(weatherInfo);
                    }
                }
            }
        }
    }
}
