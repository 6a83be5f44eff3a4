package com.calvabex.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's location, where the app may read it.
 */
public class LocationHelper {

    private static Location location;

    /**
     * The fix found last by getLastKnownLocation, or null.
     */
    public static Location getLocation() {
        return location;
    }

    /**
     * The newest location any provider kept, or null without one or without permission.
     */
    public static Location getLastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        if (best != null) {
            location = best;
        }
        return best;
    }
}
