package com.calvabex.ads;

import com.calvabex.utils.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Native ad settings: whether native ads show and at which item indexes of a section; the app's
 * settings ("native_ads") with a section's overrides.
 */
public class NativeAdProperties {

    private final JSONObject json;

    private NativeAdProperties(JSONObject json) {
        this.json = json;
    }

    public static NativeAdProperties getInstance() {
        JSONObject config = AppConfig.getSettings().optJSONObject("native_ads");
        return new NativeAdProperties(config == null ? new JSONObject() : config);
    }

    /**
     * These settings with the keys of a section's native ad JSON replacing the app's.
     */
    public NativeAdProperties sectionOverride(String sectionJson) {
        try {
            JSONObject merged = new JSONObject(json.toString());
            if (sectionJson != null && !sectionJson.isEmpty()) {
                JSONObject section = new JSONObject(sectionJson);
                for (Iterator<String> keys = section.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    merged.put(key, section.get(key));
                }
            }
            return new NativeAdProperties(merged);
        } catch (JSONException e) {
            return this;
        }
    }

    public boolean canShowAds() {
        return "1".equals(json.optString("enabled"));
    }

    /**
     * The item indexes within a section that get a native ad cell.
     */
    public List<Integer> getSectionContentIndexes() {
        List<Integer> indexes = new ArrayList<>();
        JSONArray list = json.optJSONArray("section_content_indexes");
        for (int i = 0; list != null && i < list.length(); i++) {
            indexes.add(list.optInt(i));
        }
        return indexes;
    }
}
