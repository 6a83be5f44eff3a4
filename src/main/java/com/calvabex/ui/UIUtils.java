package com.calvabex.ui;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

import com.calvabex.utils.AppConfig;

import com.google.android.material.snackbar.Snackbar;

/**
 * View helpers shared by the screens.
 */
public class UIUtils {

    /**
     * A snackbar that stays until the user dismisses it.
     */
    public static void showSnackbarWithDismissAction(View view, String message) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Dismiss", v -> snackbar.dismiss()).show();
    }

    /**
     * Fills the view's background with the app colour, when one is configured.
     */
    public static void setAppColor(View view) {
        int color = AppConfig.getAppColorScheme();
        if (color != 0) {
            view.setBackgroundColor(color);
        }
    }

    /**
     * Gives a text view the app colour as its text colour, when one is configured.
     */
    public static void setAppColorStateList(View view) {
        int color = AppConfig.getAppColorScheme();
        if (color != 0 && view instanceof TextView) {
            ((TextView) view).setTextColor(ColorStateList.valueOf(color));
        }
    }
}
