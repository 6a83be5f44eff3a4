/*
 * Keeps a saved list of up to five weather locations that the user can view, make the default,
 * delete, set alerts for and add to by searching places. At creation, the JSON list in UserPrefs
 * is loaded into weatherInfos, shown by LocationAdapter, and each entry is refreshed on a
 * background thread by UpdateLocationRunnable. Search text goes through filterTextWatcher into
 * PlacesAutoCompleteAdapter's Filter, which asks the Places API for predictions. Tapping a
 * prediction fetches the place, and click() finds a postal code for it so that getWeather() can
 * fetch weather and append the entry. Every change rewrites the whole list to UserPrefs as JSON,
 * and choosing a default also updates the shared Weather.weatherInfo, the home-screen widget and
 * WeatherModel.
 */
package com.calvabex.activity;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.LayoutDirection;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.appwidget.WeatherWidgetProvider;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.ClickListener;
import com.calvabex.presenter.LocationItemClickedListener;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;
import com.calvabex.weather.WeatherModel;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Acts as the click target for location rows (LocationItemClickedListener) and for chosen search
 * predictions (ClickListener.click).
 */
public class ChangeLocationActivity extends MFFragmentActivity implements LocationItemClickedListener, ClickListener {

    /**
     * The one list shared by the activity, LocationAdapter (which holds the same reference) and
     * the refresh runnables, so edits made here show once the adapter is notified.
     */
    private ArrayList<Weather.WeatherInfo> weatherInfos = new ArrayList<>();

    private RecyclerView locationRecyclerView;
    private LocationAdapter locationAdapter;
    private PlacesAutoCompleteAdapter mAutoCompleteAdapter;
    private EditText searchPlace;
    private RecyclerView recyclerView;
    public static final int REQUEST_CODE = 7;
    /**
     * Passed to setResult whenever the default location changes, so the calling screen can tell
     * that a new default was picked.
     */
    public static final int RESULT_CODE = 8;

    /**
     * Set when the user is sent to the system notification settings from an alert dialog; onResume
     * clears it and rebinds the rows once.
     */
    private boolean isNeedToUpdateDataSet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String apiKey = this.getResources().getString(R.string.google_places_api_key);

        // The activity's placesClient is only created when the key resource is non-empty,
        // otherwise that field stays null; the search adapter builds its own client separately.
        if (!TextUtils.isEmpty(apiKey)) {
            // Setup Places Client
            Places.initialize(getApplicationContext(), apiKey);
            placesClient = Places.createClient(this);
        }


        setContentView(R.layout.activity_change_location);
        setPortraitOnlyOnPhone();

        findViewById(R.id.back_arrow).setOnClickListener(view -> onBackPressed());

        searchPlace = findViewById(R.id.place_search);

        // On first run there is no saved list, so the shared Weather.weatherInfo is given the
        // configured zip code, added as the only entry, made the default and saved.
        // Integer.parseInt throws NumberFormatException if that configured value isn't all digits.
        if (TextUtils.isEmpty(UserPrefs.getWeatherLocations())) {
            Weather.weatherInfo.zip_code = Integer.parseInt(AppConfig.getZipCode());
            weatherInfos.add(Weather.weatherInfo);
            UserPrefs.setDefaultWeatherLocation(String.format(Locale.US, "%05d", Weather.weatherInfo.zip_code));
            UserPrefs.setWeatherLocations(new Gson().toJson(this.weatherInfos));
        } else {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // WeatherInfo objects instead of generic maps.
            Type type = new TypeToken<ArrayList<Weather.WeatherInfo>>() {
            }.getType();
            weatherInfos = new Gson().fromJson(UserPrefs.getWeatherLocations(), type);
        }

