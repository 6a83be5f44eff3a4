/*
 * Opens a screen that plays one media URL from its intent extras in an inline player, with the
 * caption as text. startActivity packs the extras that onCreate reads; the player pauses when the
 * screen pauses and is released when the screen is destroyed.
 */
package com.calvabex.exoplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.MediaViewerActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

/**
 * Plays a story's video or audio full screen, with its caption.
 */
public class VideoPlayerActivity extends MFFragmentActivity {

    private final InlineVideoPlayer player = new InlineVideoPlayer();

    /**
     * The story URL and section go into the intent too, but onCreate reads only url and caption.
     */
    public static void startActivity(Activity activity, String storyUrl, MediaViewerActivity.Media media, SectionHandler.NewsSection section) {
        activity.startActivity(new Intent(activity, VideoPlayerActivity.class)
                .putExtra("storyUrl", storyUrl)
                .putExtra("url", media.url)
                .putExtra("caption", media.caption)
                .putExtra("section", section));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        // The caption is stripped of HTML once and used both as the shown text and as the video's
        // title.
        String caption = Utils.stripHTMLTags(getIntent().getStringExtra("caption"));
        ((TextView) findViewById(R.id.video_caption)).setText(caption);

        player.create(this, findViewById(R.id.video_player_view), findViewById(R.id.video_loading),
                new VideoInfo(getIntent().getStringExtra("url"), caption));
        // Playback starts as soon as the screen is created, with no user action.
        player.play();
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.pauseVideo();
    }

    @Override
    protected void onDestroy() {
        // InlineVideoPlayer skips the release when create was never reached, so this call is
        // harmless in that case.
        player.onDestroy();
        super.onDestroy();
    }
}
