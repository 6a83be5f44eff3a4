/*
 * Robolectric tests for the notification settings screen, hosted either directly in an activity or
 * inside a bottom sheet. show() commits the fragment and lays its view out, and the helpers then
 * reach topic rows by adapter position. The tests check the checkboxes against the saved topic
 * list in FCMTopicManager. The notification master switch follows the system notification state
 * each time the host resumes. Topic changes are saved only when going back while online, or when
 * Done is tapped in the bottom sheet. System back with unsaved changes only warns.
 */
package com.calvabex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;
import com.calvabex.pushnotification.WhizFCMInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsFragmentTest {

    /**
     * JUnit makes a new test instance per test, so each test gets a freshly set-up activity. The
     * controller is kept so tests can pause and resume it.
     */
    private final ActivityController<MFFragmentActivity> controller = Robolectric.buildActivity(MFFragmentActivity.class).setup();
    private final MFFragmentActivity activity = controller.get();

    private View show(NotificationSettingsFragment fragment) {
        // commitNow runs the transaction at once, so requireView works on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return layout(fragment.requireView());
    }

    private static View layout(View view) {
        // EXACTLY specs give the RecyclerView a real size. Without it no rows are bound and
        // topicRow would get a null holder.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    private static View topicRow(View root, int position) {
        RecyclerView list = root.findViewById(R.id.notificationMenu);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void toggleTopic(View root, int position) {
        topicRow(root, position).findViewById(R.id.notificationMenuItemCheck).performClick();
    }

    /**
     * Reads the persisted topic list, not the checkbox, so it shows what was actually saved.
     */
    private static boolean savedSelection(int position) {
        return FCMTopicManager.getPushTopicList().get(position).userSelected;
    }

    private void setNotificationsEnabled(boolean enabled) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sets the value the shadow NotificationManager reports for whether the app's
        // notifications are enabled.
        shadowOf(manager).setNotificationsEnabled(enabled);
    }

    @Test
    public void listsConfiguredTopicsWhilePushIsOnAndTheCheckboxTogglesPush() {
        List<FCMTopicManager.Topic> topics = FCMTopicManager.getPushTopicList();
        // Topic 0 is unselected and saved before the fragment is shown, so the first row must
        // start unchecked while the second stays checked.
        topics.get(0).userSelected = false;
        FCMTopicManager.saveUserPushTopicPrefs(topics);

        View root = show(new NotificationSettingsFragment());
        assertEquals(3, ((RecyclerView) root.findViewById(R.id.notificationMenu)).getAdapter().getItemCount());
        assertEquals("Breaking News", ((TextView) topicRow(root, 0).findViewById(R.id.notificationMenuItemCheckText)).getText().toString());
        assertFalse(((CheckBox) topicRow(root, 0).findViewById(R.id.notificationMenuItemCheck)).isChecked());
        assertTrue(((CheckBox) topicRow(root, 1).findViewById(R.id.notificationMenuItemCheck)).isChecked());
        assertEquals(View.VISIBLE, root.findViewById(R.id.topicSettingsLayout).getVisibility());

        // The checkbox opens the system settings; coming back with notifications off turns push off.
        setNotificationsEnabled(false);
        // Tapping the master checkbox starts the system notification settings for a result with
        // request code 1027. It does not toggle push directly.
        root.findViewById(R.id.chkReceiveNotifications).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, request.intent.getAction());
        assertEquals(1027, request.requestCode);
        // A pause and resume stands in for coming back from system settings. The fragment re-reads
        // the notification state then, unchecks the box, hides the topic list and turns push off.
        controller.pause().resume();
        assertFalse(((CheckBox) root.findViewById(R.id.chkReceiveNotifications)).isChecked());
        assertEquals(View.GONE, root.findViewById(R.id.topicSettingsLayout).getVisibility());
        assertFalse(WhizFCMInterface.isPushEnabled(activity));

        // Turning system notifications back on and resuming again restores the checkbox, the topic
        // list and push.
        setNotificationsEnabled(true);
        controller.pause().resume();
        assertTrue(((CheckBox) root.findViewById(R.id.chkReceiveNotifications)).isChecked());
        assertEquals(View.VISIBLE, root.findViewById(R.id.topicSettingsLayout).getVisibility());
        assertTrue(WhizFCMInterface.isPushEnabled(activity));
    }

    @Test
    public void backSavesChangedTopicsOnlyOnlineAndSystemBackWarnsAboutUnsavedOnes() {
        NotificationSettingsFragment fragment = new NotificationSettingsFragment();
        View root = show(fragment);
        // Topic 2 is saved unselected at this point, as the later savedSelection(2) check
        // confirms, so this toggle is an unsaved change.
        toggleTopic(root, 2);

        // System back with an unsaved change shows a toast and keeps the fragment attached.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Please save your topic preferences!", ShadowToast.getTextOfLatestToast());
        assertTrue(fragment.isAdded());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so the online state can be restored after the offline
        // step.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The screen's own back button while offline only shows the offline toast. The selection
        // is not saved and the fragment stays.
        root.findViewById(R.id.back).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You seem to be offline"));
        assertFalse(savedSelection(2));
        assertTrue(fragment.isAdded());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Once online again, the same button saves topic 2 and removes the fragment.
        root.findViewById(R.id.back).performClick();
        assertTrue(savedSelection(2));
        assertFalse(fragment.isAdded());
    }

    @Test
    public void doneInTheBottomSheetSavesAndCloses() {
        NotificationBottomSheetDialog sheet = new NotificationBottomSheetDialog();
        sheet.show(activity.getSupportFragmentManager(), "sheet");
        // Showing a dialog fragment commits a transaction asynchronously, so the looper is drained
        // before its child fragment is looked up by tag.
        ShadowLooper.idleMainLooper();
        NotificationSettingsFragment fragment = (NotificationSettingsFragment) sheet.getChildFragmentManager()
                .findFragmentByTag(NotificationSettingsFragment.TAG);
        View root = layout(fragment.requireView());
        // Inside the sheet, the back button and the notification master section are hidden.
        assertEquals(View.GONE, root.findViewById(R.id.back).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.notificationSettingsViewGroup).getVisibility());

        toggleTopic(root, 0);
        // Done saves the toggled topic 0 and dismisses the sheet, whose dismissal is posted, hence
        // the second idle. The host activity stays open.
        root.findViewById(R.id.doneBtmDialog).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(savedSelection(0));
        assertFalse(sheet.isAdded());
        assertFalse(activity.isFinishing());
    }
}
