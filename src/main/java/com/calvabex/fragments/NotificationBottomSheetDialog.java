/*
 * Inflates the bottom sheet's layout, then places a new NotificationSettingsFragment into its
 * content container under that fragment's tag.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvabex.mflib_common.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * A bottom sheet holding NotificationSettingsFragment, whose Done button saves and closes it.
 */
public class NotificationBottomSheetDialog extends BottomSheetDialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // dialog itself.
        return inflater.inflate(R.layout.notification_bottom_sheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only on a fresh start: after recreation the child fragment manager restores the settings
        // fragment on its own, and replacing it again would discard the restored one and its
        // state.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.notificationSheetContent, new NotificationSettingsFragment(), NotificationSettingsFragment.TAG)
                    .commit();
        }
    }
}
