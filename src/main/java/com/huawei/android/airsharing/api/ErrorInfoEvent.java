/*
 * Carries an error code and a text message to a client as an Event subclass. After the Event
 * header they are written as an int and then a string, and the class has no getters.
 */
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error of the app-stream player (id 3600): 101 player control, 102 the sink has no app
 * stream, 104 access violation.
 */
public class ErrorInfoEvent extends Event {
    public static final Parcelable.Creator<ErrorInfoEvent> CREATOR = new Parcelable.Creator<ErrorInfoEvent>() {
        @Override
        public ErrorInfoEvent createFromParcel(Parcel source) {
            // Event.CREATOR must find this class's simple name in the header, or it returns a
            // different type and the cast fails.
            return (ErrorInfoEvent) Event.CREATOR.createFromParcel(source);
        }

        @Override
        public ErrorInfoEvent[] newArray(int size) {
            return new ErrorInfoEvent[size];
        }
    };

    private int mErrorCode;
    private String mInfo;

    public ErrorInfoEvent(int eventId, int errorCode, String info) {
        super(eventId);
        mErrorCode = errorCode;
        mInfo = info;
    }

    ErrorInfoEvent(int eventId, Parcel source) {
        // Arguments are evaluated left to right, so the code is read before the message, the same
        // order writeFields writes them.
        this(eventId, source.readInt(), source.readString());
    }

    @Override
    protected void writeFields(Parcel dest, int flags) {
        dest.writeInt(mErrorCode);
        dest.writeString(mInfo);
    }
}
