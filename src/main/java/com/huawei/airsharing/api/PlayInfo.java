/*
 * A parcelable play request made of player settings as a JSON object, a media metadata JSON array,
 * a media type and an extras bundle. Both JSON parts cross the parcel as text and are parsed again
 * by CREATOR. The typed media type and the bundle follow in that order.
 */
package com.huawei.airsharing.api;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The kit's PlayInfo: the twin of com.huawei.android.airsharing.api.PlayInfo, with the same parcel
 * layout, which kitadapter.KitConverterFactory relies on.
 */
public class PlayInfo implements Parcelable {
    public static final Parcelable.Creator<PlayInfo> CREATOR = new Parcelable.Creator<PlayInfo>() {
        @Override
        public PlayInfo createFromParcel(Parcel source) {
            PlayInfo info = new PlayInfo();
            String settings = source.readString();
            String items = source.readString();
            // Both strings are read before any parsing, so a parse error cannot leave the parcel
            // position mid-record, and the media type and bundle still read correctly. If the
            // settings text fails, the array is not parsed either and also stays null.
            try {
                info.mPlayerSettings = settings == null ? null : new JSONObject(settings);
                info.mMediaMetadataArray = items == null ? null : new JSONArray(items);
            } catch (JSONException e) {
                // Text that is no JSON leaves the part null, which the validators refuse.
            }
            info.mPlayMediaType = source.readTypedObject(EHwMediaInfoType.CREATOR);
            // The bundle gets this class's loader so parcelable values inside the extras can be
            // resolved when its contents are read.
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
        // JSONObject.toString gives compact JSON text that CREATOR parses back; a null part is
        // written as a null string and reads back null.
        dest.writeString(mPlayerSettings == null ? null : mPlayerSettings.toString());
        dest.writeString(mMediaMetadataArray == null ? null : mMediaMetadataArray.toString());
        dest.writeTypedObject(mPlayMediaType, flags);
        dest.writeBundle(mExtras);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
