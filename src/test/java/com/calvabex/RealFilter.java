package com.calvabex;

import android.widget.Filter;

import org.robolectric.annotation.Implements;

/**
 * Replaces Robolectric's shadow of Filter, which filters on the calling thread, so that Filter
 * runs as on a device: performFiltering on its worker thread, publishResults on the main looper.
 */
@Implements(Filter.class)
public class RealFilter {
}
