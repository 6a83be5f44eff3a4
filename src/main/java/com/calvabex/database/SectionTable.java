/*
 * Keeps one last-download time per section in SQLite, behind a shared helper instance rebuilt when
 * MFApp's context changes. setLastUpdated overwrites a section's time and getLastUpdated reads it
 * back, both synchronized on the instance.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvabex.utils.MFApp;

/**
 * When each section's content was last downloaded (SQLite).
 */
public class SectionTable extends SQLiteOpenHelper {

    /**
     * Created lazily by getInstance and replaced when its context is no longer MFApp's.
     */
    private static SectionTable instance;

    private final Context context;

    private SectionTable(Context context) {
        super(context, "sections.db", null, 1);
        this.context = context;
    }

    public static synchronized SectionTable getInstance() {
        // A new application (as each test of the host makes) gets its own database.
        if (instance == null || instance.context != MFApp.getContext()) {
            instance = new SectionTable(MFApp.getContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // section_id being the primary key is what lets setLastUpdated replace a section's row
        // instead of adding a second one.
        db.execSQL("CREATE TABLE sections (section_id INTEGER PRIMARY KEY, last_updated INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void setLastUpdated(int sectionId, long time) {
        ContentValues values = new ContentValues();
        values.put("section_id", sectionId);
        values.put("last_updated", time);
        // CONFLICT_REPLACE turns the insert into an upsert: recording 100 and then 250 for section
        // 3 leaves one row holding 250.
        getWritableDatabase().insertWithOnConflict("sections", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The time of the section's last download, or 0 before the first.
     */
    public synchronized long getLastUpdated(int sectionId) {
        try (Cursor cursor = getReadableDatabase().query("sections", new String[]{"last_updated"},
                "section_id = ?", new String[]{"" + sectionId}, null, null, null)) {
            // No row for the section means nothing was recorded, hence 0.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }
}
