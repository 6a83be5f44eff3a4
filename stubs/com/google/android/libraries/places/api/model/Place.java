/* Stand-in for the Google Places SDK (see Places): a place of places.json. */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every field is filled whatever the request asked, unlike the Places SDK, where unrequested
 * fields are null.
 */
public class Place {

    public enum Field { ID, NAME, ADDRESS_COMPONENTS, LAT_LNG }

    private final String id;
    private final String name;
    private final String address;
    private final AddressComponents addressComponents;
    private final LatLng latLng;

    public Place(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        address = json.optString("address");
        List<AddressComponent> components = new ArrayList<>();
        components.add(new AddressComponent(name, Collections.singletonList("locality")));
        if (!json.optString("postalCode").isEmpty()) {
            components.add(new AddressComponent(json.optString("postalCode"), Collections.singletonList("postal_code")));
        }
        addressComponents = new AddressComponents(components);
        latLng = new LatLng(json.optDouble("lat"), json.optDouble("lng"));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public AddressComponents getAddressComponents() {
        return addressComponents;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
