package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An event sent to clients. The parcel starts with the simple class name and the id, so CREATOR
 * rebuilds the subclass that was written. The kit twin com.huawei.airsharing.api.Event and its
 * subclasses write the same layout.
 */
public class Event implements Parcelable {
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            String kind = source.readString();
            int eventId = source.readInt();
            switch (kind == null ? "" : kind) {
                case "ConnectionStatusEvent":
                    return new ConnectionStatusEvent(eventId, source);
                case "AuthRequestEvent":
                    return new AuthRequestEvent(eventId, source);
                case "ErrorInfoEvent":
                    return new ErrorInfoEvent(eventId, source);
                case "GrabStateChangedEvent":
                    return new GrabStateChangedEvent(eventId, source);
                default:
                    return new Event(eventId);
            }
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    private final int mEventId;

    public Event(int eventId) {
        mEventId = eventId;
    }

    public int getEventId() {
        return mEventId;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getClass().getSimpleName());
        dest.writeInt(mEventId);
        writeFields(dest, flags);
    }

    /** Writes what a subclass adds, in the order its parcel constructor reads it. */
    protected void writeFields(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + mEventId + "}";
    }
}
