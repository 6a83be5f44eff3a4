package com.calvabex.ui;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Process;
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
     * A snackbar that goes by itself after a while.
     */
    public static void showSnackbarWithAutoDismiss(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Whether the user lets the app use picture-in-picture; never before API 26, which brought it.
     */
    public static boolean checkPiPPermission(Activity activity) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appOps.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), activity.getPackageName())
                == AppOpsManager.MODE_ALLOWED;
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
