/*
 * Carries a projection device and an auth type as an Event subclass. The base Event writes the
 * class name and event id, then writeFields appends the device and the type. Event.CREATOR
 * switches on that name and calls the package-private parcel constructor here to read the rest.
 */
package com.huawei.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The kit's AuthRequestEvent: the twin of com.huawei.android.airsharing.api.AuthRequestEvent, with
 * the same parcel layout, which kitadapter.KitConverterFactory relies on.
 */
public class AuthRequestEvent extends Event {
    public static final Parcelable.Creator<AuthRequestEvent> CREATOR = new Parcelable.Creator<AuthRequestEvent>() {
        @Override
        public AuthRequestEvent createFromParcel(Parcel source) {
            // Delegates to Event.CREATOR so the leading name and id are consumed first; the cast
            // holds only when the parcel's leading name is "AuthRequestEvent".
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
        // Reads the device and then the type, the order writeFields writes them; this relies on
        // Java evaluating constructor arguments left to right.
        this(eventId, source.readTypedObject(ProjectionDevice.CREATOR), source.readInt());
    }

    @Override
    protected void writeFields(Parcel dest, int flags) {
        dest.writeTypedObject(mDevice, flags);
        dest.writeInt(mAuthType);
    }
}
