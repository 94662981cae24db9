/*
 * Reports the name, indication, media type, connection state and secure capability of the current
 * connection to a client. The object is built once through the constructor and sent as two strings
 * and then three ints. It has no getters, so its contents are read only from the parcel or through
 * toString.
 */
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of the current connection as a client asks for it. Media type: 0 none, 1 video,
 * 2 audio, 3 image. State: 1 connecting, 2 connected, 3 RTSP, 4 waiting for the sink's consent.
 */
public class ConnectionInfo implements Parcelable {
    public static final Parcelable.Creator<ConnectionInfo> CREATOR = new Parcelable.Creator<ConnectionInfo>() {
        @Override
        public ConnectionInfo createFromParcel(Parcel source) {
            // Java evaluates the constructor's arguments left to right, so the two strings and the
            // three ints come back in exactly the order writeToParcel wrote them.
            return new ConnectionInfo(source.readString(), source.readString(), source.readInt(), source.readInt(),
                    source.readInt());
        }

        @Override
        public ConnectionInfo[] newArray(int size) {
            return new ConnectionInfo[size];
        }
    };

    private String mName;
    private String mIndication;
    private int mMediaType;
    private int mConnectionState;
    private int mSecureCapability;

    public ConnectionInfo(String name, String indication, int mediaType, int connectionState, int secureCapability) {
        mName = name;
        mIndication = indication;
        mMediaType = mediaType;
        mConnectionState = connectionState;
        mSecureCapability = secureCapability;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mIndication);
        dest.writeInt(mMediaType);
        dest.writeInt(mConnectionState);
        dest.writeInt(mSecureCapability);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Name and indication pass through ApiUtil.maskName and ApiUtil.maskId before printing,
        // while the three ints are printed as stored.
        return "ConnectionInfo{name=" + ApiUtil.maskName(mName) + ", indication=" + ApiUtil.maskId(mIndication)
                + ", mediaType=" + mMediaType + ", state=" + mConnectionState + ", secure=" + mSecureCapability + "}";
    }
}
