package com.calvabex.exoplayer;

/**
 * A video to play: its URL, title and thumbnail.
 */
public class VideoInfo {

    private final String url;
    private final String videoTitle;
    private String thumbnailUrl;

    public VideoInfo(String url, String videoTitle) {
        this.url = url;
        this.videoTitle = videoTitle;
    }

    public String getUrl() {
        return url;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
