package com.calvabex.activity;

import android.content.pm.ActivityInfo;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.calvabex.utils.MFApp;

/**
 * Base of the library's screens.
 */
public class MFFragmentActivity extends FragmentActivity {

    /**
     * Phones show the screen in portrait only; tablets keep every orientation.
     */
    protected void setPortraitOnlyOnPhone() {
        if (MFApp.isPhone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
