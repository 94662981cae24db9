/*
 * Base parcelable event with a polymorphic layout. The final writeToParcel writes the runtime
 * class's simple name, the event id, then whatever a subclass's writeFields adds. CREATOR reads
 * the name and id and picks the matching subclass parcel constructor to read the rest.
 */
package com.huawei.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The kit's Event: the twin of com.huawei.android.airsharing.api.Event, with the same parcel
 * layout, which kitadapter.KitConverterFactory relies on.
 */
public class Event implements Parcelable {
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            // The simple name selects the subtype; a subclass missing from the switch comes back
            // as a plain Event, and its extra fields stay unread in the parcel.
            String kind = source.readString();
            int eventId = source.readInt();
            // A null name is mapped to "" because switching on a null String throws
            // NullPointerException; it then falls to the default case.
            switch (kind == null ? "" : kind) {
                case "ConnectionStatusEvent":
                    return new ConnectionStatusEvent(eventId, source);
                case "AuthRequestEvent":
                    return new AuthRequestEvent(eventId, source);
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
        // The runtime class's simple name, for example "ConnectionStatusEvent", is the tag that
        // CREATOR switches on, so renaming a subclass changes its wire tag.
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
}
