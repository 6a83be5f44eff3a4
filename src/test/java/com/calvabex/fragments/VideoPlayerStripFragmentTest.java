/*
 * Robolectric tests for the inline video strip on a section front opened with section id 40, whose
 * videos come from the local test server. open() waits for a caption to appear, and stripPlayer()
 * finds the strip's player view. The tests cover muting and switching videos from the popup list.
 * They also check that one Player instance moves to the full-screen view, to the
 * picture-in-picture activity and back again. The rest cover pausing after the home button and
 * behaviour when offline or with a silent device.
 */
package com.calvabex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.TestServer;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.exoplayer.VideoPlayerPiPActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerStripFragmentTest {

    /**
     * Set by open(). The offline test builds its own activity and leaves this unset.
     */
    private ActivityController<SectionFrontActivity> controller;
    private SectionFrontActivity activity;

    @Before
    public void startServer() throws Exception {
        TestServer.ensureStarted();
    }

    /**
     * A non-empty caption shows that the video list has loaded and the first video is shown.
     */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(SectionFrontActivity.class, new Intent().putExtra("sectionId", 40)).setup();
        activity = controller.get();
        TestServer.waitUntil(() -> caption().length() > 0);
    }

    private String caption() {
        // The lookup is scoped to the strip container because the full-screen top banner holds
        // another view with the same caption id.
        return ((TextView) activity.findViewById(R.id.videoStripContainer).findViewById(R.id.tvVideoCaption)).getText().toString();
    }

    /** The small player in the strip. */
    private PlayerView stripPlayer() {
        // The last child is checked because the PlayerView may not be there. Any other kind of
        // last child gives null.
        ViewGroup playerLayout = activity.findViewById(R.id.playerLayout);
        View last = playerLayout.getChildAt(playerLayout.getChildCount() - 1);
        return last instanceof PlayerView ? (PlayerView) last : null;
    }

    @Test
    public void playsTheFirstVideoAndThePopupSwitchesToAnother() throws Exception {
        open();
        assertEquals("Harbor festival highlights", caption());
        Player first = stripPlayer().getPlayer();
        assertNotNull(first);
        // The first video autoplays with volume 0.
        assertTrue(first.getPlayWhenReady());
        assertEquals(0f, first.getVolume(), 0);

        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The stream volume was set to 5 just above. With sound available, the mute button raises
        // the player volume to 1.
        activity.findViewById(R.id.btnMute).performClick();
        assertEquals(1f, stripPlayer().getPlayer().getVolume(), 0);

        activity.findViewById(R.id.btnMore).performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        RecyclerView list = popup.getContentView().findViewById(R.id.homePageMoreVideosList);
        assertEquals(3, list.getAdapter().getItemCount());
        // The popup's list needs its own measure and layout before its view holders exist.
        list.measure(0, 0);
        list.layout(0, 0, 600, 1000);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Morning news update", caption());
        assertFalse(popup.isShowing());
        // Choosing another video creates a new Player and closes the popup. The unmuted state
        // carries over to it.
        assertTrue(stripPlayer().getPlayer() != first);
        assertEquals("the new video keeps the sound on", 1f, stripPlayer().getPlayer().getVolume(), 0);
    }

    @Test
    public void fullScreenMovesThePlayerToTheHostAndBackReturnsIt() throws Exception {
        open();
        Player player = stripPlayer().getPlayer();
        // Full screen hands the same Player object to the host's full-screen view, not a copy.
        stripPlayer().findViewById(R.id.exo_fullscreen_toggle).performClick();

        PlayerView fullScreen = activity.findViewById(R.id.my_player_full_screen);
        assertSame(player, fullScreen.getPlayer());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_view_holder).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topBanner).getVisibility());
        assertEquals("Harbor festival highlights", ((TextView) activity.findViewById(R.id.topBanner).findViewById(R.id.tvVideoCaption)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.appHeader).getVisibility());

        // Back first leaves full screen. It gives the player back to the strip, clears the
        // full-screen view and shows the header again, and the activity does not finish.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertSame(player, stripPlayer().getPlayer());
        assertNull(fullScreen.getPlayer());
        assertEquals(View.GONE, activity.findViewById(R.id.player_view_holder).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.appHeader).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pictureInPictureTakesTheSamePlayerAndGivesItBack() throws Exception {
        open();
        Player player = stripPlayer().getPlayer();
        stripPlayer().findViewById(R.id.exo_pip).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerPiPActivity.class.getName(), started.getComponent().getClassName());
        // The PiP activity is built from the intent the strip started, so it gets whatever extras
        // that intent carries.
        ActivityController<VideoPlayerPiPActivity> pip = Robolectric.buildActivity(VideoPlayerPiPActivity.class, started).setup();
        assertSame(player, ((PlayerView) pip.get().findViewById(R.id.pip_player_view)).getPlayer());
        // While PiP holds the player, the strip's view has none.
        assertNull(stripPlayer().getPlayer());

        pip.get().finish();
        // PiP is finished and taken through pause, stop and destroy, and then posted work runs.
        // After that the strip has the same player again and the application's inline player
        // reference is null.
        pip.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertSame(player, stripPlayer().getPlayer());
        assertNull(((MFApp) activity.getApplication()).getInlineVideoPlayer());
    }

    @Test
    public void afterTheHomeButtonOnlyTheNextReturnStaysPaused() throws Exception {
        open();
        // userLeaving marks the home button. After coming back from that, the video stays paused.
        controller.userLeaving().pause().stop().restart().resume();
        assertFalse(stripPlayer().getPlayer().getPlayWhenReady());
        // A plain pause and resume without userLeaving resumes playback, so the pause applies to
        // one return only.
        controller.pause().stop().restart().resume();
        assertTrue("a later return resumes the video", stripPlayer().getPlayer().getPlayWhenReady());
    }

    @Test
    public void offlineNothingPlaysAndAMutedDeviceKeepsTheVideoMuted() throws Exception {
        // Offline is set on the application context before the activity exists, so the first load
        // already sees no network.
        ConnectivityManager connectivity = (ConnectivityManager) MFApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(SectionFrontActivity.class, new Intent().putExtra("sectionId", 40)).setup().get();
        TestServer.waitUntil(() -> caption().length() > 0);
        TextView snackbar = activity.findViewById(R.id.snackbar_text);
        assertEquals(activity.getString(R.string.no_internet_text), snackbar.getText().toString());
        // Offline, the strip player view is hidden and not set to play.
        assertEquals(View.GONE, stripPlayer().getVisibility());
        assertFalse(stripPlayer().getPlayer().getPlayWhenReady());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // With the music stream at 0, unmuting shows the device-muted message and the player
        // volume stays 0.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        activity.findViewById(R.id.btnMute).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.errDeviceMuted), ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        assertEquals(0f, stripPlayer().getPlayer().getVolume(), 0);
    }
}
