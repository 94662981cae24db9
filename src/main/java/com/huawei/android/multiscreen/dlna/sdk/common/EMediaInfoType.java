package com.huawei.android.multiscreen.dlna.sdk.common;

/**
 * Media type of a pushed or reported item.
 */
public enum EMediaInfoType {
    /** Nothing is selected. */
    IDLE,

    /** A container, or any UPnP class that is not audio, video or image. */
    FOLDER,

    /** Audio item. */
    AUDIO,

    /** Video item. */
    VIDEO,

    /** Image item. */
    IMAGE,

    /** A mixed list of images and videos. */
    IMAGE_VIDEO
}
