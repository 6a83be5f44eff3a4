/*
 * Stand-in for the push service (FCM): topic subscriptions are written to the log.
 */
package com.calvabex.fcm;

import android.content.SharedPreferences;
import android.util.Log;

import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The push topics of the push config with the user's selection.
 */
public class FCMTopicManager {

    private static final String TAG = "FCMTopicManager";
    private static final String PREF_TOPIC = "push_topic_";

    public static class Topic {
        public final String topic;
        public final String displayName;
        public boolean userSelected;

        Topic(String topic, String displayName, boolean userSelected) {
            this.topic = topic;
            this.displayName = displayName;
            this.userSelected = userSelected;
        }

        public Topic(Topic other) {
            this(other.topic, other.displayName, other.userSelected);
        }
    }

    /**
     * The configured topics, each with the user's saved selection, else the topic's default.
     */
    public static List<Topic> getPushTopicList() {
        List<Topic> topics = new ArrayList<>();
        try {
            JSONArray list = new JSONObject(AppConfig.getPushNotificationConfig()).optJSONArray("topics");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                String topic = item.getString("topic");
                topics.add(new Topic(topic, item.getString("displayName"),
                        UserPrefs.getPrefs().getBoolean(PREF_TOPIC + topic, item.optBoolean("default"))));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Bad push config", e);
        }
        return topics;
    }

    /**
     * Stores the selections and brings the push service's subscriptions in line with them.
     */
    public static void saveUserPushTopicPrefs(List<Topic> topics) {
        SharedPreferences.Editor editor = UserPrefs.getPrefs().edit();
        for (Topic topic : topics) {
            editor.putBoolean(PREF_TOPIC + topic.topic, topic.userSelected);
        }
        editor.apply();
        enablePush(WhizFCMInterface.isPushEnabled(MFApp.getContext()));
    }

    /**
     * Subscribes to the selected topics when enabled; otherwise unsubscribes from every topic.
     */
    public static void enablePush(boolean enable) {
        for (Topic topic : getPushTopicList()) {
            Log.i(TAG, (enable && topic.userSelected ? "subscribe " : "unsubscribe ") + topic.topic);
        }
    }
}
