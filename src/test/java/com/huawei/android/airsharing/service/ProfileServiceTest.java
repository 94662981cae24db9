package com.huawei.android.airsharing.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.provider.Settings;

import castsink.CastSink;

import com.huawei.android.airsharing.api.AuthenticationInfo;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.database.ConnectionRecord;
import com.huawei.android.airsharing.database.DataBaseManager;
import com.huawei.android.airsharing.database.DataBaseManagerTest;
import com.huawei.android.airsharing.hisight.connection.ConnectionManager;
import com.huawei.android.airsharing.hisight.encoder.HostVideoEncoder;
import com.huawei.hwddmp.client.NearbyNetwork;
import com.huawei.profile.DeviceProfileService;
import com.huawei.profile.a.b.c;
import com.huawei.profile.connection.RemoteServiceManager;
import com.huawei.profile.profile.DeviceProfile;
import com.huawei.profile.subscription.deviceinfo.SubscribeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ProfileServiceTest {
    private static final int PID = 1200;

    private final Application app = RuntimeEnvironment.getApplication();

    private final TestClient client = new TestClient();

    @Test
    public void aTvThatTheProfileServiceDropsLosesItsTrust() throws Exception {
        // The host's part: a Cast+ TV on this machine, the phone's soft bus (its data bus service,
        // which the app looks for when its classes load), the device-profile service, the phone's
        // Wi-Fi, Bluetooth and video encoder, the user's consent, and the app's process.
        Binder dataBus = new Binder();
        ShadowServiceManager.addBinderService("DdmpDataBusService", IInterface.class, () -> dataBus);
        ReflectionHelpers.setStaticField(UtilTools.class, "authMsgServiceExists", true);
        DataBaseManagerTest.startFreshStore();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        CastSink sink = new CastSink("Study TV");
        System.setProperty(NearbyNetwork.PEERS_SETTING, sink.start());
        DeviceProfileService profiles = new DeviceProfileService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(RemoteServiceManager.SERVICE_ACTION).setPackage(RemoteServiceManager.SERVICE_PACKAGE),
                new ComponentName(RemoteServiceManager.SERVICE_PACKAGE, "DeviceProfileService"), profiles);
        ComponentName profileComponent = new ComponentName(app, ProfileService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(profileComponent),
                profileComponent, Robolectric.setupService(ProfileService.class).onBind(new Intent()));
        HostVideoEncoder.install();
        Settings.Secure.putInt(app.getContentResolver(), "projection_privacy_agree", 1);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, true));
        ShadowProcess.setPid(PID);
        Intent bind = new Intent(app, PlayerService.class);
        AidlPlayerManager player = (AidlPlayerManager) Robolectric.buildService(PlayerService.class, bind).create()
                .get().onBind(bind);

        // The app's device picker finds the TV and connects with the PIN the TV shows: the TV is
        // trusted and recorded.
        player.registerListener(PID, client);
        player.subscribeServers(PID, "1");
        assertTrue(player.setUsingCapability(PID, 48));
        assertTrue(player.startScan(PID, true));
        ProjectionDevice tv = client.awaitDevice("Study TV");
        assertTrue(player.getPlayerSource().connectDeviceById(tv.getIndication(), "airSharing"));
        TestClient.await(() -> client.heard.contains("event 3107"));
        assertTrue(player.setAuthenticationInfo(new AuthenticationInfo(1, sink.getDisplayedPin())));
        TestClient.await(sink::isRtspConnected);
        assertEquals(Collections.singletonList(new ConnectionRecord(sink.getUdid(), 1)),
                DataBaseManager.getInstance(app).getCastplusConnectionRecords(1, false, 0));
        // Once the TV's session is up, the engine follows the TV in the device-profile service
        // through ProfileService (the sink stand-in speaks no RTSP, so this step is taken here).
        profiles.putDeviceProfile("com.huawei.profile", profile(sink.getUdid()));
        c.J(app).a(client -> ((com.huawei.profile.a.b.a) client).a(
                SubscribeInfo.newBuilder().cD(8).devId(sink.getUdid()).kR(), new ProfileService(), new Bundle()));
        shadowOf(Looper.getMainLooper()).idle();

        // The device-profile service drops the TV: ProfileService hears op type 2.
        assertTrue(profiles.deleteDeviceProfile("com.huawei.profile", sink.getUdid()));
        TestClient.await(() -> DataBaseManager.getInstance(app).getCastplusConnectionRecords(1, false, 0).isEmpty());
        assertFalse(ConnectionManager.getInstance().getDeviceIds().contains(sink.getUdid()));
        sink.stop();
    }

    private static DeviceProfile profile(String udid) {
        DeviceProfile profile = new DeviceProfile();
        profile.setId(udid);
        return profile;
    }

}
