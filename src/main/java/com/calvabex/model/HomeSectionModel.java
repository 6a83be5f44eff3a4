package com.calvabex.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calvabex.database.ContentTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Loads a section's videos into the list that the video strip holds, and tells its observers
 * when they arrive.
 */
public class HomeSectionModel extends Observable {

    private static HomeSectionModel instance;

    /**
     * Fills videos with the section's stored videos now and with its downloaded ones later; the
     * observer hears of the download.
     */
    public static HomeSectionModel load(Context context, SectionHandler.NewsSection section,
                                        ArrayList<ContentTable.ContentItem> videos, Observer observer) {
        destroy();
        HomeSectionModel model = new HomeSectionModel();
        instance = model;
        videos.addAll(ContentTable.getInstance().getAllContentList(section.mSectionId, true));
        model.addObserver(observer);
        Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            NetworkHelper.getSectionContents(context, section, false);
            ArrayList<ContentTable.ContentItem> downloaded = ContentTable.getInstance().getAllContentList(section.mSectionId, true);
            mainThread.post(() -> {
                if (instance == model) {
                    videos.clear();
                    videos.addAll(downloaded);
                    model.setChanged();
                    model.notifyObservers();
                }
            });
        }).start();
        return model;
    }

    /**
     * Stops the model on hand: its observers hear nothing more.
     */
    public static void destroy() {
        if (instance != null) {
            instance.deleteObservers();
            instance = null;
        }
    }
}
