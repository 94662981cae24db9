/*
 * Pairs a process id with a state value, both changeable through setters, and sends them across a
 * parcel as two ints, pid first.
 */
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which process holds the DLNA renderer, and in which state.
 */
public class GrabState implements Parcelable {
    public static final Parcelable.Creator<GrabState> CREATOR = new Parcelable.Creator<GrabState>() {
        @Override
        public GrabState createFromParcel(Parcel source) {
            // The argument order gives the pid and then the state, matching writeToParcel.
            return new GrabState(source.readInt(), source.readInt());
        }

        @Override
        public GrabState[] newArray(int size) {
            return new GrabState[size];
        }
    };

    private int mPid;
    private int mState;

    public GrabState(int pid, int state) {
        mPid = pid;
        mState = state;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mPid);
        dest.writeInt(mState);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getPid() {
        return mPid;
    }

    public void setPid(int pid) {
        mPid = pid;
    }

    public void setState(int state) {
        mState = state;
    }

    @Override
    public String toString() {
        // The state can be read back only through this string, since it has no getter.
        return "GrabState{pid=" + mPid + ", state=" + mState + "}";
    }
}
