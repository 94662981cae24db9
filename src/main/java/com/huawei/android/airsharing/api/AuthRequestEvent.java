/*
 * Sends a device's authentication request to a client as an Event subclass. After the Event
 * header, the parcel holds the device as a typed object and then the auth type int.
 * Event.writeToParcel writes the header and calls writeFields, and Event.CREATOR reads the header
 * and calls the parcel constructor.
 */
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device asks the user: 3107 for a PIN, 3109 to agree to the connection.
 */
public class AuthRequestEvent extends Event {
    public static final Parcelable.Creator<AuthRequestEvent> CREATOR = new Parcelable.Creator<AuthRequestEvent>() {
        @Override
        public AuthRequestEvent createFromParcel(Parcel source) {
            return (AuthRequestEvent) Event.CREATOR.createFromParcel(source);
        }

        @Override
        public AuthRequestEvent[] newArray(int size) {
            return new AuthRequestEvent[size];
        }
    };

    private ProjectionDevice mDevice;
    private int mAuthType;

    public AuthRequestEvent(int eventId, ProjectionDevice device, int authType) {
        super(eventId);
        mDevice = device;
        mAuthType = authType;
    }

    AuthRequestEvent(int eventId, Parcel source) {
        // Java evaluates the arguments left to right, so the device is read before the int, the
        // same order writeFields writes them.
        this(eventId, source.readTypedObject(ProjectionDevice.CREATOR), source.readInt());
    }

    @Override
    protected void writeFields(Parcel dest, int flags) {
        dest.writeTypedObject(mDevice, flags);
        dest.writeInt(mAuthType);
    }

    public ProjectionDevice getDevice() {
        return mDevice;
    }

    public void setDevice(ProjectionDevice device) {
        mDevice = device;
    }

    public int getAuthType() {
        return mAuthType;
    }
}
