package com.calvabex.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The publication's sections, read from the "sections" list of the settings file.
 */
public class SectionHandler {

    private static ArrayList<NewsSection> sections;

    public static class NewsSection implements Serializable {
        public int mSectionId;
        public int mSectionType;
        public String mLabel;
        public String mUrl;
        public String mProductCode;
        public String mPrerollAdUrl;
        public String mNativeAdJson;
        public String mBannerAdJson;
        public boolean mUseFeatureStory;
        public ArrayList<NewsSection> mSubSectionList;
        /** How a list shows the section, e.g. as a child section. */
        public int mUiFlags;
        /** Data shown with the section, such as a weather section's weather. */
        public transient Object mExtraInfo;

        public NewsSection() {
        }

        public NewsSection(NewsSection other) {
            mSectionId = other.mSectionId;
            mSectionType = other.mSectionType;
            mLabel = other.mLabel;
            mUrl = other.mUrl;
            mProductCode = other.mProductCode;
            mPrerollAdUrl = other.mPrerollAdUrl;
            mNativeAdJson = other.mNativeAdJson;
            mBannerAdJson = other.mBannerAdJson;
            mUseFeatureStory = other.mUseFeatureStory;
            mSubSectionList = other.mSubSectionList;
            mUiFlags = other.mUiFlags;
            mExtraInfo = other.mExtraInfo;
        }

        @Override
        public String toString() {
            return mLabel == null ? "(empty cell)" : mSectionId + " " + mLabel;
        }
    }

    /**
     * Loads the sections from the given JSON list, or from the settings file when it is null.
     */
    public static synchronized void initSections(Context context, String sectionsJson) {
        try {
            JSONArray list = sectionsJson == null ? AppConfig.getSettings().optJSONArray("sections") : new JSONArray(sectionsJson);
            sections = parse(list);
        } catch (JSONException e) {
            throw new IllegalStateException("Bad sections", e);
        }
    }

    private static ArrayList<NewsSection> parse(JSONArray list) {
        ArrayList<NewsSection> parsed = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            NewsSection section = new NewsSection();
            section.mSectionId = item.optInt("id");
            section.mSectionType = item.optInt("type");
            section.mLabel = item.optString("label");
            section.mUrl = item.optString("url");
            section.mProductCode = item.optString("productCode");
            section.mPrerollAdUrl = item.optString("prerollAdUrl");
            section.mNativeAdJson = item.optString("nativeAdJson");
            section.mBannerAdJson = item.optString("bannerAdJson");
            section.mUseFeatureStory = item.optBoolean("useFeatureStory");
            if (item.has("subsections")) {
                section.mSubSectionList = parse(item.optJSONArray("subsections"));
            }
            parsed.add(section);
        }
        return parsed;
    }

    public static synchronized ArrayList<NewsSection> getSectionList() {
        if (sections == null) {
            initSections(MFApp.getContext(), null);
        }
        return sections;
    }

    /**
     * The section or subsection with the given id, or null.
     */
    public static NewsSection getSection(int id) {
        for (NewsSection section : getSectionList()) {
            if (section.mSectionId == id) {
                return section;
            }
            for (NewsSection subSection : section.mSubSectionList == null ? new ArrayList<NewsSection>() : section.mSubSectionList) {
                if (subSection.mSectionId == id) {
                    return subSection;
                }
            }
        }
        return null;
    }

    /**
     * The first section of the given type, or null.
     */
    public static NewsSection findSectionByType(int type) {
        for (NewsSection section : getSectionList()) {
            if (section.mSectionType == type) {
                return section;
            }
        }
        return null;
    }
}
