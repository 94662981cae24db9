package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The answer to requestCapability: error code 1 for success (101 unsupported, 103 no virtual
 * display, 104 no soft bus) and the id of the display that was made, if any.
 */
public class CapabilityResponse implements Parcelable {
    public static final Parcelable.Creator<CapabilityResponse> CREATOR = new Parcelable.Creator<CapabilityResponse>() {
        @Override
        public CapabilityResponse createFromParcel(Parcel source) {
            return new CapabilityResponse(source.readInt(), source.readInt());
        }

        @Override
        public CapabilityResponse[] newArray(int size) {
            return new CapabilityResponse[size];
        }
    };

    private int mErrorCode;
    private int mDisplayId;

    public CapabilityResponse(int errorCode, int displayId) {
        mErrorCode = errorCode;
        mDisplayId = displayId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mErrorCode);
        dest.writeInt(mDisplayId);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
