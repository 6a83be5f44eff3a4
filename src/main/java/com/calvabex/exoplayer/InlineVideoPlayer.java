package com.calvabex.exoplayer;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * Plays a video inside a screen's own PlayerView, showing the screen's spinner while it buffers.
 */
public class InlineVideoPlayer implements Player.Listener {

    private static final String TAG = "InlineVideoPlayer";

    private WhizVideoPlayer whizVideoPlayer;
    private ProgressBar progressBar;
    private VideoInfo videoInfo;

    public void create(Activity activity, PlayerView playerView, ProgressBar progressBar, VideoInfo videoInfo) {
        this.progressBar = progressBar;
        this.videoInfo = videoInfo;
        whizVideoPlayer = new WhizVideoPlayer(activity, playerView);
        whizVideoPlayer.getPlayer().addListener(this);
    }

    public void play() {
        whizVideoPlayer.play(videoInfo.getUrl());
    }

    public void pauseVideo() {
        whizVideoPlayer.getPlayer().pause();
    }

    public void resumeVideo() {
        whizVideoPlayer.getPlayer().play();
    }

    public void onDestroy() {
        whizVideoPlayer.release();
    }

    public WhizVideoPlayer getWhizVideoPlayer() {
        return whizVideoPlayer;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (progressBar != null) {
            progressBar.setVisibility(playbackState == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        Log.w(TAG, "Cannot play " + videoInfo.getUrl() + ": " + error.getMessage());
    }
}
