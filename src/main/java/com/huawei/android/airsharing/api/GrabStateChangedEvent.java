/*
 * Carries a GrabState to a client as an Event subclass. It is written after the Event header as
 * one typed object and rebuilt through Event.CREATOR and the package-private parcel constructor.
 */
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The DLNA renderer changed hands (id 3014).
 */
public class GrabStateChangedEvent extends Event {
    public static final Parcelable.Creator<GrabStateChangedEvent> CREATOR =
            new Parcelable.Creator<GrabStateChangedEvent>() {
        @Override
        public GrabStateChangedEvent createFromParcel(Parcel source) {
            return (GrabStateChangedEvent) Event.CREATOR.createFromParcel(source);
        }

        @Override
        public GrabStateChangedEvent[] newArray(int size) {
            return new GrabStateChangedEvent[size];
        }
    };

    private GrabState mGrabState;

    public GrabStateChangedEvent(int eventId, GrabState grabState) {
        super(eventId);
        mGrabState = grabState;
    }

    GrabStateChangedEvent(int eventId, Parcel source) {
        this(eventId, source.readTypedObject(GrabState.CREATOR));
    }

    @Override
    protected void writeFields(Parcel dest, int flags) {
        // The grab state may be null; writeTypedObject marks it so that readTypedObject in the
        // parcel constructor returns null.
        dest.writeTypedObject(mGrabState, flags);
    }
}
