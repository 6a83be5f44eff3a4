package com.calvabex.utils;

import org.json.JSONArray;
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
    }

    public static synchronized ArrayList<NewsSection> getSectionList() {
        if (sections == null) {
            sections = new ArrayList<>();
            JSONArray list = AppConfig.getSettings().optJSONArray("sections");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                NewsSection section = new NewsSection();
                section.mSectionId = item.optInt("id");
                section.mSectionType = item.optInt("type");
                section.mLabel = item.optString("label");
                section.mUrl = item.optString("url");
                section.mProductCode = item.optString("productCode");
                sections.add(section);
            }
        }
        return sections;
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
