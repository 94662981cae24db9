package com.huawei.profile.a.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.huawei.profile.DeviceProfileService;
import com.huawei.profile.connection.RemoteServiceManager;
import com.huawei.profile.profile.DeviceProfile;
import com.huawei.profile.subscription.deviceinfo.SubscribeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileHelperTest {
    /**
     * An app service subscribed to device-info changes.
     */
    public static class ChangeService extends com.huawei.profile.service.a {
        static final List<com.huawei.profile.subscription.deviceinfo.a> CHANGES = new ArrayList<>();

        @Override
        protected void h(List changedDevices) {
            CHANGES.addAll(changedDevices);
        }
    }

    @Test
    public void aPutDeviceIsStoredAndItsRemovalReachesTheSubscriber() {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: the device-profile service and the app's subscribed service.
        DeviceProfileService profileService = new DeviceProfileService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(RemoteServiceManager.SERVICE_ACTION).setPackage(RemoteServiceManager.SERVICE_PACKAGE),
                new ComponentName(RemoteServiceManager.SERVICE_PACKAGE, "DeviceProfileService"), profileService);
        ChangeService changeService = Robolectric.setupService(ChangeService.class);
        ComponentName subscriber = new ComponentName(app, ChangeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(subscriber),
                subscriber, changeService.onBind(new Intent()));

        DeviceProfile profile = new DeviceProfile();
        profile.setId("tv-udid");
        profile.addEntities(Collections.singletonMap("devType", "09C"));
        c.J(app).a(client -> ((a) client).a(profile));
        c.J(app).a(client -> ((a) client).a(SubscribeInfo.newBuilder().cD(8).devId("tv-udid").kR(),
                changeService, new Bundle()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(profileService.getProfile("tv-udid"));
        assertEquals("09C", profileService.getProfile("tv-udid").getEntities().get("devType"));

        profileService.deleteDeviceProfile("com.huawei.profile", "tv-udid");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ChangeService.CHANGES.size());
        assertEquals("tv-udid", ChangeService.CHANGES.get(0).getDeviceId());
        assertEquals(2, ChangeService.CHANGES.get(0).getOpType());
    }
}
