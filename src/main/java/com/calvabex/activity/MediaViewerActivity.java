/*
 * Shows a story's media entries in a swipeable pager, or, when the entry at the requested start
 * index is video or audio, logs a play event, opens the video player for that entry and closes.
 * Callers put the list in a static field through setMediaList before launching; intent extras
 * supply the story URL, title, section and start index. After onCreate builds the views and pager,
 * each page change runs updatePhotoText, which refreshes the play button, counter, caption and
 * analytics from the entry at the pager's current position. A static GestureDetector receives
 * touches from both the pager and the activity, and a single tap toggles the header and footer.
 */
package com.calvabex.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.imagepager.MediaPhotos;
import com.calvabex.imagepager.PhotoDetailFragment;
import com.calvabex.imagepager.PhotosWorker;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.ViewPagerForImageZoom;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Serves as its own gesture listener for single taps, click listener for the play and navigation
 * buttons, and page listener for refreshing the text.
 */
public class MediaViewerActivity extends MFFragmentActivity implements GestureDetector.OnGestureListener,
        View.OnClickListener, ViewPager.OnPageChangeListener {
    private ImageView mPlayButton = null;
    private ImageView mHasMorePhotos = null;
    private ImageView mHasVideo = null;
    private TextView mImageDesc = null;
    private TextView mImageIndex = null;
    private View footerLayout = null;
    private View mHeader = null;

    /**
     * Shared by every instance and read by index on every lookup, so it must be set before the
     * activity starts; pager position i is read as entry i here.
     */
    private static ArrayList<Media> mediaList;
    public static GestureDetector mGestureScanner;

    private ViewPagerForImageZoom mPager;
    private PhotosWorker mImageWorker;

    private String storyUrl;
    private String storyTitle;
    private SectionHandler.NewsSection mSection;

    public static void setMediaList(ArrayList<Media> mediaList) {
        MediaViewerActivity.mediaList = mediaList;
    }

    public static ArrayList<Media> getMediaList() {
        return mediaList;
    }

    /**
     * Plain holder for one media entry: a type of "video" or "audio", in any letter case, gets the
     * player, and any other type is treated as a photo.
     */
    public static class Media {
        public String url;
        public String type;
        public String thumbnail;
        public String share_url;
        public String caption;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsManager.initAnalytics(this);

        storyUrl = getIntent().getStringExtra("storyUrl");
        storyTitle = getIntent().getStringExtra("storyTitle");
        // The title is stripped of HTML because it is shown in the title view and used as the
        // fallback caption.
        storyTitle = Utils.stripHTMLTags(storyTitle);

        mSection = (SectionHandler.NewsSection) getIntent().getSerializableExtra("section");
        // Falls back to the first entry when the extra is absent.
        int index = getIntent().getIntExtra("mediaIndex", 0);

        // Finishing before setContentView means no viewer layout is built when the player takes
        // over.
        if (launchPlayerIfSingleMedia(index)) {
            finish();
            return;
        }

        setPortraitOnlyOnPhone();

        setContentView(R.layout.media_viewer);

        setupUI();
        setupPhotoViewer(index);
    }

    /**
     * Returns true only after starting the player; with a non-empty list, index must be in range,
     * because nothing here catches the get.
     */
    private boolean launchPlayerIfSingleMedia(int index) {

        if (mediaList != null && mediaList.size() > 0) {

            Media media = mediaList.get(index);

            if (media.type.equalsIgnoreCase("video") || media.type.equalsIgnoreCase("audio")) {

                // The fallback title is written into the shared Media object, so it stays in the
                // static list after this screen closes.
                if (TextUtils.isEmpty(media.caption)) {
                    media.caption = storyTitle;
                }

                FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder();
                // A "video" entry logs VideoPlayed; the only other type that reaches here,
                // "audio", logs AudioPlayed.
                builder.setEventName(media.type.equalsIgnoreCase("video") ? "VideoPlayed" : "AudioPlayed");
                builder.add(FBAnalytics.Param.CONTENT_URL, media.url)
                        .add(FBAnalytics.Param.SECTION_NAME, mSection.mLabel)
                        .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, storyUrl)
                        .add(FBAnalytics.Param.VIDEO_TITLE, media.caption)
                        .add("method", "Article")
                        .add(FBAnalytics.Param.VIDEO_TYPE, "vod")
                        .add(FBAnalytics.Param.VIDEO_GUID, "")
                        .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                        .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform));
                FBAnalytics.logEvent(builder.build());

                VideoPlayerActivity.startActivity(this, storyUrl, media, mSection);

                return true;
            }
        }

        return false;
    }

    private void setupUI() {
        mHeader = findViewById(R.id.header);
        mImageDesc = findViewById(R.id.imageDesc);
        mImageIndex = findViewById(R.id.imageIndex);
        mPlayButton = findViewById(R.id.play);
        mHasMorePhotos = findViewById(R.id.photos);
        mHasVideo = findViewById(R.id.video);
        footerLayout = findViewById(R.id.footer);

        mPlayButton.setOnClickListener(this);
    }

    private void setupPhotoViewer(int index) {
        // The detector is static and is replaced each time the viewer is set up and released in
        // onDestroy; onTouchEvent and the pager's touch listener both read it.
        mGestureScanner = new GestureDetector(getApplicationContext(), this);

        mImageDesc.setMovementMethod(ScrollingMovementMethod.getInstance());

        setPhotoPager(index);
    }

    private void setPhotoPager(int index) {

        // Any failure while building the pager is printed and swallowed, which leaves the activity
        // open with whatever was set up so far.
        try {
            mImageWorker = new PhotosWorker(this);
            mImageWorker.setAdapter(MediaPhotos.imageWorkerUrlsAdapter);

            // The page count comes from the worker adapter's size, not from mediaList, so the two
            // are expected to hold the same number of entries.
            final ImagePagerAdapter adapter = new ImagePagerAdapter(getSupportFragmentManager(), mImageWorker.getAdapter().getSize());

            mPager = findViewById(R.id.imagepager);
            // Every touch is fed to the shared detector so taps can toggle the chrome;
            // performClick on ACTION_UP keeps standard click handling.
            mPager.setOnTouchListener((v, event) -> {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }

                // The gesture callbacks here all return false, so the detector mostly reports
                // events as unhandled and the pager still swipes.
                return mGestureScanner.onTouchEvent(event);
            });

            mPager.setAdapter(adapter);
            mPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
            mPager.addOnPageChangeListener(this);

            // Moving off page 0, setCurrentItem fires onPageSelected, which updates the text; for
            // page 0 it fires nothing, so the text is updated here.
            mPager.setCurrentItem(index);
            if (mPager.getCurrentItem() == 0) {
                updatePhotoText();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Keeps only the current page's fragment resumed; the page count is fixed when the adapter is
     * built.
     */
    private static class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            return PhotoDetailFragment.newInstance(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((PhotoDetailFragment) object).cancelWork();
            super.destroyItem(container, position, object);
        }
    }

    /**
     * Holds the worker built in setPhotoPager; it is null before that step or if setup failed
     * before assignment.
     */
    public PhotosWorker getImageWorker() {
        return mImageWorker;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        updatePhotoText();
    }

    /**
     * Called from onPageSelected and from setPhotoPager for page 0. The whole body is in one try,
     * so a failure partway through skips the remaining view updates.
     */
    public void updatePhotoText() {
        try {
            // The ad check runs on every page change, before the text is updated.
            AdUtils.showFullPageAdIfRequired(this, mSection);

            Media media = mediaList.get(mPager.getCurrentItem());

            // Video and audio entries show the play button; only photo entries log the page view
            // and the PhotoMediaViewed event.
            if (media.type.equalsIgnoreCase("video") || media.type.equalsIgnoreCase("audio")) {
                mPlayButton.setVisibility(View.VISIBLE);
            } else {
                mPlayButton.setVisibility(View.INVISIBLE);

                AnalyticsManager.logPageView(this, media.caption, media.url, mSection.mLabel, "");

                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("PhotoMediaViewed")
                        .add(FBAnalytics.Param.CONTENT_URL, media.url)
                        .add(FBAnalytics.Param.SECTION_NAME, mSection.mLabel)
                        .add("method", "Article")
                        .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, storyUrl)
                        .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                        .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                        .build());
            }

            // With one entry the counter and the more-photos icon are hidden, and the caption is
            // pinned to the bottom in their place.
            if (mediaList.size() == 1) {
                mImageIndex.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) mImageDesc.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                mHasMorePhotos.setVisibility(View.GONE);
            } else {
                mHasMorePhotos.setVisibility(View.VISIBLE);

                // Position 2 of a five-entry list shows "3 of 5".
                mImageIndex.setText(String.format(Locale.getDefault(), "%d of %d", (mPager.getCurrentItem() + 1), mediaList.size()));
            }

            // i reaches the list size only when no entry is video or audio; for example, [photo,
            // video] breaks at i = 1 and leaves the video icon visible.
            int i=0;
            for(; i<mediaList.size(); i++) {

                Media m = mediaList.get(i);

                if(m.type.equalsIgnoreCase("video") || m.type.equalsIgnoreCase("audio")) {
                    mHasVideo.setVisibility(View.VISIBLE);
                    break;
                }
            }

            if(i == mediaList.size()) {
                mHasVideo.setVisibility(View.INVISIBLE);
            }

            String desc = mediaList.get(mPager.getCurrentItem()).caption;

            // Trimming makes a caption of only whitespace count as empty below.
            if (desc != null) {
                desc = desc.trim();
            }

            mImageDesc.setMovementMethod(ScrollingMovementMethod.getInstance());

            if (TextUtils.isEmpty(desc)) {
                mImageDesc.setVisibility(View.GONE);
                // With no caption, the separator line takes the counter's visibility, so it is
                // gone for a single-entry list.
                findViewById(R.id.line1).setVisibility(mImageIndex.getVisibility());
            } else {
                mImageDesc.setText(Utils.stripHTMLTags(desc));
                mImageDesc.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(storyTitle)) {
                TextView titleView = findViewById(android.R.id.title);
                titleView.setText(storyTitle);
            }

            String photoUrl = mediaList.get(mPager.getCurrentItem()).url;
            String caption = mediaList.get(mPager.getCurrentItem()).caption;
            // Runs for every selected entry, whatever its type.
            Analytics.logMediaEvent("Multimedia_Photo", mSection.mLabel, photoUrl, caption, "Photo", "View");
            Utils.log("Multimedia_Photo: " + photoUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the same caption fallback as the launch path but logs no play event; failures are
     * printed and ignored.
     */
    private void playVideo() {
        try {
            int index = mPager.getCurrentItem();
            Media media = mediaList.get(index);
            if (TextUtils.isEmpty(media.caption)) {
                media.caption = storyTitle;
            }

            VideoPlayerActivity.startActivity(this, storyUrl, media, mSection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The override comes after super so the closing screen slides out to the right, the same
        // pair used for the back and title clicks.
        overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
    }

    /**
     * The new state comes from the header alone, and the footer is set to match: a visible header
     * hides both with the slide-up and slide-down hide animations, otherwise both are shown.
     */
    public void toggleFullScreen() {
        int newState = mHeader.getVisibility() == View.VISIBLE? View.GONE : View.VISIBLE;

        Animation headerAnim;
        Animation footerAnim;

        if(newState == View.VISIBLE) {
            headerAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down_show);
            footerAnim = AnimationUtils.loadAnimation(this, R.anim.slide_up_show);
        } else {
            headerAnim = AnimationUtils.loadAnimation(this, R.anim.slide_up_hide);
            footerAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down_hide);
        }

        // The animation starts before the visibility change, so the slide plays while the view
        // appears or disappears.
        mHeader.startAnimation(headerAnim);
        mHeader.setVisibility(newState);

        footerLayout.startAnimation(footerAnim);
        footerLayout.setVisibility(newState);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the static detector stops it from holding this activity, its listener, after
        // destroy.
        mGestureScanner = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Touches that no child consumes reach the same detector as the pager's touches.
        return mGestureScanner.onTouchEvent(me);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        toggleFullScreen();
        // Returning false leaves the tap unconsumed after toggling.
        return false;
    }

    @Override
    public void onClick(View v) {

        // Library resource ids are not constant, so no switch here
        int id = v.getId();

        if (id == R.id.back || id == android.R.id.title) {
            finish();
            overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
        } else if (id == R.id.prev) {

            // Stops at the first page.
            if (mPager.getCurrentItem() > 0) {
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            }

        } else if (id == R.id.next) {

            if (mPager.getCurrentItem() < mediaList.size()) {
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            }

        } else if (id == R.id.play) {
            playVideo();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Entering landscape toggles rather than hides, so if the chrome is already hidden it is
        // shown again.
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toggleFullScreen();
        }

        super.onConfigurationChanged(config);
    }
}
