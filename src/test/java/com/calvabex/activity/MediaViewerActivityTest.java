/*
 * Robolectric tests of MediaViewerActivity. Each one hands it a gallery of two photos and a video
 * through the static setMediaList, then opens it with intent extras for the story title, URL,
 * section and starting index. The tests check the "n of m" counter, captions and title with markup
 * removed, paging, header and footer toggling, and the hand-off of videos to VideoPlayerActivity.
 * Media URLs point at the content server, so photo pages really load their images.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calvabex.TestServer;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaViewerActivityTest {

    private String server;
    private MediaViewerActivity activity;

    @Before
    public void startServer() throws Exception {
        TestServer.ensureStarted();
        server = AppConfig.getPublicationsUrl().replace("publications.json", "");
    }

    private MediaViewerActivity.Media media(String type, String url, String caption) {
        MediaViewerActivity.Media media = new MediaViewerActivity.Media();
        media.type = type;
        media.url = url;
        media.caption = caption;
        // Every item gets the same thumbnail from the server.
        media.thumbnail = server + "images/video_thumb.png";
        return media;
    }

    private ArrayList<MediaViewerActivity.Media> gallery() {
        ArrayList<MediaViewerActivity.Media> list = new ArrayList<>();
        // The first caption carries <i> markup that must show as plain "Boats at dawn". The video
        // item has a null caption.
        list.add(media("photo", server + "images/gallery1.png", "Boats at <i>dawn</i>"));
        list.add(media("photo", server + "images/gallery2.png", "The parade"));
        list.add(media("video", server + "video/festival.mp4", null));
        return list;
    }

    private void open(ArrayList<MediaViewerActivity.Media> list, int index) {
        // The list is set before the activity is built, and each open replaces the previous list.
        MediaViewerActivity.setMediaList(list);
        Intent intent = new Intent().putExtra("storyTitle", "<b>Harbor festival</b>").putExtra("storyUrl", server + "story/1")
                .putExtra("section", SectionHandler.findSectionByType(2)).putExtra("mediaIndex", index);
        activity = Robolectric.buildActivity(MediaViewerActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void browsesThePhotosWithCounterCaptionAndTitle() throws Exception {
        // Opening at index 0 shows "1 of 3" and the title without its <b> markup. The video badge
        // is visible because the list contains a video.
        open(gallery(), 0);
        ViewPager pager = activity.findViewById(R.id.imagepager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("1 of 3", text(R.id.imageIndex));
        assertEquals("Boats at dawn", text(R.id.imageDesc));
        assertEquals("Harbor festival", text(android.R.id.title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video).getVisibility());
        ImageView page = pager.getChildAt(0).findViewById(R.id.imageView);
        // Waits until the first page's image has been fetched from the server and set.
        TestServer.waitUntil(() -> page.getDrawable() != null);

        // Next and previous move the counter and caption. The play control stays hidden on photo
        // pages.
        activity.findViewById(R.id.next).performClick();
        assertEquals("2 of 3", text(R.id.imageIndex));
        assertEquals("The parade", text(R.id.imageDesc));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.play).getVisibility());
        activity.findViewById(R.id.prev).performClick();
        assertEquals("1 of 3", text(R.id.imageIndex));

        // A single tap hides both header and footer, and a second tap shows them again.
        activity.onSingleTapUp(null);
        assertEquals(View.GONE, activity.findViewById(R.id.header).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.footer).getVisibility());
        activity.onSingleTapUp(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footer).getVisibility());
    }

    @Test
    public void aVideoOpensThePlayerWithItsUrlAndCaption() {
        // Opening directly at the video finishes the viewer at once and starts VideoPlayerActivity
        // with the video URL.
        open(gallery(), 2);
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(server + "video/festival.mp4", started.getStringExtra("url"));

        // The player built from that intent has a player attached. With the media caption null,
        // its caption shows the story title text.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup().get();
        assertNotNull(((PlayerView) player.findViewById(R.id.video_player_view)).getPlayer());
        assertEquals("Harbor festival", ((TextView) player.findViewById(R.id.video_caption)).getText().toString());
        player.finish();

        // Reopened at a photo and paged to the video. Idling runs the page-change work, which
        // shows the play control, and a tap on it starts the player with the same URL.
        open(gallery(), 0);
        ((ViewPager) activity.findViewById(R.id.imagepager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        activity.findViewById(R.id.play).performClick();
        assertEquals(server + "video/festival.mp4", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void aSinglePhotoHidesTheCounterAndNoVideoHidesTheBadge() {
        // A one-photo list hides the counter and the photos control. With no video in the list,
        // the video badge is invisible.
        ArrayList<MediaViewerActivity.Media> one = new ArrayList<>();
        one.add(gallery().get(1));
        open(one, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.imageIndex).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.photos).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.video).getVisibility());
        assertEquals("The parade", text(R.id.imageDesc));
    }
}
