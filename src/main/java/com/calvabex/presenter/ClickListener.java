package com.calvabex.presenter;

import com.google.android.libraries.places.api.model.Place;

/**
 * A place chosen from the search predictions.
 */
public interface ClickListener {
    void click(Place place);
}
