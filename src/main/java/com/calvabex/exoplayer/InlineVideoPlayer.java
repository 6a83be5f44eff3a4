package com.calvabex.exoplayer;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * Plays a video inside a screen's own PlayerView, showing the screen's spinner while it buffers
 * and telling the screen's listener of the player's events.
 */
public class InlineVideoPlayer implements Player.Listener {

    private static final String TAG = "InlineVideoPlayer";

    private WhizVideoPlayer whizVideoPlayer;
    private ProgressBar progressBar;
    private VideoInfo videoInfo;
    private WhizVideoPlayer.VideoPlayerStateListener stateListener;
    private View playIcon;

    public void create(Activity activity, PlayerView playerView, ProgressBar progressBar, VideoInfo videoInfo) {
        this.progressBar = progressBar;
        this.videoInfo = videoInfo;
        whizVideoPlayer = new WhizVideoPlayer(activity, playerView);
        whizVideoPlayer.getPlayer().addListener(this);
    }

    /**
     * As create; adUi is where a preroll ad's controls would show, and the ad-service stand-in
     * plays no preroll.
     */
    public void create(Activity activity, PlayerView playerView, ProgressBar progressBar, VideoInfo videoInfo, View adUi) {
        create(activity, playerView, progressBar, videoInfo);
    }

    public void play() {
        whizVideoPlayer.play(videoInfo.getUrl());
    }

    /** Before create there is nothing to pause, resume or release. */
    public void pauseVideo() {
        if (whizVideoPlayer != null) {
            whizVideoPlayer.getPlayer().pause();
        }
    }

    public void resumeVideo() {
        if (whizVideoPlayer != null) {
            whizVideoPlayer.getPlayer().play();
        }
    }

    public void onDestroy() {
        if (whizVideoPlayer != null) {
            whizVideoPlayer.release();
        }
    }

    public WhizVideoPlayer getWhizVideoPlayer() {
        return whizVideoPlayer;
    }

    /**
     * Whether the video starts without sound.
     */
    public void setAutoPlayMute(boolean mute) {
        muteAudio(mute);
    }

    public void muteAudio(boolean mute) {
        whizVideoPlayer.setMuted(mute);
    }

    public void setPlayerStateListener(WhizVideoPlayer.VideoPlayerStateListener listener) {
        stateListener = listener;
    }

    /**
     * The screen's casting status line, hidden as nothing casts, and its play icon, shown while
     * the video does not play.
     */
    public void setPlayerUIViews(TextView castingStatus, View playIcon) {
        castingStatus.setVisibility(View.GONE);
        this.playIcon = playIcon;
    }

    public void switchPlayerView(PlayerView playerView) {
        whizVideoPlayer.switchPlayerView(playerView);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (progressBar != null) {
            progressBar.setVisibility(playbackState == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
        }
        if (stateListener != null) {
            stateListener.onPlaybackStateChanged(playbackState);
            if (playbackState == Player.STATE_ENDED) {
                stateListener.onPlaybackComplete();
            }
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (playIcon != null) {
            playIcon.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (stateListener != null) {
            stateListener.onIsPlayingChanged(isPlaying);
        }
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        if (stateListener != null) {
            stateListener.onTrackChanged(whizVideoPlayer.isPlayingAd());
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        Log.w(TAG, "Cannot play " + videoInfo.getUrl() + ": " + error.getMessage());
        if (stateListener != null) {
            stateListener.onPlaybackError(error.getMessage());
        }
    }
}
