/* Stand-in for the Google Places SDK (see Places): a place that matches a query. */
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

/**
 * Styles the whole text; the Places SDK styles only the query's matched parts.
 */
public class AutocompletePrediction {

    private final Place place;

    public AutocompletePrediction(Place place) {
        this.place = place;
    }

    public String getPlaceId() {
        return place.getId();
    }

    public SpannableString getPrimaryText(CharacterStyle style) {
        return styled(place.getName(), style);
    }

    public SpannableString getFullText(CharacterStyle style) {
        return styled(place.getAddress(), style);
    }

    private static SpannableString styled(String text, CharacterStyle style) {
        SpannableString spannable = new SpannableString(text);
        if (style != null) {
            spannable.setSpan(style, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
