/*
 * Shows a screen where the user turns push notifications on or off and picks which push topics to
 * receive. Each onResume calls initView, which rebuilds the views and fills both tagLists and
 * lastSavedTagLists from FCMTopicManager.getPushTopicList(). The first list is edited live by the
 * row checkboxes, and the second serves as the saved snapshot for comparison. Back presses go
 * through an OnBackPressedCallback registered in onAttach, which keeps the fragment open while
 * selections differ from the snapshot. On Android 13 and above, the main checkbox mirrors the
 * system notification setting instead of the app's own flag.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettingsFragment extends MFFragment {
    public static final String TAG = "NOTIFICATION_SETTINGS_FRAGMENT";
    /**
     * Row checkboxes write their userSelected flags into these topics, and the adapter reads them
     * by position; a null list gives zero rows.
     */
    private List<FCMTopicManager.Topic> tagLists = null;
    /**
     * isTopicSelectionChanged compares this snapshot index by index against tagLists, and
     * markTopicsSaved replaces it with per-topic copies after a save.
     */
    private List<FCMTopicManager.Topic> lastSavedTagLists = null;

    private CheckBox chkNotifications;
    /**
     * The view is inflated once and then reused, so the same views and their listeners survive
     * later onCreateView calls.
     */
    private View rootView = null;

    /**
     * onRequestPermissionsResult updates the checkbox and push flags only for results that carry
     * this request code.
     */
    private final int REQUEST_CODE_NOTIFICATION = 101;
    private OnBackPressedCallback onBackPressedCallback;

    public NotificationSettingsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The context is cast to FragmentActivity, and the callback is tied to this fragment's
        // lifecycle, so it only intercepts back presses while the fragment is at least started.
        FragmentActivity activity = (FragmentActivity) context;

        // The null check stops a second callback from being added; onDetach removes the callback
        // and clears the field so the next attach registers a new one.
        if (onBackPressedCallback == null) {
            onBackPressedCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // When there are no unsaved topic changes, the fragment removes itself at
                    // once, and state loss is allowed so the removal also works after state has
                    // been saved.
                    if (!onBackPressed()) {
                        getParentFragmentManager().beginTransaction().remove(NotificationSettingsFragment.this).commitNowAllowingStateLoss();
                    }
                }
            };
            activity.getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (onBackPressedCallback != null) {
            onBackPressedCallback.remove();
            onBackPressedCallback = null;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        if (rootView == null)
            rootView = inflater.inflate(R.layout.notification_settings, viewGroup, false);
        return rootView;
    }


    /**
     * Runs on every onResume, so the listeners, the adapter and both topic lists are set up again
     * each time the fragment comes back to the foreground.
     */
    private void initView() {
        int primaryTextColor = AppConfig.getAppColorScheme();
        boolean pushEnabled;
        View txtViewSystemNotifSettings = rootView.findViewById(R.id.openSystemSettings);
        // On Android 13+ the system-settings link is hidden, because tapping the main checkbox
        // opens system settings there instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            txtViewSystemNotifSettings.setVisibility(View.GONE);
        } else {
            txtViewSystemNotifSettings.setVisibility(View.VISIBLE);
        }
        UIUtils.setAppColorStateList(txtViewSystemNotifSettings);

        txtViewSystemNotifSettings.setOnClickListener(v -> Utils.openSystemNotificationSettings(getActivity()));

        // Inside a NotificationBottomSheetDialog, the back button and the top group are hidden,
        // the topic section is pinned to the parent's top through a ConstraintSet, and a Done
        // button handles saving.
        if (getParentFragment() instanceof NotificationBottomSheetDialog) {
            rootView.findViewById(R.id.back).setVisibility(View.GONE);
            rootView.findViewById(R.id.notificationSettingsViewGroup).setVisibility(View.GONE);

            ConstraintSet set = new ConstraintSet();
            ConstraintLayout layout = rootView.findViewById(R.id.constraintLayout);
            set.clone(layout);
            set.connect(R.id.topicSettingsLayout, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            set.applyTo(layout);

            rootView.findViewById(R.id.doneBtmDialog).setVisibility(View.VISIBLE);
            UIUtils.setAppColor(rootView.findViewById(R.id.doneBtmDialog));

            // Saving only happens when the device is online. The snapshot is refreshed before
            // navigating, so the back callback sees no changes and lets the fragment go instead of
            // showing the reminder toast.
            rootView.findViewById(R.id.doneBtmDialog).setOnClickListener(v -> {
                if (NetworkHelper.isNetworkConnected(getActivity(), false)) {
                    FCMTopicManager.saveUserPushTopicPrefs(tagLists);
                    markTopicsSaved();

                    ((NotificationBottomSheetDialog) getParentFragment()).dismiss();
                    getActivity().onBackPressed();
                } else {
                    ((MFFragmentActivity) getActivity()).showToast("You seem to be offline. Please connect to internet to save your topic preferences!");
                }
            });
        }

        // Uses the same save flow as Done. markTopicsSaved has to run before onBackPressed, or the
        // callback would still see differences and block leaving.
        rootView.findViewById(R.id.back).setOnClickListener(v -> {
            if (NetworkHelper.isNetworkConnected(getActivity(), false)) {
                FCMTopicManager.saveUserPushTopicPrefs(tagLists);
                markTopicsSaved();

                getActivity().onBackPressed();
            } else {
                ((MFFragmentActivity) getActivity()).showToast("You seem to be offline. Please connect to internet to save your topic preferences!");
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pushEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        } else {
            pushEnabled = WhizFCMInterface.isPushEnabled(getContext());
            // Both calls' return values are discarded; only pushEnabled from the line above feeds
            // the UI.
            WhizFCMInterface.isSoundEnabled(getContext());
            WhizFCMInterface.isVibrationEnabled(getContext());
        }

        tagLists = FCMTopicManager.getPushTopicList();
        lastSavedTagLists = FCMTopicManager.getPushTopicList();

        // A null or empty topic list hides the topic section, and enablePushSettingsUI skips empty
        // lists, so later toggles never show it again.
        if (tagLists == null || tagLists.size() == 0) {
            rootView.findViewById(R.id.topicSettingsLayout).setVisibility(View.GONE);
        }

        chkNotifications = rootView.findViewById(R.id.chkReceiveNotifications);
        chkNotifications.setButtonTintList(ColorStateList.valueOf(primaryTextColor));
        chkNotifications.setChecked(pushEnabled);
        enablePushSettingsUI(pushEnabled);

        // Reads the system setting again and writes it into FCMTopicManager and WhizFCMInterface,
        // so the app's push flags match the system before the user interacts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pushEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
            chkNotifications.setChecked(pushEnabled);

            FCMTopicManager.enablePush(chkNotifications.isChecked());
            WhizFCMInterface.setPushEnabled(getContext(), chkNotifications.isChecked());
            enablePushSettingsUI(chkNotifications.isChecked());
        }

        // On Android 13+, the system state is read before system settings open, so the flags
        // applied here reflect the state before any change the user makes there; onResume reads it
        // again on return. Below 13, the checkbox's own state is stored directly.
        chkNotifications.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                boolean areNotificationsEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
                Utils.openSystemNotificationSettings(getActivity());
                if (areNotificationsEnabled) {
                    FCMTopicManager.enablePush(true);
                    WhizFCMInterface.setPushEnabled(getContext(), true);
                    enablePushSettingsUI(true);
                } else {
                    FCMTopicManager.enablePush(false);
                    WhizFCMInterface.setPushEnabled(getContext(), false);
                    enablePushSettingsUI(false);
                }
            } else {
                FCMTopicManager.enablePush(chkNotifications.isChecked());
                WhizFCMInterface.setPushEnabled(getContext(), chkNotifications.isChecked());
                enablePushSettingsUI(chkNotifications.isChecked());
            }
        });

        RecyclerView recyclerView = rootView.findViewById(R.id.notificationMenu);
        // hasFixedSize() only returns the current setting, and the result is discarded here.
        recyclerView.hasFixedSize();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        TopicAdapter topicAdapter = new TopicAdapter();
        recyclerView.setAdapter(topicAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        initView();

        // Repeats the Android 13+ sync from the end of initView, after initView has set up
        // chkNotifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean areNotificationsEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
            chkNotifications.setChecked(areNotificationsEnabled);
            FCMTopicManager.enablePush(chkNotifications.isChecked());
            WhizFCMInterface.setPushEnabled(getContext(), chkNotifications.isChecked());
            enablePushSettingsUI(chkNotifications.isChecked());
        }
    }


    /**
     * Returning true means the back press is consumed, so the fragment stays and the user is asked
     * to save.
     */
    private boolean onBackPressed() {
        if (isTopicSelectionChanged()) {
            ((MFFragmentActivity) getActivity()).showToast("Please save your topic preferences!");
            return true;
        }
        return false;
    }


    /**
     * Each topic is copied through its copy constructor, so later checkbox edits to tagLists do
     * not change the snapshot; a null tagLists leaves the snapshot empty.
     */
    private void markTopicsSaved() {
        lastSavedTagLists = new ArrayList<>();
        if (tagLists != null) {
            for (FCMTopicManager.Topic topic : tagLists) {
                lastSavedTagLists.add(new FCMTopicManager.Topic(topic));
            }
        }
    }

    /**
     * Indexes into lastSavedTagLists with tagLists' positions, so both lists are assumed to be in
     * the same order and the snapshot at least as long. Example: with three topics where only
     * index 1 went from false to true, the loop returns true at i = 1. A null tagLists reports no
     * change.
     */
    private boolean isTopicSelectionChanged() {
        if (tagLists != null) {
            int totalTags = tagLists.size();
            for (int i = 0; i < totalTags; i++) {
                if (tagLists.get(i).userSelected != lastSavedTagLists.get(i).userSelected) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With a null or empty list nothing happens, and the section keeps whatever visibility
     * initView gave it.
     */
    private void enablePushSettingsUI(boolean enable) {
        if (tagLists != null && tagLists.size() > 0)
            rootView.findViewById(R.id.topicSettingsLayout).setVisibility(enable ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_NOTIFICATION) {
            // Only the first grant result is checked; an empty array counts as a denial and turns
            // push off everywhere.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                chkNotifications.setChecked(true);

                FCMTopicManager.enablePush(true);

                WhizFCMInterface.setPushEnabled(getContext(), true);
                enablePushSettingsUI(true);
            } else {
                chkNotifications.setChecked(false);

                FCMTopicManager.enablePush(false);
                WhizFCMInterface.setPushEnabled(getContext(), false);
                enablePushSettingsUI(false);
            }
        }
    }


    private class TopicAdapter extends RecyclerView.Adapter<ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_settings_tag, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Binding reads straight from the shared tagLists, so rows show unsaved edits, not the
            // snapshot.
            FCMTopicManager.Topic topic = tagLists.get(position);
            holder.txtTagName.setText(topic.displayName);
            holder.chkSelected.setChecked(topic.userSelected);
        }

        @Override
        public int getItemCount() {
            return (tagLists == null) ? 0 : tagLists.size();
        }
    }


    /**
     * The check listener is attached once per holder and finds its topic through the current
     * binding position, not a stored index.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
        TextView txtTagName;
        CheckBox chkSelected;

        public ViewHolder(View itemView) {
            super(itemView);
            txtTagName = itemView.findViewById(R.id.notificationMenuItemCheckText);
            chkSelected = itemView.findViewById(R.id.notificationMenuItemCheck);
            chkSelected.setOnCheckedChangeListener(this);
            chkSelected.setButtonTintList(ColorStateList.valueOf(AppConfig.getAppColorScheme()));

        }


        /**
         * Writes the new state directly into the shared tagLists entry, which is the list that
         * saving sends and that isTopicSelectionChanged compares. The NO_POSITION guard ignores
         * events while the holder is not bound to an adapter position.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int pos = getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                FCMTopicManager.Topic topic = tagLists.get(pos);
                topic.userSelected = isChecked;

                Utils.log(topic.displayName + ": " + topic.userSelected);
            }
        }
    }
}
