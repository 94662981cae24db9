/*
 * Bundles a player's state report for a single binder transfer. A producer sets fields through the
 * setters, writeToParcel flattens all twenty-one fields, and the creator rebuilds a fresh instance
 * by reading them in exactly the same order. Only the error code and player state have getters, so
 * only they can be read back through the class. Nothing is validated: ints default to 0, the float
 * to 0, and strings, lists and the definition to null.
 */
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * What the sink's player or a DLNA renderer reports to a client: player state (1 stopped,
 * 2 playing, 3 paused, 4 buffering), position, volume, tracks and errors (201 preempted,
 * 203 renderer taken by another source, 1900 command failed). The kit twin
 * com.huawei.airsharing.api.NotificationInfo writes the same parcel layout.
 */
public class NotificationInfo implements Parcelable {
    public static final Parcelable.Creator<NotificationInfo> CREATOR = new Parcelable.Creator<NotificationInfo>() {
        @Override
        public NotificationInfo createFromParcel(Parcel source) {
            // Reads in writeToParcel's order. Adding, removing or reordering a field here must be
            // matched in writeToParcel and in the twin class named above, or every later field is
            // misread.
            NotificationInfo info = new NotificationInfo();
            info.mAudioTrack = source.readString();
            // createStringArrayList returns null when a null list was written, so a sender that
            // never set the tracks yields null here, not an empty list.
            info.mAudioTracks = source.createStringArrayList();
            info.mBrightness = source.readInt();
            info.mCurrPosition = source.readInt();
            info.mCurrentSystemVolume = source.readInt();
            info.mCustomData = source.readString();
            info.mDuration = source.readInt();
            info.mErrorCode = source.readInt();
            info.mErrorDescription = source.readString();
            info.mIndexInList = source.readInt();
            // The boolean travels as an int: writeToParcel sends 1 or 0, and any non-zero value
            // reads back as true.
            info.mMute = source.readInt() != 0;
            info.mLoadStatus = source.readInt();
            info.mMaxSystemVolume = source.readInt();
            info.mMinSystemVolume = source.readInt();
            // The play rate is the only float in the layout. It must sit between the minimum
            // volume and the player state on both sides.
            info.mPlayRate = source.readFloat();
            info.mPlayerState = source.readInt();
            info.mRepeatMode = source.readString();
            info.mSubtitleTrack = source.readString();
            info.mSubtitleTracks = source.createStringArrayList();
            // The current definition is a single nullable object read with its null marker. It is
            // followed by a list of definitions, possibly null, read through the same creator.
            info.mVideoDefinition = source.readTypedObject(CastVideoDefinition.CREATOR);
            info.mVideoDefinitionList = source.createTypedArrayList(CastVideoDefinition.CREATOR);
            return info;
        }

        @Override
        public NotificationInfo[] newArray(int size) {
            return new NotificationInfo[size];
        }
    };

    private String mAudioTrack;
    private List<String> mAudioTracks;
    private int mBrightness;
    private int mCurrPosition;
    private int mCurrentSystemVolume;
    private String mCustomData;
    private int mDuration;
    private int mErrorCode;
    private String mErrorDescription;
    private int mIndexInList;
    private boolean mMute;
    private int mLoadStatus;
    private int mMaxSystemVolume;
    private int mMinSystemVolume;
    private float mPlayRate;
    private int mPlayerState;
    private String mRepeatMode;
    private String mSubtitleTrack;
    private List<String> mSubtitleTracks;
    private CastVideoDefinition mVideoDefinition;
    private List<CastVideoDefinition> mVideoDefinitionList;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAudioTrack);
        dest.writeStringList(mAudioTracks);
        dest.writeInt(mBrightness);
        dest.writeInt(mCurrPosition);
        dest.writeInt(mCurrentSystemVolume);
        dest.writeString(mCustomData);
        dest.writeInt(mDuration);
        dest.writeInt(mErrorCode);
        dest.writeString(mErrorDescription);
        dest.writeInt(mIndexInList);
        // Writes 1 for true and 0 for false, to match the non-zero test in the creator.
        dest.writeInt(mMute ? 1 : 0);
        dest.writeInt(mLoadStatus);
        dest.writeInt(mMaxSystemVolume);
        dest.writeInt(mMinSystemVolume);
        dest.writeFloat(mPlayRate);
        dest.writeInt(mPlayerState);
        dest.writeString(mRepeatMode);
        dest.writeString(mSubtitleTrack);
        dest.writeStringList(mSubtitleTracks);
        // writeTypedObject puts a presence marker before the body, and writeTypedList puts a count
        // before the elements, -1 for a null list. This is how the creator tells null apart from
        // empty.
        dest.writeTypedObject(mVideoDefinition, flags);
        dest.writeTypedList(mVideoDefinitionList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setAudioTrack(String audioTrack) {
        mAudioTrack = audioTrack;
    }

    public void setAudioTracks(List<String> audioTracks) {
        mAudioTracks = audioTracks;
    }

    public void setBrightness(int brightness) {
        mBrightness = brightness;
    }

    public void setCurrPosition(int currPosition) {
        mCurrPosition = currPosition;
    }

    public void setCurrentSystemVolume(int currentSystemVolume) {
        mCurrentSystemVolume = currentSystemVolume;
    }

    public void setCustomData(String customData) {
        mCustomData = customData;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public void setErrorDescription(String errorDescription) {
        mErrorDescription = errorDescription;
    }

    public void setIndexInList(int indexInList) {
        mIndexInList = indexInList;
    }

    public void setIsMute(boolean mute) {
        mMute = mute;
    }

    public void setLoadStatus(int loadStatus) {
        mLoadStatus = loadStatus;
    }

    public void setMaxSystemVolume(int maxSystemVolume) {
        mMaxSystemVolume = maxSystemVolume;
    }

    public void setMinSystemVolume(int minSystemVolume) {
        mMinSystemVolume = minSystemVolume;
    }

    public void setPlayRate(float playRate) {
        mPlayRate = playRate;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public void setPlayerState(int playerState) {
        mPlayerState = playerState;
    }

    public void setRepeatMode(String repeatMode) {
        mRepeatMode = repeatMode;
    }

    public void setSubtitleTrack(String subtitleTrack) {
        mSubtitleTrack = subtitleTrack;
    }

    public void setSubtitleTracks(List<String> subtitleTracks) {
        mSubtitleTracks = subtitleTracks;
    }

    public void setVideoDefinition(CastVideoDefinition videoDefinition) {
        mVideoDefinition = videoDefinition;
    }

    public void setVideoDefinitionList(List<CastVideoDefinition> videoDefinitionList) {
        mVideoDefinitionList = videoDefinitionList;
    }
}
