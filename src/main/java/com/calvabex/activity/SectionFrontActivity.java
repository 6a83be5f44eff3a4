package com.calvabex.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvabex.database.ContentTable;
import com.calvabex.fragments.VideoPlayerStripFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.model.HomeSectionModel;
import com.calvabex.model.LiveTVSection;
import com.calvabex.presenter.CloseButtonClickListener;
import com.calvabex.presenter.FullPageStateChangeListener;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;

/**
 * A section's front with its video strip: the videos of the section given by the "sectionId"
 * extra (else "video_section_id" of the settings) play in VideoPlayerStripFragment, which can
 * take this screen over for full screen and picture-in-picture.
 */
public class SectionFrontActivity extends MFFragmentActivity implements FullPageStateChangeListener, CloseButtonClickListener {

    private VideoPlayerStripFragment strip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section_front);

        SectionHandler.NewsSection section = SectionHandler.getSection(
                getIntent().getIntExtra("sectionId", AppConfig.getSettings().optInt("video_section_id")));
        ((TextView) findViewById(R.id.sectionTitle)).setText(section.mLabel);

        ArrayList<ContentTable.ContentItem> videos = new ArrayList<>();
        strip = new VideoPlayerStripFragment(videos, section, this);
        HomeSectionModel.load(this, section, videos, strip);
        getSupportFragmentManager().beginTransaction().replace(R.id.videoStripContainer, strip).commitNow();
    }

    /**
     * The home button puts the playing video into picture-in-picture.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        LiveTVSection.getInstance().setHomeButtonPressed(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            strip.minimizeVideoPlayer();
        }
    }

    /**
     * The home button's flag holds for the one return after it: the strip's resume has skipped
     * auto-play by then, and later returns resume the video again.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        LiveTVSection.getInstance().setHomeButtonPressed(false);
    }

    /**
     * This screen is the section front itself; no other section front covers the strip.
     */
    public boolean isSectionFrontLoaded() {
        return false;
    }

    public boolean isSectionFrontFragmentVisible() {
        return false;
    }

    public void hideHeader(boolean animate) {
        findViewById(R.id.appHeader).setVisibility(View.GONE);
    }

    public void showHeader() {
        findViewById(R.id.appHeader).setVisibility(View.VISIBLE);
    }

    /**
     * Shows or hides the strip after the given delay in milliseconds.
     */
    public void setMiniPlayerVisibility(int visibility, int delayMillis) {
        findViewById(R.id.videoStripContainer).postDelayed(() -> findViewById(R.id.videoStripContainer).setVisibility(visibility), delayMillis);
    }
}
