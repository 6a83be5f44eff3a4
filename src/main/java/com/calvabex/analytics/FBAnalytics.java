/*
 * Stand-in for the Firebase analytics backend: events go to the log.
 */
package com.calvabex.analytics;

import android.os.Bundle;
import android.util.Log;

/**
 * Events for the Firebase analytics backend.
 */
public class FBAnalytics {

    private static final String TAG = "FBAnalytics";

    /**
     * Parameter keys for EventBuilder.add; each value is the name the parameter is logged under.
     */
    public static class Param {
        public static final String SETTINGS_ITEM = "settings_item";
        public static final String SELECTED_LOCATION = "selected_location";
        public static final String PLATFORM = "platform";
        public static final String CONTENT_URL = "content_url";
        public static final String SECTION_NAME = "section_name";
        public static final String SOURCE_ARTICLE_URL = "source_article_url";
        public static final String VIDEO_TITLE = "video_title";
        public static final String VIDEO_TYPE = "video_type";
        public static final String VIDEO_GUID = "video_guid";
        public static final String PiP_ACTION = "pip_action";
        public static final String PiP_METHOD = "pip_method";
        public static final String WEATHER_LOCATION_NAME = "weather_location_name";
        public static final String Weather_Location_Update_Method = "weather_location_update_method";
    }

    /**
     * Made only by EventBuilder.build; params is the builder's own Bundle, not a copy, so add
     * calls made on the builder after build also show in this event.
     */
    public static class Event {
        final String name;
        final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    public static class EventBuilder {
        private String name;
        private final Bundle params = new Bundle();

        /**
         * Leaves the name null until setEventName is called; build does not check it, so an
         * unnamed event logs its name as null.
         */
        public EventBuilder() {
        }

        public EventBuilder(String name) {
            this.name = name;
        }

        public EventBuilder setEventName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Bundle.putString replaces an earlier value under the same key, so the last add for a key
         * wins; returning this allows chained calls.
         */
        public EventBuilder add(String key, String value) {
            params.putString(key, value);
            return this;
        }

        public Event build() {
            return new Event(name, params);
        }
    }

    /**
     * Recorded as a user property rather than as an event.
     */
    public static void setPublication(String publication) {
        Log.i(TAG, "user property publication=" + publication);
    }

    /**
     * Prints the event's name followed by its Bundle's text form.
     */
    public static void logEvent(Event event) {
        Log.i(TAG, "event " + event.name + " " + event.params);
    }
}
