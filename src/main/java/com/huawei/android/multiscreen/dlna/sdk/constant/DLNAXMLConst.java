/*
 * Groups UPnP class strings from DIDL-Lite by media kind: video, tuner, audio, image and folder.
 * Each list is built in the static initializer and wrapped with Collections.unmodifiableList, so
 * it is fixed after class loading and an add on it throws UnsupportedOperationException. The lists
 * are raw List types, so elements come back as Object and need a cast to String.
 */
package com.huawei.android.multiscreen.dlna.sdk.constant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Constant which used when parsing UPnp xml data.
 */
public class DLNAXMLConst {
    
    /**
     * Video class list.
     */
    public static final List VIDEO_CLASS;
    
    /**
     * Tuner class list.
     */
    public static final List TUNER_CLASS;
    
    /**
     * Audio class list.
     */
    public static final List AUDIO_CLASS;
    
    /**
     * Image class list.
     */
    public static final List IMAGE_CLASS;
    
    /**
     * Folder class list.
     */
    public static final List FOLDER_CLASS;
    static {
        // Entries are full class names, not prefixes. object.item.videoItem.videoBroadcast is not
        // in this list and appears only in TUNER_CLASS, so a contains check against VIDEO_CLASS
        // returns false for it.
        List<String> videoClass = new ArrayList<String>();
        videoClass.add("object.item.videoItem");
        videoClass.add("object.item.videoItem.movie");
        videoClass.add("object.item.videoItem.musicVideoClip");
        VIDEO_CLASS = Collections.unmodifiableList(videoClass);

        List<String> tunerClass = new ArrayList<String>();
        tunerClass.add("object.item.videoItem.videoBroadcast");
        TUNER_CLASS = Collections.unmodifiableList(tunerClass);

        // Unlike video broadcasts, object.item.audioItem.audioBroadcast stays in the audio group.
        // No class string appears in more than one list.
        List<String> audioClass = new ArrayList<String>();
        audioClass.add("object.item.audioItem");
        audioClass.add("object.item.audioItem.musicTrack");
        audioClass.add("object.item.audioItem.audioBroadcast");
        audioClass.add("object.item.audioItem.audioBook");
        AUDIO_CLASS = Collections.unmodifiableList(audioClass);

        List<String> imageClass = new ArrayList<String>();
        imageClass.add("object.item.imageItem");
        imageClass.add("object.item.imageItem.photo");
        IMAGE_CLASS = Collections.unmodifiableList(imageClass);

        // All 21 folder entries begin with object.container, covering the person, playlist, album,
        // genre, channel group, EPG, storage, bookmark and plain media containers.
        List<String> folderClass = new ArrayList<String>();
        folderClass.add("object.container");
        folderClass.add("object.container.person");
        folderClass.add("object.container.person.musicArtist");
        folderClass.add("object.container.playlistContainer");
        folderClass.add("object.container.album");
        folderClass.add("object.container.album.musicAlbum");
        folderClass.add("object.container.album.photoAlbum");
        folderClass.add("object.container.genre");
        folderClass.add("object.container.genre.musicGenre");
        folderClass.add("object.container.genre.movieGenre");
        folderClass.add("object.container.channelGroup");
        folderClass.add("object.container.channelGroup.audioChannelGroup");
        folderClass.add("object.container.channelGroup.videoChannelGroup");
        folderClass.add("object.container.epgContainer");
        folderClass.add("object.container.storageSystem");
        folderClass.add("object.container.storageVolume");
        folderClass.add("object.container.storageFolder");
        folderClass.add("object.container.bookmarkFolder");
        folderClass.add("object.container.audio");
        folderClass.add("object.container.video");
        folderClass.add("object.container.image");
        FOLDER_CLASS = Collections.unmodifiableList(folderClass);
    }
}
