/*
 * Stand-in for the Google Places SDK, which the registry does not serve: the members
 * ChangeLocationActivity calls, answered from the places data file places.json (stubs/resources)
 * instead of Google's servers.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {

    /** The stand-in answers from its data file and needs no key. */
    public static void initialize(Context context, String key) {
    }

    public static PlacesClient createClient(Context context) {
        return new PlacesClient();
    }
}
