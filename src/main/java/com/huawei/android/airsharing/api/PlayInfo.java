package com.huawei.android.airsharing.api;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A play list a client casts: the player settings, one JSON object per media item (MEDIA_URL,
 * MEDIA_TITLE, MEDIA_NAME, MEDIA_ARTIST, MEDIA_SIZE, MEDIA_CREATION_DATE, MEDIA_ICON_URL), the
 * media type and int extras such as EXTRA_START_INDEX and PLAY_SEEK_POSITION. The JSON travels as
 * text. The kit twin com.huawei.airsharing.api.PlayInfo writes the same parcel layout.
 */
public class PlayInfo implements Parcelable {
    public static final Parcelable.Creator<PlayInfo> CREATOR = new Parcelable.Creator<PlayInfo>() {
        @Override
        public PlayInfo createFromParcel(Parcel source) {
            PlayInfo info = new PlayInfo();
            String settings = source.readString();
            String items = source.readString();
            try {
                info.mPlayerSettings = settings == null ? null : new JSONObject(settings);
                info.mMediaMetadataArray = items == null ? null : new JSONArray(items);
            } catch (JSONException e) {
                // Text that is no JSON leaves the part null, which the validators refuse.
            }
            info.mPlayMediaType = source.readTypedObject(EHwMediaInfoType.CREATOR);
            info.mExtras = source.readBundle(PlayInfo.class.getClassLoader());
            return info;
        }

        @Override
        public PlayInfo[] newArray(int size) {
            return new PlayInfo[size];
        }
    };

    private JSONObject mPlayerSettings;
    private JSONArray mMediaMetadataArray;
    private EHwMediaInfoType mPlayMediaType;
    private Bundle mExtras;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPlayerSettings == null ? null : mPlayerSettings.toString());
        dest.writeString(mMediaMetadataArray == null ? null : mMediaMetadataArray.toString());
        dest.writeTypedObject(mPlayMediaType, flags);
        dest.writeBundle(mExtras);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public JSONObject getPlayerSettings() {
        return mPlayerSettings;
    }

    public JSONArray getMediaMetadataArray() {
        return mMediaMetadataArray;
    }

    public EHwMediaInfoType getPlayMediaType() {
        return mPlayMediaType;
    }

    /** The int extra under the key, 0 when there is none. */
    public int getInt(String key) {
        return mExtras == null ? 0 : mExtras.getInt(key);
    }

    @Override
    public String toString() {
        return "PlayInfo{type=" + mPlayMediaType + ", settings=" + mPlayerSettings + ", items="
                + (mMediaMetadataArray == null ? 0 : mMediaMetadataArray.length()) + ", extras=" + mExtras + "}";
    }
}
