/*
 * Robolectric tests for the publication picker screen, run against the local test server. Each
 * test opens the activity through open(), which waits for loading to end and lays out the list so
 * rows exist. The test then reads row names and check marks, clicks rows, and checks the stored
 * current publication, the activity result and any snackbar text. The current publication id and
 * the settings read through AppConfig are global, so a test that changes a setting restores it in
 * a finally block.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvabex.TestServer;
import com.calvabex.mflib_common.R;
import com.calvabex.model.Paper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaperSelectorActivityTest {

    @Before
    public void startServer() throws Exception {
        // Runs before every test so the publications request made when the activity opens has a
        // server to answer it.
        TestServer.ensureStarted();
    }

    /**
     * Builds the activity through create, start and resume, then waits for the pull-to-refresh
     * spinner to stop, which happens after the download succeeds or fails.
     */
    private static PaperSelectorActivity open(Intent intent) throws InterruptedException {
        PaperSelectorActivity activity = Robolectric.buildActivity(PaperSelectorActivity.class, intent).setup().get();
        SwipeRefreshLayout spinner = activity.findViewById(R.id.pullToRefresh);
        TestServer.waitUntil(() -> !spinner.isRefreshing());
        RecyclerView list = activity.findViewById(R.id.paperList);
        // RecyclerView binds no view holders until it is measured and laid out. The fixed
        // 1080x1920 bounds let row() find holders for the first visible positions.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return activity;
    }

    private static TextView row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.paperList);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // asking for a row off screen throws a NullPointerException here.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvPaperName);
    }

    private static String snackbarText(Activity activity) {
        // The snackbar is shown through a posted message, so the main looper is drained before its
        // text view is looked up.
        shadowOf(activity.getMainLooper()).idle();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Null means no snackbar is on screen.
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void listsDownloadedPublicationsAndMarksTheCurrentOne() throws Exception {
        PaperSelectorActivity activity = open(new Intent());

        RecyclerView list = activity.findViewById(R.id.paperList);
        // The server's list holds three publications. Only the first two names are checked.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Harbor Daily", row(activity, 0).getText().toString());
        assertEquals("Valley Courier", row(activity, 1).getText().toString());
        assertEquals(1, Utils.getCurrentPubId());
        // Index 0 of getCompoundDrawables is the start-side drawable, which is the check mark on
        // the current publication (id 1) and is absent on the others.
        assertNotNull(row(activity, 0).getCompoundDrawables()[0]);
        assertNull(row(activity, 1).getCompoundDrawables()[0]);
    }

    @Test
    public void choosingAnotherPublicationStoresItOnlyOnline() throws Exception {
        PaperSelectorActivity activity = open(new Intent());
        ((View) row(activity, 1).getParent()).performClick();
        // Tapping the second row (id 2) while online stores both the id and the name, returns
        // RESULT_OK and finishes.
        assertEquals(2, Utils.getCurrentPubId());
        assertEquals("Valley Courier", AppConfig.getPaperName());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        activity = open(new Intent());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the screen treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((View) row(activity, 2).getParent()).performClick();
        // The offline tap on row 2 changes nothing: the id and name from the online tap are still
        // 2 and "Valley Courier", and the activity stays open with the no-internet snackbar.
        assertEquals(2, Utils.getCurrentPubId());
        assertEquals("Valley Courier", AppConfig.getPaperName());
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.no_internet_text), snackbarText(activity));
    }

    @Test
    public void aFailedDownloadShowsItsErrorAndStopsTheSpinner() throws Exception {
        String url = AppConfig.getPublicationsUrl();
        // Pointing the URL at a file the server does not have makes the download fail with HTTP
        // 404. The finally block puts the URL back because the settings object is shared with
        // later tests.
        AppConfig.getSettings().put("publications_url", url.replace("publications.json", "missing.json"));
        try {
            PaperSelectorActivity activity = open(new Intent());
            assertTrue(snackbarText(activity).contains("HTTP 404"));
            assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.pullToRefresh)).isRefreshing());
        } finally {
            AppConfig.getSettings().put("publications_url", url);
        }
    }

    @Test
    public void aRowRecycledFromTheCurrentPublicationLosesItsMark() throws Exception {
        ArrayList<Paper> papers = new ArrayList<>();
        // One hundred rows are far more than a 1920 px tall list shows, so scrolling makes rows
        // get recycled.
        for (int id = 1; id <= 100; id++) {
            papers.add(new Paper(id, "Paper " + id, "", 0, 0));
        }
        // The list comes in the "publications" extra instead of from the server.
        PaperSelectorActivity activity = open(new Intent().putParcelableArrayListExtra("publications", papers));
        assertNotNull(row(activity, 0).getCompoundDrawables()[0]);

        RecyclerView list = activity.findViewById(R.id.paperList);
        // After scrolling 3000 px, row 0 (id 1, the current one) is off screen. A view reused from
        // it must have its check mark cleared, so no visible row may carry one.
        list.scrollBy(0, 3000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tvPaperName);
            assertNull(name.getText() + " has no check mark", name.getCompoundDrawables()[0]);
        }
    }

    @Test
    public void aGivenListIsShownAndTappingTheCurrentOneJustGoesBack() throws Exception {
        ArrayList<Paper> papers = new ArrayList<>(List.of(new Paper(1, "Harbor Daily", "", 0, 0)));
        PaperSelectorActivity activity = open(new Intent().putParcelableArrayListExtra("publications", papers));

        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.paperList)).getAdapter().getItemCount());
        ((View) row(activity, 0).getParent()).performClick();
        assertTrue(activity.isFinishing());
        // Picking the publication that is already current finishes with RESULT_CANCELED, not
        // RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
