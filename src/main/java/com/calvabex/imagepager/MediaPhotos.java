/*
 * The adapter that PhotosWorker reads; both the count and each position's image source come from
 * MediaViewerActivity's media list at the time of each call.
 */
package com.calvabex.imagepager;

import com.calvabex.activity.MediaViewerActivity;

/**
 * The images of the media viewer's list: a photo's URL, a video's or audio's thumbnail.
 */
public class MediaPhotos {

    public static final PhotosWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new PhotosWorker.ImageWorkerAdapter() {
        @Override
        public Object getItem(int position) {
            MediaViewerActivity.Media media = MediaViewerActivity.getMediaList().get(position);
            // The match ignores case, so "Video" or "AUDIO" also take the thumbnail, and any other
            // type, such as a photo, uses its URL.
            boolean playable = media.type.equalsIgnoreCase("video") || media.type.equalsIgnoreCase("audio");
            return playable ? media.thumbnail : media.url;
        }

        @Override
        public int getSize() {
            // A null list counts as empty, so the pager shows no pages.
            return MediaViewerActivity.getMediaList() == null ? 0 : MediaViewerActivity.getMediaList().size();
        }
    };
}
