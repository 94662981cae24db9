/*
 * Tells a client how a connection to a device changed, as an Event subclass. After the Event
 * header it adds the device, an exception reason, the projection mode and an optional player
 * capability. Event.writeToParcel writes the header and then writeFields, and Event.CREATOR reads
 * the header and hands the rest to the parcel constructor.
 */
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A change of a connection: 3100 connected, 3101 failed, 3102 disconnected, 3104 to 3106
 * connecting, 3108 the kit is not certified.
 */
public class ConnectionStatusEvent extends Event {
    public static final Parcelable.Creator<ConnectionStatusEvent> CREATOR =
            new Parcelable.Creator<ConnectionStatusEvent>() {
        @Override
        public ConnectionStatusEvent createFromParcel(Parcel source) {
            return (ConnectionStatusEvent) Event.CREATOR.createFromParcel(source);
        }

        @Override
        public ConnectionStatusEvent[] newArray(int size) {
            return new ConnectionStatusEvent[size];
        }
    };

    private ProjectionDevice mDevice;
    private int mExceptionReason;
    private EProjectionMode mProjectionMode;
    private PlayerCapability mPlayerCapability;

    public ConnectionStatusEvent(int eventId, ProjectionDevice device) {
        // The short form uses reason 0 and no mode; the player capability stays null unless
        // setPlayerCapability is called.
        this(eventId, device, 0, null);
    }

    public ConnectionStatusEvent(int eventId, ProjectionDevice device, int exceptionReason,
            EProjectionMode projectionMode) {
        super(eventId);
        mDevice = device;
        mExceptionReason = exceptionReason;
        mProjectionMode = projectionMode;
    }

    ConnectionStatusEvent(int eventId, Parcel source) {
        // The first three fields are read as constructor arguments, left to right, and the player
        // capability only after this() returns, which keeps the read order equal to writeFields.
        this(eventId, source.readTypedObject(ProjectionDevice.CREATOR), source.readInt(),
                source.readTypedObject(EProjectionMode.CREATOR));
        mPlayerCapability = source.readTypedObject(PlayerCapability.CREATOR);
    }

    @Override
    protected void writeFields(Parcel dest, int flags) {
        dest.writeTypedObject(mDevice, flags);
        dest.writeInt(mExceptionReason);
        dest.writeTypedObject(mProjectionMode, flags);
        // writeTypedObject accepts null, so an event with no mode or player capability still makes
        // the round trip, with those fields null.
        dest.writeTypedObject(mPlayerCapability, flags);
    }

    public ProjectionDevice getDevice() {
        return mDevice;
    }

    public void setDevice(ProjectionDevice device) {
        mDevice = device;
    }

    public int getExceptionReason() {
        return mExceptionReason;
    }

    public EProjectionMode getProjectionMode() {
        return mProjectionMode;
    }

    public void setPlayerCapability(PlayerCapability playerCapability) {
        mPlayerCapability = playerCapability;
    }
}
