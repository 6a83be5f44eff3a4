/*
 * Stores each section's downloaded content items in one SQLite table, one row per item with a
 * position column, behind a shared helper instance that is rebuilt when MFApp's context changes.
 * saveContentList writes a section's whole list and getAllContentList reads it back sorted by
 * position, optionally without stories, so a read after a save returns the same items in the same
 * order. Both methods and getInstance are synchronized, so a save and a read on the same instance
 * do not interleave.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvabex.utils.MFApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloaded content items of each section, in their feed order (SQLite).
 */
public class ContentTable extends SQLiteOpenHelper {

    /**
     * Created lazily by getInstance and replaced when the application context it was built with is
     * no longer MFApp's.
     */
    private static ContentTable instance;

    /**
     * Kept only so getInstance can tell whether this helper belongs to the current application.
     */
    private final Context context;

    /**
     * A story (type 0) or a media item (types 1, 2, 3 and 5) of a section. The fields carry the
     * names of the section feed's JSON.
     */
    public static class ContentItem {
        private String assetId = "";
        private String title;
        private String iconPath;
        private String uri;
        /**
         * 0 marks a story; getAllContentList's media filter keeps every other value.
         */
        private int type;
        private String daiApikey;
        private String daiAssetKey;

        public ContentItem() {
        }

        public String getAssetId() {
            return assetId;
        }

        public String getTitle() {
            return title;
        }

        public String getIconPath() {
            return iconPath;
        }

        public String getUri() {
            return uri;
        }

        public int getType() {
            return type;
        }

        public String getDaiApikey() {
            return daiApikey;
        }

        public String getDaiAssetKey() {
            return daiAssetKey;
        }

        @Override
        public String toString() {
            return assetId.isEmpty() ? "(empty cell)" : assetId + " " + title;
        }
    }

    private ContentTable(Context context) {
        super(context, "content.db", null, 1);
        this.context = context;
    }

    public static synchronized ContentTable getInstance() {
        // A new application (as each test of the host makes) gets its own database.
        if (instance == null || instance.context != MFApp.getContext()) {
            instance = new ContentTable(MFApp.getContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // section_id and position carry no key or uniqueness constraint; saveContentList keeps one
        // row per position by deleting the section's rows before inserting.
        db.execSQL("CREATE TABLE content (section_id INTEGER, position INTEGER, asset_id TEXT, title TEXT, icon_path TEXT,"
                + " uri TEXT, type INTEGER, dai_api_key TEXT, dai_asset_key TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Replaces a section's items.
     */
    public synchronized void saveContentList(int sectionId, List<ContentItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting first makes the save a replacement: saving [a, b, c] for section 7 and then
            // [d] leaves only d, at position 0; an empty list just clears the section.
            db.delete("content", "section_id = ?", new String[]{"" + sectionId});
            for (int i = 0; i < items.size(); i++) {
                ContentItem item = items.get(i);
                ContentValues values = new ContentValues();
                values.put("section_id", sectionId);
                // The list index becomes the position, which the reader sorts by to give back the
                // saved order.
                values.put("position", i);
                values.put("asset_id", item.assetId);
                values.put("title", item.title);
                values.put("icon_path", item.iconPath);
                values.put("uri", item.uri);
                values.put("type", item.type);
                values.put("dai_api_key", item.daiApikey);
                values.put("dai_asset_key", item.daiAssetKey);
                db.insert("content", null, values);
            }
            // Without this call endTransaction rolls back, so an exception in the loop leaves the
            // section's earlier items in place instead of a half-written list.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A section's items in feed order; with mediaOnly, its media items alone.
     */
    public synchronized ArrayList<ContentItem> getAllContentList(int sectionId, boolean mediaOnly) {
        ArrayList<ContentItem> items = new ArrayList<>();
        // The section id is bound as a string argument; try-with-resources closes the cursor even
        // if reading a column throws.
        try (Cursor cursor = getReadableDatabase().query("content", null,
                mediaOnly ? "section_id = ? AND type != 0" : "section_id = ?", new String[]{"" + sectionId},
                null, null, "position")) {
            while (cursor.moveToNext()) {
                ContentItem item = new ContentItem();
                // Columns are looked up by name, so the column order of the CREATE TABLE statement
                // does not matter here; a missing column throws IllegalArgumentException.
                item.assetId = cursor.getString(cursor.getColumnIndexOrThrow("asset_id"));
                item.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                item.iconPath = cursor.getString(cursor.getColumnIndexOrThrow("icon_path"));
                item.uri = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
                item.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                item.daiApikey = cursor.getString(cursor.getColumnIndexOrThrow("dai_api_key"));
                item.daiAssetKey = cursor.getString(cursor.getColumnIndexOrThrow("dai_asset_key"));
                items.add(item);
            }
        }
        // A section with no rows gives an empty list, never null.
        return items;
    }
}
