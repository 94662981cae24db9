/*
 * Converts objects between the kit API package and the Android API package, which define
 * same-named parcelable types. Most conversions write the source into a Parcel and rebuild it
 * through the target class's CREATOR, so they rely on both classes using the same parcel layout;
 * events are instead rebuilt field by field according to their event id. Null input, and any
 * reflection or cast failure, gives null.
 */
package com.huawei.android.airsharing.kitadapter;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.airsharing.api.Event;
import com.huawei.airsharing.api.NotificationInfo;
import com.huawei.android.airsharing.api.AuthRequestEvent;
import com.huawei.android.airsharing.api.AuthenticationInfo;
import com.huawei.android.airsharing.api.ConfigInfo;
import com.huawei.android.airsharing.api.ConnectInfo;
import com.huawei.android.airsharing.api.ERepeatMode;
import com.huawei.android.airsharing.api.PlayInfo;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.looper.Logger;

public final class KitConverterFactory {
    private static Logger sLog = Logger.getInstance();

    public static ProjectionDevice toAndroidProjectionDevice(com.huawei.airsharing.api.ProjectionDevice source) {
        return (ProjectionDevice) cloneParcelable(source, ProjectionDevice.class);
    }

    public static com.huawei.airsharing.api.ProjectionDevice toKitProjectionDevice(ProjectionDevice source) {
        return (com.huawei.airsharing.api.ProjectionDevice) cloneParcelable(source, com.huawei.airsharing.api.ProjectionDevice.class);
    }

    /**
     * Builds a kit Event from an Android event; when the event object is not of the subclass its
     * id expects, the result falls back to a plain Event carrying only the id.
     */
    public static Event toKitEvent(com.huawei.android.airsharing.api.Event event) {
        if (event == null) {
            sLog.e("KitConverterFactory", "createKitEvent param is null");
            return null;
        }
        int eventId = event.getEventId();
        sLog.i("KitConverterFactory", new StringBuilder("createKitEvent event id is ").append(eventId).toString());
        switch (eventId) {
            // These six ids expect a ConnectionStatusEvent; 3103 is not listed, so it takes the
            // default branch and becomes a plain Event(3103).
            case 3100:
            case 3101:
            case 3102:
            case 3104:
            case 3105:
            case 3106:
                if (event instanceof com.huawei.android.airsharing.api.ConnectionStatusEvent) {
                    com.huawei.android.airsharing.api.ConnectionStatusEvent connEvent = (com.huawei.android.airsharing.api.ConnectionStatusEvent) event;
                    // The device and the projection mode are each converted by their own parcel
                    // round trip, while the exception reason passes through as is.
                    return new com.huawei.airsharing.api.ConnectionStatusEvent(eventId, toKitProjectionDevice(connEvent.getDevice()), connEvent.getExceptionReason(), (com.huawei.airsharing.api.EProjectionMode) cloneParcelable(connEvent.getProjectionMode(), com.huawei.airsharing.api.EProjectionMode.class));
                }
                sLog.e("KitConverterFactory", "event instanceof ConnectionStatusEvent error");
                // Example: id 3100 arriving as a plain Android Event gives a kit Event(3100) with
                // no device data.
                return new Event(eventId);
            case 3107:
                if (event instanceof AuthRequestEvent) {
                    AuthRequestEvent authRequestEvent = (AuthRequestEvent) event;
                    // The auth type passes through unchanged; only the device needs conversion.
                    return new com.huawei.airsharing.api.AuthRequestEvent(eventId, toKitProjectionDevice(authRequestEvent.getDevice()), authRequestEvent.getAuthType());
                }
                sLog.e("KitConverterFactory", "event instanceof AuthRequestEvent error");
                return new Event(eventId);
            default:
                return new Event(eventId);
        }
    }

    public static ConnectInfo toAndroidConnectInfo(com.huawei.airsharing.api.ConnectInfo connectInfo) {
        if (connectInfo == null) {
            sLog.e("KitConverterFactory", "createConnectInfo param is null");
            return null;
        }
        // Either part becomes null if its source field is null, and the ConnectInfo is still
        // built.
        return new ConnectInfo(toAndroidProjectionDevice(connectInfo.getProjectionDevice()), (com.huawei.android.airsharing.api.EProjectionMode) cloneParcelable(connectInfo.getProjectionMode(), com.huawei.android.airsharing.api.EProjectionMode.class));
    }

    public static NotificationInfo toKitNotificationInfo(com.huawei.android.airsharing.api.NotificationInfo notificationInfo) {
        return (NotificationInfo) cloneParcelable(notificationInfo, NotificationInfo.class);
    }

    public static PlayInfo toAndroidPlayInfo(com.huawei.airsharing.api.PlayInfo source) {
        return (PlayInfo) cloneParcelable(source, PlayInfo.class);
    }

    public static ERepeatMode toAndroidRepeatMode(com.huawei.airsharing.api.ERepeatMode repeatMode) {
        return (ERepeatMode) cloneParcelable(repeatMode, ERepeatMode.class);
    }

    public static AuthenticationInfo toAndroidAuthenticationInfo(com.huawei.airsharing.api.AuthenticationInfo authenticationInfo) {
        return (AuthenticationInfo) cloneParcelable(authenticationInfo, AuthenticationInfo.class);
    }

    public static ConfigInfo toAndroidConfigInfo(com.huawei.airsharing.api.ConfigInfo configInfo) {
        return (ConfigInfo) cloneParcelable(configInfo, ConfigInfo.class);
    }

    // Writes the source to a parcel and reads it back through the CREATOR of the target class
    private static Parcelable cloneParcelable(Parcelable source, Class parcelableClass) {
        // A null source returns before any Parcel is obtained, so the finally block never recycles
        // a parcel that was not taken.
        if (source == null) {
            sLog.e("KitConverterFactory", "createParcelObject param is null");
            return null;
        }
        sLog.i("KitConverterFactory", new StringBuilder("createParcelObject :").append(parcelableClass.getName()).toString());
        Parcel parcel = Parcel.obtain();
        Parcelable parcelable = null;
        try {
            // Flags 0 writes the object as a plain value rather than as a return value.
            source.writeToParcel(parcel, 0);
            // Rewinds to the start so createFromParcel reads what was just written; without it,
            // the read would begin at the end of the data.
            parcel.setDataPosition(0);
            // getDeclaredField finds only a CREATOR declared on the target class itself, not one
            // inherited from a superclass; get(null) reads it as a static field.
            Object creator = parcelableClass.getDeclaredField("CREATOR").get(null);
            if (creator instanceof Parcelable.Creator) {
                // cast throws ClassCastException if the creator builds some other type, and the
                // catch below turns that into a null result.
                parcelable = (Parcelable) parcelableClass.cast(((Parcelable.Creator) creator).createFromParcel(parcel));
            } else {
                sLog.e("KitConverterFactory", "error : did not find creator instance in " + parcelableClass.getName() + ", or creator is not instance of Parcelable.Creator");
                parcelable = null;
            }
        } catch (NoSuchFieldException e) {
            sLog.e("KitConverterFactory", "error : " + e.toString());
        } catch (IllegalAccessException e2) {
            sLog.e("KitConverterFactory", "error : " + e2.toString());
        } catch (ClassCastException e3) {
            sLog.e("KitConverterFactory", "error : " + e3.toString());
        } finally {
            // The parcel returns to the pool on every path, including exceptions from
            // writeToParcel or createFromParcel that are not caught here and propagate.
            parcel.recycle();
        }
        return parcelable;
    }
}
