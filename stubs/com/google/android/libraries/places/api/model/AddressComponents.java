/* Stand-in for the Google Places SDK (see Places): a place's address parts. */
package com.google.android.libraries.places.api.model;

import java.util.List;

public class AddressComponents {

    private final List<AddressComponent> components;

    AddressComponents(List<AddressComponent> components) {
        this.components = components;
    }

    public List<AddressComponent> asList() {
        return components;
    }

    @Override
    public String toString() {
        return components.toString();
    }
}
