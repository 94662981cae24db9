/*
 * Holds a client's reply to a PIN request as an action code and the entered code, and carries it
 * across a binder as an int followed by a string.
 */
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The answer to a PIN request: action 1 submits the code, 0 cancels. The kit twin
 * com.huawei.airsharing.api.AuthenticationInfo writes the same parcel layout.
 */
public class AuthenticationInfo implements Parcelable {
    public static final Parcelable.Creator<AuthenticationInfo> CREATOR = new Parcelable.Creator<AuthenticationInfo>() {
        @Override
        public AuthenticationInfo createFromParcel(Parcel source) {
            // The constructor's arguments are evaluated left to right, so the action is read
            // before the code, the same order writeToParcel writes them; swapping the writes would
            // swap the fields.
            return new AuthenticationInfo(source.readInt(), source.readString());
        }

        @Override
        public AuthenticationInfo[] newArray(int size) {
            return new AuthenticationInfo[size];
        }
    };

    private int mAuthAction;
    private String mAuthCode;

    public AuthenticationInfo(int authAction, String authCode) {
        mAuthAction = authAction;
        mAuthCode = authCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mAuthAction);
        dest.writeString(mAuthCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getAuthAction() {
        return mAuthAction;
    }

    public String getAuthCode() {
        return mAuthCode;
    }
}
