package com.huawei.android.airsharing.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.huawei.android.airsharing.api.HwServer;
import com.huawei.android.airsharing.api.IEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClockShadow.class)
public class ScreenSharingManagerTest {
    private static final String TYPE = "com.example.screen";

    @Test
    public void aServerAtItsLimitRefusesTheClientWhichGivesUpWaiting() throws Exception {
        // The host's part: the app is a system app, and the phone's Wi-Fi has this machine's address.
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        List<Integer> events = new CopyOnWriteArrayList<>();
        IEventListener listener = new IEventListener() {
            @Override
            public boolean onEvent(int eventId, String type) {
                events.add(eventId);
                return true;
            }
        };

        ScreenSharingManager manager = ScreenSharingManager.getInstance(app);
        manager.setHwSharingListener(listener);
        assertTrue(manager.startServer("Living room", TYPE));
        manager.subscribServers(TYPE);
        manager.setNumLimited(0);
        try {
            HwServer server = manager.getServerList().get(0);
            assertEquals(11, manager.connectToServer(server));
            assertEquals(0, manager.getClientCount(0));
            // 60: the server was found; 11: its answer, a refusal; no client came.
            assertEquals(List.of(60, 11), events);
        } finally {
            manager.setNumLimited(8);
            manager.unsubscribServers();
            manager.stopServer();
            manager.clsHwSharingListener(listener);
        }
    }
}
