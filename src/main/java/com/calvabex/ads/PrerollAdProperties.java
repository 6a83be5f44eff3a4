/*
 * Stand-in for the ad service: the tag is passed on, and no preroll plays.
 */
package com.calvabex.ads;

import android.text.TextUtils;

/**
 * The preroll ad of a section's videos.
 */
public class PrerollAdProperties {

    private final String videoAdCode;

    private PrerollAdProperties(String videoAdCode) {
        this.videoAdCode = videoAdCode;
    }

    /**
     * The section's preroll, or null when it has none.
     */
    public static PrerollAdProperties forSection(String prerollAdUrl) {
        return TextUtils.isEmpty(prerollAdUrl) ? null : new PrerollAdProperties(prerollAdUrl);
    }

    public String getVideoAdCode() {
        return videoAdCode;
    }
}
