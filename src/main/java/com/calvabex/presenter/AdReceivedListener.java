package com.calvabex.presenter;

import android.view.View;

/**
 * A banner ad that arrived, ready to be shown.
 */
public interface AdReceivedListener {
    void onBannerAdReceived(View ad);
}
