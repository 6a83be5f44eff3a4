/*
 * Stand-in for the ad service: a banner request is answered with a plain placeholder banner, a
 * grey box with the word "Ad"; full-page ads are not shown.
 */
package com.calvabex.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvabex.presenter.AdReceivedListener;
import com.calvabex.utils.SectionHandler;

/**
 * Ads of the screens.
 */
public class AdUtils {

    /**
     * Shows a full-page ad when the section's ad rules call for one; the stand-in shows none.
     */
    public static void showFullPageAdIfRequired(Activity activity, SectionHandler.NewsSection section) {
    }

    /**
     * Requests a banner for the section (null for none) and hands it to the listener on the main
     * thread; with refresh set it replaces the banner shown (the stand-in always makes a new one).
     */
    public static void initBannerAdWaterFall(Activity activity, SectionHandler.NewsSection section,
                                             AdReceivedListener listener, boolean refresh) {
        new Handler(Looper.getMainLooper()).post(() -> {
            TextView banner = new TextView(activity);
            banner.setText("Ad");
            banner.setGravity(Gravity.CENTER);
            banner.setTextColor(Color.WHITE);
            banner.setBackgroundColor(Color.GRAY);
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, activity.getResources().getDisplayMetrics());
            banner.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
            listener.onBannerAdReceived(banner);
        });
    }
}
