package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * The audio and video abilities of the sink's player, as negotiated for an app-stream connection:
 * each map goes from a capability name to its value. The kit twin
 * com.huawei.airsharing.api.PlayerCapability writes the same parcel layout.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public class PlayerCapability implements Parcelable {
    public static final Parcelable.Creator<PlayerCapability> CREATOR = new Parcelable.Creator<PlayerCapability>() {
        @Override
        public PlayerCapability createFromParcel(Parcel source) {
            return new PlayerCapability(source.readHashMap(null), source.readHashMap(null));
        }

        @Override
        public PlayerCapability[] newArray(int size) {
            return new PlayerCapability[size];
        }
    };

    private HashMap<String, Integer> mAudioCapability;
    private HashMap<String, Integer> mVideoCapability;

    public PlayerCapability(HashMap<String, Integer> audioCapability, HashMap<String, Integer> videoCapability) {
        mAudioCapability = audioCapability;
        mVideoCapability = videoCapability;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(mAudioCapability);
        dest.writeMap(mVideoCapability);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
