package com.calvabex.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * An ExoPlayer shown in a PlayerView.
 */
public class WhizVideoPlayer {

    private final ExoPlayer player;
    private final PlayerView playerView;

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

    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    public void release() {
        playerView.setPlayer(null);
        player.release();
    }
}
