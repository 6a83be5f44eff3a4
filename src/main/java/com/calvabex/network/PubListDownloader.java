/*
 * download starts a new thread that fetches the publications URL and parses the JSON into Papers
 * with Gson. It then posts either the list or an error message through a main-thread Handler, so
 * the listener runs on the main thread. Each call starts its own thread.
 */
package com.calvabex.network;

import android.os.Handler;
import android.os.Looper;

import com.calvabex.model.Paper;
import com.calvabex.utils.AppConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;

/**
 * Downloads the publications list off the main thread and reports to its listener on the main
 * thread.
 */
public class PubListDownloader {

    public interface DownloadListener {
        void onDownloadComplete(List<Paper> papers);

        void onDownloadError(String error);
    }

    private final DownloadListener listener;

    public PubListDownloader(DownloadListener listener) {
        this.listener = listener;
    }

    public void download() {
        Handler mainThread = new Handler(Looper.getMainLooper());

        new Thread(() -> {
            try {
                List<Paper> papers = new Gson().fromJson(NetworkHelper.fetch(AppConfig.getPublicationsUrl(), false),
                        new TypeToken<List<Paper>>() {}.getType());
                // Gson returns null for an empty body, so this sends that case to onDownloadError
                // instead of handing the listener null.
                if (papers == null) {
                    throw new IOException("The publications list is empty");
                }
                mainThread.post(() -> listener.onDownloadComplete(papers));
            } catch (Exception e) {
                String message = "Could not load the publications: " + e.getMessage();
                mainThread.post(() -> listener.onDownloadError(message));
            }
        }).start();
    }
}
