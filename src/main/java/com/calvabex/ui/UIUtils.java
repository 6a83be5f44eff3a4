package com.calvabex.ui;

import android.view.View;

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
}
