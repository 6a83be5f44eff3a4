/*
 * Takes over the app's shared inline player, draws it into this activity's own view and puts the
 * activity in picture-in-picture with three system actions: rewind, play or pause, forward. Taps
 * on those actions come back as ACTION_PIP_CONTROL broadcasts that drive the player;
 * PLAYER_COMMAND broadcasts swap the middle action to match the playing state, and STOP_PIP_MODE
 * closes the window. Leaving the window finishes the activity, and onDestroy broadcasts the
 * player's position, item index and whether to pause, so the strip can take the player back where
 * it stopped.
 */
package com.calvabex.exoplayer;

import static android.app.PendingIntent.FLAG_IMMUTABLE;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;

import androidx.annotation.RequiresApi;
import androidx.lifecycle.Lifecycle;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.model.LiveTVSection;
import com.calvabex.utils.MFApp;

import java.util.Arrays;

/**
 * Plays the app's inline player (MFApp's) in its own view in picture-in-picture, with rewind,
 * play or pause, and forward actions. It follows the strip's PLAYER_COMMAND broadcasts, ends on
 * STOP_PIP_MODE, and when it ends broadcasts PIP_MODE_ENDED and PIP_ACTIVITY_ENDED so that the
 * strip takes the player back.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class VideoPlayerPiPActivity extends MFFragmentActivity {

    /**
     * The PendingIntents built with this action are made explicit with setPackage, so they reach
     * only this app.
     */
    private static final String ACTION_PIP_CONTROL = "pip_activity_control";
    private static final String EXTRA_CONTROL_TYPE = "control_type";
    /**
     * Each value is both the extra that tells the receiver which control was tapped and the
     * request code of that control's PendingIntent.
     */
    private static final int CONTROL_TYPE_PLAY = 1;
    private static final int CONTROL_TYPE_PAUSE = 2;
    private static final int CONTROL_TYPE_REWIND = 3;
    private static final int CONTROL_TYPE_FORWARD = 4;

    private InlineVideoPlayer inlinePlayer;
    /**
     * Set only when the window is left; it stays false if the activity finishes another way, such
     * as on STOP_PIP_MODE.
     */
    private boolean pauseOnEnd;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("PLAYER_COMMAND".equals(intent.getAction())) {
                // The sender's IS_PLAYING picks pause or play for the middle action; a missing
                // extra counts as not playing.
                setActions(intent.getBooleanExtra("IS_PLAYING", false));
            } else if ("STOP_PIP_MODE".equals(intent.getAction())) {
                finish();
            } else if (ACTION_PIP_CONTROL.equals(intent.getAction())) {
                // An intent without a control type reads as 0, which matches no case and is
                // ignored.
                switch (intent.getIntExtra(EXTRA_CONTROL_TYPE, 0)) {
                    case CONTROL_TYPE_PLAY:
                        inlinePlayer.resumeVideo();
                        break;
                    case CONTROL_TYPE_PAUSE:
                        inlinePlayer.pauseVideo();
                        break;
                    case CONTROL_TYPE_REWIND:
                        inlinePlayer.getWhizVideoPlayer().getPlayer().seekBack();
                        break;
                    case CONTROL_TYPE_FORWARD:
                        inlinePlayer.getWhizVideoPlayer().getPlayer().seekForward();
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inlinePlayer = ((MFApp) getApplication()).getInlineVideoPlayer();
        // Without the app's inline player there is nothing to show, so the activity ends before
        // registering the receiver; onDestroy checks the same field to skip the unregister and
        // broadcasts.
        if (inlinePlayer == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_video_player_pip);
        // Rendering moves to this view, so the same player keeps its position and state instead of
        // starting over.
        inlinePlayer.switchPlayerView(findViewById(R.id.pip_player_view));

        IntentFilter filter = new IntentFilter("PLAYER_COMMAND");
        filter.addAction("STOP_PIP_MODE");
        filter.addAction(ACTION_PIP_CONTROL);
        registerReceiver(receiver, filter);

        // The first middle action follows playWhenReady: a player set to play shows pause, one
        // that is paused shows play.
        enterPictureInPictureMode(params(inlinePlayer.getWhizVideoPlayer().getPlayer().getPlayWhenReady()));
    }

    private PictureInPictureParams params(boolean isPlaying) {
        // The window keeps a 16:9 shape, and the actions appear in the order rewind, play or
        // pause, forward.
        return new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(16, 9))
                .setActions(Arrays.asList(
                        action(CONTROL_TYPE_REWIND, R.drawable.exo_controls_rewind, "rewind"),
                        isPlaying ? action(CONTROL_TYPE_PAUSE, R.drawable.ic_media_pause_dark, "pause")
                                : action(CONTROL_TYPE_PLAY, R.drawable.ic_play_arrow, "play"),
                        action(CONTROL_TYPE_FORWARD, R.drawable.exo_controls_fastforward, "forward")))
                .build();
    }

    private RemoteAction action(int controlType, int drawableId, String title) {
        // Distinct request codes keep the three PendingIntents apart; intents differing only in
        // extras count as equal, so with one shared code the system would hand back a single
        // PendingIntent and every button would send the same control.
        PendingIntent intent = PendingIntent.getBroadcast(this, controlType,
                new Intent(ACTION_PIP_CONTROL).setPackage(getPackageName()).putExtra(EXTRA_CONTROL_TYPE, controlType), FLAG_IMMUTABLE);
        return new RemoteAction(Icon.createWithResource(this, drawableId), title, title, intent);
    }

    private void setActions(boolean isPlaying) {
        // Replaces the window's params while it stays in picture-in-picture, so the buttons change
        // without leaving the mode.
        setPictureInPictureParams(params(isPlaying));
    }

    /**
     * Leaving picture-in-picture ends this activity: closing the window (the activity is then
     * stopped) pauses the video, expanding it hands the playing video back to the app.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (!isInPictureInPictureMode) {
            // Any state above CREATED, as after expanding the window, leaves pauseOnEnd false.
            pauseOnEnd = getLifecycle().getCurrentState() == Lifecycle.State.CREATED;
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (inlinePlayer != null) {
            // Pairs with the registration in onCreate, which ran only when the player was present.
            unregisterReceiver(receiver);
            // The player's current position and media item index go out so the receiver can
            // continue from the same point; STILL_IN_PIP is false because this window is closing.
            sendBroadcast(new Intent("PIP_MODE_ENDED").setPackage(getPackageName())
                    .putExtra("STILL_IN_PIP", false)
                    .putExtra("RESUME_POSITION", inlinePlayer.getWhizVideoPlayer().getPlayer().getCurrentPosition())
                    .putExtra("RESUME_WINDOW", inlinePlayer.getWhizVideoPlayer().getPlayer().getCurrentMediaItemIndex())
                    .putExtra("PAUSE_VIDEO", pauseOnEnd)
                    .putExtra("IS_HOME_PRESSED", LiveTVSection.getInstance().isHomeButtonPressed()));
            // A second broadcast repeats the pause decision under PIP_ACTIVITY_ENDED.
            sendBroadcast(new Intent("PIP_ACTIVITY_ENDED").setPackage(getPackageName()).putExtra("PAUSE_VIDEO", pauseOnEnd));
        }
        super.onDestroy();
    }
}
