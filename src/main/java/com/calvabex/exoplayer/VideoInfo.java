package com.calvabex.exoplayer;

/**
 * A video to play: its URL, title, thumbnail, stream keys and preroll ad tag.
 */
public class VideoInfo {

    private final String url;
    private final String videoTitle;
    private String thumbnailUrl;
    private String apiKey;
    private String assetKey;
    private String adTagUrl;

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

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /** The stream service's API key of a live stream (DAI), if any. */
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /** The stream service's asset key of a live stream (DAI), if any. */
    public void setAssetKey(String assetKey) {
        this.assetKey = assetKey;
    }

    /** The preroll ad to play first, if any. */
    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }
}
