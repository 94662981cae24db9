package com.huawei.android.multiscreen.dlna.sdk.common;

/**
 * A media item to push to a renderer, or one read back from it. DmsMediaInfo adds the UPnP
 * fields of a media server item and builds DIDL-Lite metadata from them.
 */
public class MediaInfo {
    protected String name;

    protected String title;

    protected String url;

    protected String mimeType;

    protected String addDate;

    protected String artist;

    protected String iconUri;

    protected String duration;

    protected long size;

    protected int width;

    protected int height;

    protected EMediaInfoType mediaInfoType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setAddDate(String addDate) {
        this.addDate = addDate;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setIconUri(String iconUri) {
        this.iconUri = iconUri;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public EMediaInfoType getMediaInfoType() {
        return mediaInfoType;
    }

    public void setMediaInfoType(EMediaInfoType mediaInfoType) {
        this.mediaInfoType = mediaInfoType;
    }

    /**
     * DIDL-Lite metadata sent with the URI. A plain item has none: the URI is pushed alone.
     * @return String metadata, null here
     */
    public String getMetaData() {
        return null;
    }

    /**
     * UPnP class of the item; a plain item has none.
     * @return String UPnP class, null here
     */
    public String getUpnpClass() {
        return null;
    }

    /**
     * True for audio and video, the types whose play position is synced.
     * @return boolean whether the item is audio or video
     */
    public boolean isAudioOrVideo() {
        return mediaInfoType == EMediaInfoType.AUDIO || mediaInfoType == EMediaInfoType.VIDEO;
    }

    /**
     * True when the URL names a file on this phone, which the DLNA stack must serve itself.
     * @return boolean whether the URL is a local path or a file URL
     */
    public boolean isLocalFile() {
        return url != null && (url.startsWith("/") || url.startsWith("file://"));
    }

    /**
     * Copy MediaInfo.
     * @return MediaInfo a copy of every field
     */
    public MediaInfo copy() {
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.setName(name);
        mediaInfo.setTitle(title);
        mediaInfo.setUrl(url);
        mediaInfo.setMimeType(mimeType);
        mediaInfo.setAddDate(addDate);
        mediaInfo.setArtist(artist);
        mediaInfo.setIconUri(iconUri);
        mediaInfo.setDuration(duration);
        mediaInfo.setSize(size);
        mediaInfo.setWidth(width);
        mediaInfo.setHeight(height);
        mediaInfo.setMediaInfoType(mediaInfoType);
        return mediaInfo;
    }

    @Override
    public String toString() {
        return "MediaInfo [name=" + name + ", mediaInfoType=" + mediaInfoType + "]";
    }
}
