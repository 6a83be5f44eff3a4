/*
 * Stand-in for the Google Places SDK's client (see Places): predictions are the places of
 * places.json whose name or address holds the query; fetchPlace gives a place's fields.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import org.json.JSONArray;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Answers from places.json, loaded once on first use and held in a static list, giving already
 * completed tasks instead of network calls as in the Places SDK; a query matches any name or
 * address containing it, ignoring case.
 */
public class PlacesClient {

    private static List<Place> places;

    private static synchronized List<Place> places() {
        if (places == null) {
            places = new ArrayList<>();
            try (InputStream in = PlacesClient.class.getResourceAsStream("/places.json")) {
                JSONArray list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < list.length(); i++) {
                    places.add(new Place(list.getJSONObject(i)));
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read places.json", e);
            }
        }
        return places;
    }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        String query = request.getQuery().toLowerCase(Locale.ROOT);
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (Place place : places()) {
            if (place.getName().toLowerCase(Locale.ROOT).contains(query)
                    || place.getAddress().toLowerCase(Locale.ROOT).contains(query)) {
                predictions.add(new AutocompletePrediction(place));
            }
        }
        return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
    }

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        for (Place place : places()) {
            if (place.getId().equals(request.getPlaceId())) {
                return Tasks.forResult(new FetchPlaceResponse(place));
            }
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "Place not found: " + request.getPlaceId())));
    }
}
