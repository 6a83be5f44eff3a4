/*
 * Lets the user choose which publication the app uses. The list comes from the "publications"
 * intent extra or, when that is absent, from PubListDownloader, whose callbacks fill the
 * RecyclerView; pulling to refresh downloads it again. Each row marks the current publication.
 * Tapping a different one while online saves it, logs a Settings event and finishes with
 * RESULT_OK, and tapping the current one only goes back.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.model.Paper;
import com.calvabex.network.NetworkHelper;
import com.calvabex.network.PubListDownloader;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.LocationHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.Comparator;
import java.util.List;

public class PaperSelectorActivity extends MFFragmentActivity implements SwipeRefreshLayout.OnRefreshListener, PubListDownloader.DownloadListener {

    private RecyclerView mPaperListRecyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPortraitOnlyOnPhone();

        AnalyticsManager.initAnalytics(this);
        // Logs the page view once per creation, before the layout is set.
        AnalyticsManager.logPageView(this, "Select Location", "/nativeapp/select-location", "", "");

        setContentView(R.layout.activity_paper_selector);

        if(getResources().getBoolean(R.bool.useLightPubLogoForPaperSelector)) {
            ImageView imgLogo = findViewById(R.id.pubImage);
            imgLogo.setImageResource(R.drawable.pub_logo_light);
        }

        mPaperListRecyclerView = findViewById(R.id.paperList);
        mPaperListRecyclerView.setHasFixedSize(true);
        mPaperListRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        swipeRefreshLayout = findViewById(R.id.pullToRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Lets the spinner scale in and places it from 0 to 100 pixels below the top.
        swipeRefreshLayout.setProgressViewOffset(true, 0, 100);
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.white,
                android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );

        int progressBackgroundColor = AppConfig.getAppColorScheme();

        // A scheme color of 0 is taken as "not configured", and the title text color resource is
        // used instead.
        if(progressBackgroundColor == 0) {
            progressBackgroundColor = getResources().getColor(R.color.paperListTitleTextColor, getTheme());
        }

        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(progressBackgroundColor);

        if (getResources().getBoolean(R.bool.use_section_front_background_image)) {
            swipeRefreshLayout.setBackgroundResource(R.drawable.section_front_background);
        }

        // Only a missing extra starts a download with the spinner shown; a list that is present,
        // even an empty one, is displayed as given.
        List<Paper> papers = getIntent().getParcelableArrayListExtra("publications");

        if (papers == null) {
            swipeRefreshLayout.setRefreshing(true);
            onRefresh();
        } else {
            loadData(papers);
        }
    }

    /**
     * Each load installs a new adapter that replaces the previous list.
     */
    private void loadData(List<Paper> papers) {
        PubListAdapter mAdapter = new PubListAdapter(papers);
        mPaperListRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onRefresh() {
        try {
            // Download failures arrive through onDownloadError; an exception while starting goes
            // the same way, using toString when it has no message.
            new PubListDownloader(this).download();
        } catch (Exception e) {
            e.printStackTrace();
            onDownloadError(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    @Override
    public void onDownloadComplete(final List<Paper> papers) {

        // runOnUiThread ensures the adapter and spinner change on the main thread, whichever
        // thread delivers the callback.
        runOnUiThread(() -> {

            try {
                loadData(papers);
            } catch (Exception e) {
                UIUtils.showSnackbarWithDismissAction(swipeRefreshLayout, e.getMessage() == null ? e.toString() : e.getMessage());
                e.printStackTrace();
            }

            // The spinner stops even when loading the list failed.
            swipeRefreshLayout.setRefreshing(false);
        });
    }

    @Override
    public void onDownloadError(String error) {
        UIUtils.showSnackbarWithDismissAction(swipeRefreshLayout, error);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Orders papers either by straight-line distance from the device or by name. Without any
     * location every pair compares equal, so a stable sort keeps the incoming order.
     */
    private class SortList implements Comparator<Paper> {
        private final boolean isLocationSort;

        public SortList(boolean isLocationSort) {
            this.isLocationSort = isLocationSort;
        }

        @Override
        public int compare(Paper p1, Paper p2) {

            if (isLocationSort) {
                Location location1 = new Location("location1");
                location1.setLatitude(p1.getLatitude());
                location1.setLongitude(p1.getLongitude());

                Location location2 = new Location("location2");
                location2.setLatitude(p2.getLatitude());
                location2.setLongitude(p2.getLongitude());

                Location currentLocation = LocationHelper.getLocation();

                if (currentLocation == null) {
                    // Falls back to the last known location when no current fix is available.
                    currentLocation = LocationHelper.getLastKnownLocation(PaperSelectorActivity.this);
                }

                if (currentLocation == null) {
                    return 0;
                }

                // distanceTo gives metres; for example, 1200 m against 800 m compares positive, so
                // p2 sorts first.
                Double distance1 = (double) currentLocation.distanceTo(location1);
                Double distance2 = (double) currentLocation.distanceTo(location2);

                return distance1.compareTo(distance2);
            } else {
                // Ignores case, so "albany" sorts before "Boston".
                return p1.getName().compareToIgnoreCase(p2.getName());
            }
        }
    }

    /**
     * Keeps the list reference it is given and reads it for each bind and for the item count.
     */
    public class PubListAdapter extends RecyclerView.Adapter<ViewHolder> {

        private final List<Paper> mPaperList;

        PubListAdapter(List<Paper> papers) {
            mPaperList = papers;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.paper_list_row_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.mPaper = mPaperList.get(position);

            // The current publication's row gets the selected background, a check mark tinted with
            // the row text color at the start, and a wider start padding.
            if(Utils.getCurrentPubId() == holder.mPaper.getId()) {

                holder.itemView.setBackgroundResource(R.drawable.bg_paper_row_selected);

                Drawable checkMark = ContextCompat.getDrawable(holder.tvPaperName.getContext(), R.drawable.ic_check_mark);

                if(checkMark != null) {
                    checkMark.setTint(getColor(R.color.paperListRowTextColor));
                    holder.tvPaperName.setCompoundDrawablesWithIntrinsicBounds(checkMark, null, null, null);
                }

                int padding = getResources().getDimensionPixelSize(R.dimen.paperNamePadding);
                int paddingStart = getResources().getDimensionPixelSize(R.dimen.selectedPaperNameStartPadding);

                holder.tvPaperName.setPadding(paddingStart, padding, padding, padding);
            } else {
                // A recycled row may still show the current paper's look, so the plain row is
                // restored.
                holder.itemView.setBackground(null);
                holder.tvPaperName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                int padding = getResources().getDimensionPixelSize(R.dimen.paperNamePadding);
                holder.tvPaperName.setPadding(padding, padding, padding, padding);
            }

            holder.tvPaperName.setText(mPaperList.get(position).getName());

            try {
                // An empty logo URL hides the image; otherwise Glide loads it with the application
                // context, so the load follows the app's lifetime rather than this screen's.
                String logoUrl = mPaperList.get(position).getLogo();

                if (TextUtils.isEmpty(logoUrl)) {
                    holder.ivPaperLogo.setVisibility(View.GONE);
                } else {
                    holder.ivPaperLogo.setVisibility(View.VISIBLE);
                    Glide.with(MFApp.getContext()).load(logoUrl).into(holder.ivPaperLogo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mPaperList.size();
        }
    }

    /**
     * mPaper is set on each bind and read on click, so a click always acts on the paper the row
     * currently shows.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Paper mPaper;
        TextView tvPaperName;
        ImageView ivPaperLogo;

        public ViewHolder(View itemView) {
            super(itemView);
            tvPaperName = itemView.findViewById(R.id.tvPaperName);
            ivPaperLogo = itemView.findViewById(R.id.ivPaperLogo);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // Choosing the paper that is already current changes nothing and only goes back.
            if(Utils.getCurrentPubId() == mPaper.getId()) {
                onBackPressed();
                return;
            }

            // The choice is saved only while online; offline, the screen stays open and shows a
            // snackbar.
            if (NetworkHelper.isNetworkConnected(PaperSelectorActivity.this, false)) {

                // The id and name are stored before the event is logged, and the event carries the
                // new name as the selected location.
                UserPrefs.setCurrentPubId(mPaper.getId());
                AppConfig.setPaperName(mPaper.getName());

                FBAnalytics.setPublication(mPaper.getName());

                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                        .add(FBAnalytics.Param.SETTINGS_ITEM, "Change Location")
                        .add(FBAnalytics.Param.SELECTED_LOCATION, mPaper.getName())
                        .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                        .build());

                // RESULT_OK tells the caller a different paper was chosen; the back path sets no
                // result.
                setResult(Activity.RESULT_OK);
                finish();

            } else {
                Snackbar.make(swipeRefreshLayout, R.string.no_internet_text, Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
