package com.calvabex.model;

import android.text.TextUtils;
import android.util.Log;

import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The alerts of the alerts feed whose URL is "alerts_url" in the settings.
 */
public class AlertTableModel {

    private static AlertTableModel instance;

    private ArrayList<AlertTableItem> alerts;

    /**
     * The model, or null when the settings configure no alerts feed.
     */
    public static synchronized AlertTableModel getInstance() {
        if (TextUtils.isEmpty(AppConfig.getSettings().optString("alerts_url"))) {
            return null;
        }
        if (instance == null) {
            instance = new AlertTableModel();
        }
        return instance;
    }

    /**
     * Drops the alerts on hand, so the next getAlerts downloads them.
     */
    public synchronized void forceRefresh() {
        alerts = null;
    }

    /**
     * The alerts, downloaded when forced or when none are on hand; null when the feed fails.
     * Blocks while it downloads.
     */
    public synchronized ArrayList<AlertTableItem> getAlerts(boolean forceDownload) {
        if (forceDownload || alerts == null) {
            try {
                String json = NetworkHelper.fetch(AppConfig.getSettings().optString("alerts_url"), forceDownload);
                alerts = new ArrayList<>(Arrays.asList(new Gson().fromJson(json, AlertTableItem[].class)));
            } catch (Exception e) {
                Log.w("AlertTableModel", "No alerts: " + e);
                return null;
            }
        }
        return alerts;
    }
}
