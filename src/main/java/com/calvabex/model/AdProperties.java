package com.calvabex.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Banner ad settings of a section or of the app: how often banners come between sections and
 * before which section the first one comes.
 */
public class AdProperties {

    private JSONObject json = new JSONObject();

    public AdProperties(String json) {
        try {
            this.json = new JSONObject(json);
        } catch (JSONException e) {
            // No settings: every value is empty.
        }
    }

    /** Sections between banners, or empty. */
    public String getSectionInlineFreq() {
        return json.optString("section_inline_freq");
    }

    /** The section before which the first banner comes (0 for the first), or empty. */
    public String getSectionInlineStartRow() {
        return json.optString("section_inline_start_row");
    }
}
