package com.calvabex.exoplayer;

import android.content.Context;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * An ExoPlayer shown in a PlayerView, with the state a screen keeps about it.
 */
public class WhizVideoPlayer {

    /**
     * What a screen hears of its player.
     */
    public interface VideoPlayerStateListener {
        void onTrackChanged(boolean isPlayingAd);

        void onPlaybackError(String message);

        void onPlaybackComplete();

        void onPlaybackStateChanged(int state);

        void onIsPlayingChanged(boolean isPlaying);
    }

    private final ExoPlayer player;
    private PlayerView playerView;
    private boolean pausedByUser;

    public WhizVideoPlayer(Context context, PlayerView playerView) {
        player = new ExoPlayer.Builder(context).build();
        this.playerView = playerView;
        playerView.setPlayer(player);
    }

    /**
     * Loads the URL and starts playing as soon as the player is ready.
     */
    public void play(String url) {
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.play();
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public PlayerView getPlayerView() {
        return playerView;
    }

    /**
     * Moves the player's picture and controls to another view.
     */
    public void switchPlayerView(PlayerView newPlayerView) {
        PlayerView.switchTargetView(player, playerView, newPlayerView);
        playerView = newPlayerView;
    }

    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    public void setPausedByUser(boolean pausedByUser) {
        this.pausedByUser = pausedByUser;
    }

    public boolean isPausedByUser() {
        return pausedByUser;
    }

    public boolean isMuted() {
        return player.getVolume() == 0f;
    }

    public void setMuted(boolean muted) {
        player.setVolume(muted ? 0f : 1f);
    }

    /**
     * Enabling it makes a live stream jump to its live edge.
     */
    public void enableSeekToLivePosition(boolean enable) {
        if (enable && isPlayingLiveVideo()) {
            player.seekToDefaultPosition();
        }
    }

    /**
     * Shows the header (caption and back) that goes with the player's full-screen view.
     */
    public void setHeaderLayout(View headerLayout) {
        headerLayout.setVisibility(View.VISIBLE);
    }

    public boolean isPlayingLiveVideo() {
        return player.isCurrentMediaItemLive();
    }

    public boolean isPlayingAd() {
        return player.isPlayingAd();
    }

    public void release() {
        playerView.setPlayer(null);
        player.release();
    }
}
