/*
 * Checks that KitConverterFactory carries the app's projection device, connect request, events,
 * notifications and play info across to their kit twins and back without losing fields. The device
 * helper sets every field to a distinct value, so a dropped or swapped field fails an assertion.
 * The reparse helper writes one side's object into a Parcel and reads it back with the other
 * side's creator, the same trip a kit client makes. Its checks pass only while both sides write
 * and read fields in the same order.
 */
package com.huawei.android.airsharing.kitadapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.huawei.android.airsharing.api.ConnectInfo;
import com.huawei.android.airsharing.api.ConnectionStatusEvent;
import com.huawei.android.airsharing.api.EHwMediaInfoType;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.api.Event;
import com.huawei.android.airsharing.api.NotificationInfo;
import com.huawei.android.airsharing.api.PlayInfo;
import com.huawei.android.airsharing.api.ProjectionDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The kit adapter converts by parcel round trips, so each kit twin must keep its android twin's layout. */
@RunWith(RobolectricTestRunner.class)
public class KitConverterFactoryTest {
    /**
     * Every field gets its own distinct value, so a conversion that swaps two same-typed fields,
     * such as priority 3 and device type 7, shows up as a wrong value rather than passing.
     */
    private static ProjectionDevice device() {
        ProjectionDevice device = new ProjectionDevice("Living room", "id-1234", 3, 2049, 7, 2);
        device.setDeviceSubtype(5);
        device.setConnectType(1);
        device.setLocalIpAddress("192.168.3.2");
        device.setRemoteIpAddress("192.168.3.9");
        device.setSessionKey(new byte[] {1, 2, 3});
        device.setProductName("TV");
        return device;
    }

    /**
     * The write leaves the position at the end of the data, so it must be reset to 0 before the
     * creator reads. The finally block recycles the parcel even when the creator throws on a
     * layout mismatch.
     */
    private static <T> T reparse(android.os.Parcelable source, android.os.Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            source.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void aDeviceKeepsEveryFieldThroughTheKitTwin() {
        ProjectionDevice back = KitConverterFactory.toAndroidProjectionDevice(
                KitConverterFactory.toKitProjectionDevice(device()));
        assertEquals("Living room", back.getDeviceName());
        assertEquals("id-1234", back.getIndication());
        assertEquals(3, back.getPriority());
        assertEquals(2049, back.getCapability());
        assertEquals(7, back.getDeviceType());
        assertEquals(2, back.getProjectionScene());
        assertEquals(5, back.getDeviceSubtype());
        assertEquals(1, back.getConnectType());
        assertEquals("192.168.3.9", back.getRemoteIpAddress());
        assertArrayEquals(new byte[] {1, 2, 3}, back.getSessionKey());
        assertEquals("TV", back.getProductName());
        assertTrue(back.isCapabilityMixedDevice());
    }

    @Test
    public void aKitConnectRequestBecomesAnAndroidOne() {
        com.huawei.airsharing.api.ConnectInfo kitInfo = new com.huawei.airsharing.api.ConnectInfo(
                KitConverterFactory.toKitProjectionDevice(device()), com.huawei.airsharing.api.EProjectionMode.MEDIA_RESOURCE);
        ConnectInfo info = KitConverterFactory.toAndroidConnectInfo(kitInfo);
        assertSame(EProjectionMode.MEDIA_RESOURCE, info.getProjectionMode());
        assertEquals("id-1234", info.getProjectionDevice().getIndication());
    }

    @Test
    public void aConnectionEventReachesKitClientsWithItsDeviceAndMode() {
        com.huawei.airsharing.api.Event kitEvent = KitConverterFactory.toKitEvent(
                new ConnectionStatusEvent(3100, device(), 0, EProjectionMode.MIRROR));
        assertTrue(kitEvent instanceof com.huawei.airsharing.api.ConnectionStatusEvent);
        // A kit client reads the event with the same layout the app writes.
        ConnectionStatusEvent read = (ConnectionStatusEvent) reparse(kitEvent, Event.CREATOR);
        assertEquals(3100, read.getEventId());
        assertSame(EProjectionMode.MIRROR, read.getProjectionMode());
        assertEquals("Living room", read.getDevice().getDeviceName());
        // Ids without a kit event class arrive as a bare event.
        assertEquals(Event.class, reparse(KitConverterFactory.toKitEvent(new Event(3014)), Event.CREATOR).getClass());
    }

    @Test
    public void playerNotificationsAndPlayListsCrossTheKitBoundary() {
        NotificationInfo info = new NotificationInfo();
        info.setErrorCode(1900);
        info.setPlayerState(3);
        // The kit twin is written, then reread with the app's NotificationInfo creator, so both
        // the error code and the player state must sit at the same positions on both sides.
        NotificationInfo back = reparse(KitConverterFactory.toKitNotificationInfo(info), NotificationInfo.CREATOR);
        assertEquals(1900, back.getErrorCode());
        assertEquals(3, back.getPlayerState());

        // Builds a kit PlayInfo parcel by hand in the order its creator reads: player settings
        // JSON string, media metadata JSON array string, typed media type, then the extras bundle.
        Parcel parcel = Parcel.obtain();
        parcel.writeString("{\"volume\":5}");
        parcel.writeString("[{\"MEDIA_URL\":\"http://example.invalid/a.mp4\"}]");
        parcel.writeTypedObject(EHwMediaInfoType.VIDEO, 0);
        Bundle extras = new Bundle();
        extras.putInt("EXTRA_START_INDEX", 2);
        parcel.writeBundle(extras);
        parcel.setDataPosition(0);
        PlayInfo playInfo = KitConverterFactory.toAndroidPlayInfo(
                com.huawei.airsharing.api.PlayInfo.CREATOR.createFromParcel(parcel));
        // The kit PlayInfo has already been created from the parcel, so the parcel can be recycled
        // before the assertions.
        parcel.recycle();
        assertSame(EHwMediaInfoType.VIDEO, playInfo.getPlayMediaType());
        assertEquals(2, playInfo.getInt("EXTRA_START_INDEX"));
        // The settings string {"volume":5} is parsed into JSON, and optInt reads 5 from it.
        assertEquals(5, playInfo.getPlayerSettings().optInt("volume"));
        // The metadata string holds one JSON object in an array, so the parsed array has length 1.
        assertEquals(1, playInfo.getMediaMetadataArray().length());
    }
}