        locationRecyclerView = findViewById(R.id.weather_locations);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                RecyclerView.VERTICAL, false);
        locationRecyclerView.setLayoutManager(linearLayoutManager);
        // The adapter must be built after weatherInfos is loaded or seeded, because it keeps the
        // reference it is given here and never sees a later reassignment.
        this.locationAdapter = new LocationAdapter(this,
                weatherInfos, this);
        locationRecyclerView.setAdapter(locationAdapter);

        recyclerView = findViewById(R.id.places_recycler_view);
        searchPlace.addTextChangedListener(filterTextWatcher);
        // A tap on the search field while offline hides the keyboard again, so the user can't type
        // a query that would need the network.
        searchPlace.setOnClickListener(v -> {
            try {
                if (!NetworkHelper.isNetworkConnected(ChangeLocationActivity.this, true)) {
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(
                            searchPlace.getWindowToken(), 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // IME_NULL covers a hardware Enter key. Predictions already update as the text changes, so
        // this action only closes the keyboard, and returning true consumes the event.
        searchPlace.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                try {
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(
                            searchPlace.getWindowToken(), 0);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        });

        searchPlace.setOnTouchListener((v, event) -> {
            try {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap on the trailing edge (clear icon) empties the search field
                    int layoutDirection =
                            searchPlace.getResources().getConfiguration().getLayoutDirection();
                    // The clear icon sits at the end edge, which is the left in right-to-left
                    // layouts. Example: in a left-to-right layout with a field 1000 wide and a
                    // compound end padding of 60, any release at x 940 or more within the field
                    // clears it; right to left, a release at x 60 or less does.
                    boolean onClearIcon = layoutDirection == LayoutDirection.RTL
                            ? event.getX() <= searchPlace.getCompoundPaddingEnd()
                            : event.getX() >= searchPlace.getWidth() - searchPlace.getCompoundPaddingEnd();
                    if (onClearIcon) {
                        searchPlace.setText("");
                        return true;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        });


        // The adapter reports chosen places back through this activity's click(), which is
        // registered right after construction.
        mAutoCompleteAdapter = new PlacesAutoCompleteAdapter(
                this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAutoCompleteAdapter.setClickListener(this);
        recyclerView.setAdapter(this.mAutoCompleteAdapter);
        mAutoCompleteAdapter.notifyDataSetChanged();

        // Starts one background refresh per stored location so the rows show current conditions.
        updateWeatherLocations();

        // Five is the cap on locations; at the cap the search field is disabled here, and click()
        // and getWeather() check the same limit.
        if (weatherInfos.size() == 5) {
            enableDisableViewGroup(searchPlace, false);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (locationAdapter != null) {
            if (isNeedToUpdateDataSet) {
                isNeedToUpdateDataSet = false;
                // The flag is reset before rebinding so that each return from the settings screen
                // triggers only one refresh.
                locationAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onLocationItemClicked(Weather.WeatherInfo weatherInfo) {
        try {
            Log.d("Test", "Whiz click - onLocationItemClicked" + weatherInfo.mLocation);
            if (weatherInfo == null) return;

            boolean isNetWork = NetworkHelper.isNetworkConnected(this, true);

            if (!isNetWork) return;

            // Matches by zip code rather than by reference, because the clicked object may be a
            // different instance with the same zip. The first match becomes selected, every other
            // entry is deselected, the match becomes the shared default and the list is saved.
            int index = 0;
            for (Weather.WeatherInfo info : weatherInfos) {
                if (info.zip_code == weatherInfo.zip_code) {
                    weatherInfos.get(index).isSelected = true;
                    markLocationsAsNonDefault(index);
                    Weather.weatherInfo = weatherInfo;
                    UserPrefs.setDefaultWeatherLocation(String.format(Locale.US, "%05d", weatherInfo.zip_code));
                    UserPrefs.setWeatherLocations(new Gson().toJson(this.weatherInfos));
                    // setResult is called before onBackPressed so that the result is already set
                    // when the activity finishes.
                    setResult(RESULT_CODE);
                    onBackPressed();
                    break;
                }
                index++;
            }

            // Still runs after onBackPressed, because finishing the activity does not stop the
            // current method, so the widget and WeatherModel are updated on the way out.
            locationAdapter.notifyDataSetChanged();
            updateWeatherWidget(weatherInfo);
            WeatherModel.getInstance().setNotifyLocationChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Clears isSelected on every entry except defaultIndex; the caller sets that entry to true
     * first, so only one entry stays selected.
     */
    private void markLocationsAsNonDefault(int defaultIndex) {
        for (int i = 0; i < weatherInfos.size(); i++) {
            if (i != defaultIndex) {
                weatherInfos.get(i).isSelected = false;
            }
        }
    }

    @Override
    public void onLocationItemDeleteClicked(Weather.WeatherInfo weatherInfo) {

        Log.d("Test", "Whiz click - onLocationItemDeleteClicked" + weatherInfo.mLocation);
        if (weatherInfo == null) return;

        boolean isNetWork = NetworkHelper.isNetworkConnected(this, true);

        if (!isNetWork) return;

        int index = 0;
        for (Weather.WeatherInfo info : weatherInfos) {
            // Deletion matches on the location name, ignoring case, not on the zip code.
            if (info.mLocation.equalsIgnoreCase(weatherInfo.mLocation)) {

                // When the removed entry was the default, the first entry in the list is marked
                // selected and made the shared default and saved default before the removal.
                if (info.isSelected) {
                    weatherInfos.get(0).isSelected = true;
                    Weather.weatherInfo = weatherInfos.get(0);
                    UserPrefs.setDefaultWeatherLocation(String.format(Locale.US, "%05d", weatherInfos.get(0).zip_code));
                    setResult(RESULT_CODE);
                }
                // Removes by the position counted in this loop, which is the position of the
                // matched entry.
                weatherInfos.remove(index);
                locationAdapter.notifyDataSetChanged();

                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("WeatherLocationUpdated")
                        .add(FBAnalytics.Param.WEATHER_LOCATION_NAME, weatherInfo.mLocation)
                        .add(FBAnalytics.Param.Weather_Location_Update_Method, "DELETE")
                        .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                        .add(FBAnalytics.Param.PLATFORM, this.getResources().getString(R.string.platform))
                        .build());

                // Removing an entry always leaves fewer than five, so search is turned back on.
                enableDisableViewGroup(searchPlace, true);
                UserPrefs.setWeatherLocations(new Gson().toJson(this.weatherInfos));
                // The break is required because the list was just changed inside a for-each loop;
                // one more iteration would throw ConcurrentModificationException.
                break;
            }
            index++;
        }
    }

    /**
     * Only logs; the alert toggle itself is handled in LocationViewHolder's click listener.
     */
    @Override
    public void onLocationItemAlertClicked(int location, Weather.WeatherInfo weatherInfo) {
        Log.d("Test", "Whiz click - onLocationItemAlertClicked" + weatherInfo.mLocation);
    }

    /**
     * Binds each WeatherInfo to a row and forwards row, delete and alert taps to the listener,
     * which is this activity.
     */
    private class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {

        private Context context;
        private ArrayList<Weather.WeatherInfo> adapterWeatherInfos;
        private LocationItemClickedListener locationItemClickedListener;

        public LocationAdapter(Context context,
                               ArrayList<Weather.WeatherInfo> weatherInfos,
                               @Nullable LocationItemClickedListener listener) {
            this.context = context;
            this.adapterWeatherInfos = weatherInfos;
            this.locationItemClickedListener = listener;
        }

        @Override
        public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view =
                    LayoutInflater.from(context).inflate(R.layout.weather_location_item, parent,
                            false);

            return new LocationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(LocationViewHolder holder, int position) {
            try {

                Weather.WeatherInfo weatherInfo = adapterWeatherInfos.get(position);

                if (weatherInfo != null) {
                    holder.locationName.setText(TextUtils.isEmpty(weatherInfo.mLocation) ? "" : weatherInfo.mLocation);
                    holder.short_disc.setText(!TextUtils.isEmpty(weatherInfo.mConditionText) ? weatherInfo.mConditionText : "");
                    // A missing temperature shows as zero with a degree sign, for example "72"
                    // becomes "72°" and an empty value becomes "0°".
                    holder.temp.setText(String.format("%s\u00B0", TextUtils.isEmpty(weatherInfo.mTemperature) ? "0" : weatherInfo.mTemperature));
                    // Builds a low/high pair, for example tempLow "60" and tempHigh "75" give
                    // "60°/75°". Any exception while binding is printed and the row is left as far
                    // as it was bound.
                    holder.highLowTemp.setText(String.format("%s\u00B0", TextUtils.isEmpty(weatherInfo.currentWeatherInfo.tempLow) ? "0" : weatherInfo.currentWeatherInfo.tempLow) +
                            "/" +
                            String.format("%s\u00B0", !TextUtils.isEmpty(weatherInfo.currentWeatherInfo.tempHigh) ? weatherInfo.currentWeatherInfo.tempHigh : "0"));

                    // The selected row shows the default label in place of the delete icon.
                    if (weatherInfo.isSelected) {
                        holder.delete.setVisibility(View.GONE);
                        holder.defaultLocation.setVisibility(View.VISIBLE);
                    } else {
                        holder.delete.setVisibility(View.VISIBLE);
                        holder.delete.setColorFilter(AppConfig.getAppColorScheme());
                        holder.defaultLocation.setVisibility(View.GONE);

                    }

                    // The row for the configured home zip code hides delete with INVISIBLE rather
                    // than GONE, so it keeps its layout space but can't be deleted from this list.
                    int currentLocationZipCode = Integer.parseInt(AppConfig.getZipCode());
                    if (weatherInfo.zip_code == currentLocationZipCode) {
                        holder.delete.setVisibility(View.INVISIBLE);
                    }

                    // The bell shows the stored alert state as the click handler sets it.
                    holder.alert.setImageDrawable(ResourcesCompat.getDrawable(getResources(), weatherInfo.isAlertTurnedOn == 2
                            ? R.drawable.baseline_notifications_off_24 : R.drawable.baseline_notifications_24, getApplication().getTheme()));
                    holder.alert.setColorFilter(weatherInfo.isAlertTurnedOn == 2 ? Color.parseColor("#cccccc") : AppConfig.getAppColorScheme());

                    // Glide gets the application context, so the image request follows the
                    // application's lifecycle rather than this activity's.
                    Glide.with(MFApp.getContext()).load(weatherInfo.mWeatherImage).into(holder.condition);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return adapterWeatherInfos.size();
        }

        /**
         * Each listener reads getAbsoluteAdapterPosition when it fires, not at bind time, so it
         * uses the row's current position after the list has changed.
         */
        private class LocationViewHolder extends RecyclerView.ViewHolder {

            TextView locationName;
            ImageView condition;
            TextView short_disc;
            TextView temp;
            TextView highLowTemp;
            View divider;
            TextView defaultLocation;
            ImageView delete;
            ImageView alert;

            public LocationViewHolder(View itemView) {
                super(itemView);

                locationName = itemView.findViewById(R.id.location_name);
                condition = itemView.findViewById(R.id.condition);
                short_disc = itemView.findViewById(R.id.short_description);
                temp = itemView.findViewById(R.id.temp);
                highLowTemp = itemView.findViewById(R.id.highLowTemp);
                divider = itemView.findViewById(R.id.divider);
                defaultLocation = itemView.findViewById(R.id.default_location);

                itemView.setOnClickListener(v -> locationItemClickedListener.onLocationItemClicked(adapterWeatherInfos.get(getAbsoluteAdapterPosition())));

                delete = itemView.findViewById(R.id.delete);
                delete.setOnClickListener(v -> locationItemClickedListener.onLocationItemDeleteClicked(adapterWeatherInfos.get(getAbsoluteAdapterPosition())));

                alert = itemView.findViewById(R.id.alerts);

                // isAlertTurnedOn is a small int state: 1 becomes 2 with the off icon, and 2
                // becomes 1 with the normal icon. With push disabled, a dialog asks for permission
                // instead. Any other value with push enabled changes nothing.
                alert.setOnClickListener(v -> {

                    Weather.WeatherInfo weatherInfo =
                            adapterWeatherInfos.get(getAbsoluteAdapterPosition());

                    locationItemClickedListener.onLocationItemAlertClicked(getAbsoluteAdapterPosition(),
                            weatherInfo);


                    if (weatherInfo.isAlertTurnedOn == 1 && isPushEnabled()) {
                        weatherInfo.isAlertTurnedOn = 2;
                        alert.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                                R.drawable.baseline_notifications_off_24,
                                getApplication().getTheme()));
                        alert.setColorFilter(Color.parseColor("#cccccc"));
                        weatherInfos.set(getAbsoluteAdapterPosition(), weatherInfo);
                    } else if (weatherInfo.isAlertTurnedOn == 2 && isPushEnabled() || !isPushEnabled()) {
                        if (isPushEnabled()) {
                            weatherInfo.isAlertTurnedOn = 1;
                            weatherInfos.set(getAbsoluteAdapterPosition(), weatherInfo);
                            alert.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                                    R.drawable.baseline_notifications_24,
                                    getApplication().getTheme()));
                            alert.setColorFilter(AppConfig.getAppColorScheme());
                        } else {
                            // API 33 and above is where notification permission is a system
                            // runtime setting, so the dialog sends the user to system settings and
                            // sets isNeedToUpdateDataSet so the rows rebind on return.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                Utils.showDialog(ChangeLocationActivity.this,
                                        "Enable Push Notification",
                                        "Please allow us to send you the push notifications in order to receive severe weather alerts.",
                                        "ALLOW",
                                        "CANCEL", () -> {
                                            isNeedToUpdateDataSet = true;
                                            Utils.openSystemNotificationSettings(
                                                    ChangeLocationActivity.this);
                                        }, () -> {

                                        });
                            } else {
                                Utils.showDialog(ChangeLocationActivity.this,
                                        "Enable Push Notification",
                                        "Please allow us to send you the push notifications in order to receive severe weather alerts.",
                                        "ALLOW",
                                        "CANCEL", () -> {
                                            // Below API 33, push is an in-app setting, so allowing
                                            // turns it on through FCMTopicManager and
                                            // WhizFCMInterface and switches this row's alert on at
                                            // once.
                                            FCMTopicManager.enablePush(true);
                                            WhizFCMInterface.setPushEnabled(
                                                    ChangeLocationActivity.this, true);

                                            weatherInfo.isAlertTurnedOn = 1;
                                            weatherInfos.set(getAbsoluteAdapterPosition(), weatherInfo);
                                            alert.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                                                    R.drawable.baseline_notifications_24,
                                                    getApplication().getTheme()));
                                            alert.setColorFilter(AppConfig.getAppColorScheme());

                                            // Called on the enclosing LocationAdapter, since the
                                            // view holder is an inner class of it.
                                            notifyDataSetChanged();
                                        }, () -> {

                                        });
                            }
                        }
                    }

                    // The whole list is saved after every alert tap, including taps that only
                    // opened a dialog.
                    UserPrefs.setWeatherLocations(new Gson().toJson(weatherInfos));
                });

            }
        }
    }

    /**
     * Clearing the text also hides the prediction list through filterTextWatcher, and the keyboard
     * is closed before any lookup work starts.
     */
    @Override
    public void click(Place place) {
        searchPlace.setText("");
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchPlace.getWindowToken(), 0);

        try {
            if (place != null) {

                // Checked again here because the search field is only disabled after a 500 ms
                // delay, so a pick can still arrive at the cap.
                if (weatherInfos.size() == 5) {
                    Toast.makeText(ChangeLocationActivity.this,
                            "You can have only 5 locations.", Toast.LENGTH_SHORT).show();
                    return;
                }

                Log.i("Test", "Place: " + place.getName() + ", " + place.getId() + ", " + place
                        .getAddressComponents().toString());

                String zipCode = "";
                // Scans every address component, so if more than one carries the postal_code type,
                // the last one found wins.
                List<AddressComponent> addressComponents = place.getAddressComponents().asList();
                if (addressComponents != null && addressComponents.size() > 0) {
                    for (int i = 0; i < addressComponents.size(); i++) {
                        AddressComponent addressComponent = addressComponents.get(i);
                        if (addressComponent != null) {
                            for (String type : addressComponent.getTypes()) {
                                if (type.equalsIgnoreCase("postal_code")) {
                                    zipCode = addressComponent.getName();
                                    Log.i("Test", "Place: Zip Code 1 - " + zipCode);
                                }
                            }
                        }
                    }
                }

                // Falls back to reverse geocoding the place's coordinates, asking for at most one
                // address. If the geocoder returns no address, get(0) throws, the outer catch
                // prints it, and getWeather is never called, so nothing is added.
                if (TextUtils.isEmpty(zipCode)) {
                    Geocoder geocoder = new Geocoder(this, Locale.getDefault());

                    try {
                        List<Address> addresses = geocoder.getFromLocation(place.getLatLng().latitude,
                                place.getLatLng().longitude, 1); // 1 is the max number of results returned
                        zipCode = addresses.get(0).getPostalCode();

                        Log.i("Test", "Place: Zip Code 2 - " + zipCode);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                // An empty zipCode here makes getWeather show the "not available" message.
                getWeather(zipCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rejects an empty zip, then a duplicate, then fetches weather in the background and appends
     * the result. Duplicates are found by comparing the string with each stored int zip written
     * with five digits, so "94103" matches a stored 94103 and "02108" a stored 2108.
     */
    private void getWeather(String zipCode) {
        if (TextUtils.isEmpty(zipCode)) {
            Toast.makeText(ChangeLocationActivity.this,
                    "Weather for selected location is not available.", Toast.LENGTH_SHORT).show();
            return;
        }

        for (Weather.WeatherInfo weatherInfo : weatherInfos) {
            if (zipCode.equalsIgnoreCase(String.format(Locale.US, "%05d", weatherInfo.zip_code))) {
                Toast.makeText(ChangeLocationActivity.this, "Selected location already exist.",
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (TextUtils.isEmpty(zipCode)) return;

        try {
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
            // Every call makes a new single-thread executor, shut down once the fetch has run. The
            // network fetch runs there, and the result is posted to the main looper, because views
            // and weatherInfos are only touched on the main thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(() -> {

                Weather.WeatherInfo weatherInfo =
                        NetworkHelper.getWeather(ChangeLocationActivity.this,
                                false, "", zipCode);
                handler.post(() -> {
                    // An entry is added only when the fetch returned data with a temperature. New
                    // entries are never the default or selected, so adding never changes the
                    // current default.
                    if (weatherInfo != null && !TextUtils.isEmpty(weatherInfo.mTemperature)) {
                        weatherInfo.isDefault = false;
                        weatherInfo.isSelected = false;
                        weatherInfos.add(weatherInfo);
                        locationAdapter.notifyDataSetChanged();

                        // Inside this lambda, this refers to the activity, since lambdas don't
                        // bring their own this.
                        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("WeatherLocationUpdated")
                                .add(FBAnalytics.Param.WEATHER_LOCATION_NAME, weatherInfo.mLocation)
                                .add(FBAnalytics.Param.Weather_Location_Update_Method, "ADD")
                                .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                                .add(FBAnalytics.Param.PLATFORM, this.getResources().getString(R.string.platform))
                                .build());


                        searchPlace.setText("");

                        // Reaching the cap of five disables search right after the add.
                        if (weatherInfos.size() == 5) {
                            enableDisableViewGroup(searchPlace, false);
                        }

                    } else {
                        Toast.makeText(ChangeLocationActivity.this, "Weather for selected location is not available.",
                                Toast.LENGTH_SHORT).show();
                    }
                    // The loading indicator is hidden on both success and failure, and the list is
                    // saved either way.
                    findViewById(R.id.loading).setVisibility(View.GONE);


                    UserPrefs.setWeatherLocations(new Gson().toJson(this.weatherInfos));

                });
            });
            executor.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-empty text starts a filter run and shows the prediction list; empty text hides it. Each
     * text change asks the adapter for a new Filter and passes it the whole current text.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            if (!s.toString().equals("")) {
                mAutoCompleteAdapter.getFilter().filter(s.toString());
                if (recyclerView.getVisibility() == View.GONE) {
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } else {
                if (recyclerView.getVisibility() == View.VISIBLE) {
                    recyclerView.setVisibility(View.GONE);
                }

            }

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only assigned when the API key is present; the search adapter uses its own placesClient, not
     * this one.
     */
    private PlacesClient placesClient;

    /**
     * Fetches place predictions for the search text and shows their full address text. On a row
     * tap it fetches that place's details and passes the Place to the registered ClickListener.
     */
    public class PlacesAutoCompleteAdapter
            extends RecyclerView.Adapter<PlacesAutoCompleteAdapter.PredictionHolder>
            implements Filterable {

        private static final String TAG = "PlacesAutoAdapter";

        /**
         * Replaced as a whole by publishResults on the main thread with the list that
         * performFiltering built on the filter's worker thread.
         */
        private ArrayList<PlaceAutocomplete> mResultList =
                new ArrayList<>();
        private Context mContext;
        /**
         * The spans are passed to getPrimaryText and getFullText, but toString() then drops the
         * styling, so rows show plain text.
         */
        private CharacterStyle STYLE_BOLD;
        private CharacterStyle STYLE_NORMAL;
        private ClickListener clickListener;
        private final PlacesClient placesClient;

        public PlacesAutoCompleteAdapter(Context context) {
            mContext = context;
            STYLE_BOLD = new StyleSpan(Typeface.BOLD);
            STYLE_NORMAL = new StyleSpan(Typeface.NORMAL);
            placesClient = Places.createClient(context);
        }

        public void setClickListener(ClickListener clickListener) {
            this.clickListener = clickListener;
        }

        /**
         * Returns the filter for the current set of autocomplete results.
         */
        @Override
        public Filter getFilter() {
            // performFiltering runs on a worker thread that the Filter manages, which lets
            // getPredictions block while it waits for the network.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();

                    // Skip the autocomplete query if no constraints are given.
                    if (constraint == null) return results;

                    // Query the autocomplete API for the (constraint) search string.
                    ArrayList<PlaceAutocomplete> resultList =
                            getPredictions(constraint);
                    if (resultList != null) {
                        results.values = resultList;
                        results.count = resultList.size();
                    }
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    // The new list replaces mResultList here on the main thread, just before the
                    // rows are rebuilt from it, so an empty result clears the visible list.
                    if (results != null && results.values != null) {
                        mResultList = (ArrayList<PlaceAutocomplete>) results.values;
                    }
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetChanged();
                    }
                }
            };
        }

        /**
         * Builds a request with a fresh session token for each query and blocks for up to 60
         * seconds for the answer. Tasks.await must not run on the main thread, which is why this
         * is only called from performFiltering.
         */
        private ArrayList<PlaceAutocomplete> getPredictions(CharSequence constraint) {

            ArrayList<PlaceAutocomplete> mResultList =
                    new ArrayList<>();
            AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();
            FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                    .setSessionToken(token).setQuery(constraint.toString()).build();

            Task<FindAutocompletePredictionsResponse> mAutocompletePredictions =
                    placesClient.findAutocompletePredictions(request);

            try {
                // If the wait throws, for example after a timeout, the task may still be
                // unfinished; isSuccessful is then false and an empty list is returned.
                Tasks.await(mAutocompletePredictions, 60, TimeUnit.SECONDS);
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                e.printStackTrace();
            }


            if (mAutocompletePredictions.isSuccessful()) {
                FindAutocompletePredictionsResponse findAutocompletePredictionsResponse =
                        mAutocompletePredictions.getResult();
                if (findAutocompletePredictionsResponse != null) {
                    for (AutocompletePrediction prediction : findAutocompletePredictionsResponse.getAutocompletePredictions()) {
                        Log.i(TAG, prediction.getPlaceId());
                        // Stores the place id, the primary text as area and the full text as
                        // address; for example, full text "Springfield, IL, USA" has the primary
                        // text "Springfield".
                        mResultList.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getPrimaryText(STYLE_NORMAL).toString(), prediction
                                .getFullText(STYLE_BOLD).toString()));
                    }
                }
            }
            return mResultList;
        }


        @Override
        public PredictionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater =
                    (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView =
                    layoutInflater.inflate(R.layout.place_recycler_item_layout, parent, false);
            return new PredictionHolder(
                    convertView);
        }

        @Override
        public void onBindViewHolder(PredictionHolder holder, int position) {
            // Only the full address text is shown; the area field of the prediction is not bound
            // here.
            holder.address.setText(mResultList.get(position).address);
            // The last row hides its divider, so a list of three shows dividers under the first
            // two rows only.
            if (position == getItemCount() - 1) {
                holder.mRow.findViewById(R.id.divider).setVisibility(View.GONE);
            } else {
                holder.mRow.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return mResultList.size();
        }

        public PlaceAutocomplete getItem(int position) {
            return mResultList.get(position);
        }

        /**
         * View holder for a single autocomplete prediction row.
         */
        public class PredictionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private LinearLayout mRow;
            private TextView area;
            private TextView address;

            PredictionHolder(View itemView) {
                super(itemView);
                area = itemView.findViewById(R.id.place_area);
                address = itemView.findViewById(R.id.place_address);
                mRow = itemView.findViewById(R.id.place_item_view);
                // The whole row is the click target, and onClick continues only when the clicked
                // view's id is place_item_view.
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {

                PlaceAutocomplete placeAutocomplete =
                        mResultList.get(getAbsoluteAdapterPosition());
                if (v.getId() == R.id.place_item_view) {

                    // ADDRESS_COMPONENTS supplies the postal code, and LAT_LNG supplies the
                    // coordinates for the geocoder fallback in click(); fields that are not
                    // requested aren't available on the returned Place.
                    List<Place.Field> placeFields =
                            Arrays.asList(Place.Field.ID, Place.Field.NAME,
                                    Place.Field.ADDRESS_COMPONENTS, Place.Field.LAT_LNG);

                    FetchPlaceRequest request =
                            FetchPlaceRequest.builder(String.valueOf(placeAutocomplete.placeId),
                                    placeFields).build();

                    // Listeners added without an executor run on the main thread, so click() can
                    // update views directly.
                    placesClient.fetchPlace(request).addOnSuccessListener(new OnSuccessListener<FetchPlaceResponse>() {
                        @Override
                        public void onSuccess(FetchPlaceResponse fetchPlaceResponse) {
                            Place place = fetchPlaceResponse.getPlace();
                            clickListener.click(place);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Only ApiException failures show a toast with the error message;
                            // other failures are dropped silently.
                            if (e instanceof ApiException) {
                                Toast.makeText(mContext, e.getMessage() + "", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    });
                }
            }
        }

        /**
         * A single autocomplete prediction.
         */
        public class PlaceAutocomplete {
            public CharSequence placeId;
            public CharSequence area;
            public CharSequence address;

            PlaceAutocomplete(CharSequence placeId, CharSequence area, CharSequence address) {
                this.placeId = placeId;
                this.area = area;
                this.address = address;
            }

            @Override
            public String toString() {
                // The area text is what a PlaceAutocomplete shows when it is converted to a
                // String.
                return area.toString();
            }
        }
    }

    /**
     * Re-fetches weather for the entry at the given index and swaps the result into the list on
     * the main thread, wherever that entry is by then, keeping its default, selected and alert
     * flags. An entry deleted in the meantime is not refreshed.
     */
    private class UpdateLocationRunnable implements Runnable {

        private final Weather.WeatherInfo entry;
        private final Handler handler;

        public UpdateLocationRunnable(final int index, final Handler handler) {
            this.entry = weatherInfos.get(index);
            this.handler = handler;
        }

        @Override
        public void run() {

            Weather.WeatherInfo weatherInfo =
                    NetworkHelper.getWeather(ChangeLocationActivity.this,
                            false, "", String.format(Locale.US, "%05d", entry.zip_code));

            handler.post(() -> {
                int index = weatherInfos.indexOf(entry);
                if (weatherInfo != null && index >= 0) {
                    // These flags are set only from the stored entry, so a refresh never changes
                    // which location is default or whether its alerts are on.
                    weatherInfo.isDefault = weatherInfos.get(index).isDefault;
                    weatherInfo.isSelected = weatherInfos.get(index).isSelected;
                    weatherInfo.isAlertTurnedOn = weatherInfos.get(index).isAlertTurnedOn;
                    // The refreshed entry is not saved to UserPrefs here; it is only stored when
                    // some later action saves the whole list.
                    weatherInfos.set(index, weatherInfo);
                    locationAdapter.notifyDataSetChanged();
                }
            });

        }
    }

    /**
     * Builds RemoteViews for every instance of WeatherWidgetProvider. Text fields are pushed at
     * once, then the same RemoteViews is pushed again once Glide has loaded the condition image,
     * so the widget shows the text first and the icon second.
     */
    private void updateWeatherWidget(Weather.WeatherInfo weatherInfo) {
        ComponentName thisWidget = new ComponentName(this, WeatherWidgetProvider.class);
        RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.widget_weather);
        try {
            Glide.with(MFApp.getContext())
                    .asBitmap()
                    .load(weatherInfo.mWeatherImage)
                    .into(new CustomTarget<Bitmap>() {

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void onResourceReady(Bitmap resource,
                                                    Transition<? super Bitmap> transition) {
                            remoteViews.setImageViewBitmap(R.id.weather_imageview, resource);
                            AppWidgetManager.getInstance(ChangeLocationActivity.this)
                                    .updateAppWidget(new ComponentName(ChangeLocationActivity.this,
                                            WeatherWidgetProvider.class), remoteViews);

                        }

                    });

            remoteViews.setTextViewText(R.id.temperature_textview,
                    weatherInfo.mTemperature + "\u00B0");
            remoteViews.setTextViewText(R.id.location_textview, weatherInfo.mLocation);
            remoteViews.setTextViewText(R.id.condition_textview, weatherInfo.mConditionText);
            // Hides the widget's loading indicator in the immediate update, before the image
            // arrives.
            remoteViews.setViewVisibility(R.id.loading, View.GONE);
            AppWidgetManager.getInstance(this).updateAppWidget(thisWidget, remoteViews);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives each entry its own single-thread executor, shut down once its refresh has run, so all
     * refreshes run in parallel and may finish in any order; each one writes only its own entry.
     */
    private void updateWeatherLocations() {
        if (weatherInfos != null && weatherInfos.size() > 0) {
            for (int i = 0; i < weatherInfos.size(); i++) {
                try {
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    Handler handler = new Handler(Looper.getMainLooper());
                    executor.execute(new UpdateLocationRunnable(i, handler));
                    executor.shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The hint changes at once, but the enabled state changes only after 500 ms through a post on
     * searchPlace. Every caller here passes searchPlace as view.
     */
    private void enableDisableViewGroup(View view, boolean enable) {
        if (enable) {
            searchPlace.setHint("Search a place");
        } else {
            searchPlace.setHint("Max 5 places");
        }

        searchPlace.postDelayed(() -> view.setEnabled(enable), 500);
    }

    private boolean isPushEnabled() {
        // On API 33 and above, the system notification permission decides this; on older versions,
        // the app's own stored push flag from WhizFCMInterface decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationManager notificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager.areNotificationsEnabled();
        } else {
            return WhizFCMInterface.isPushEnabled(this);
        }
    }

}
