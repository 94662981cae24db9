/*
 * Checks that NetworkMgr turns Wi-Fi broadcasts into listener calls, recorded as strings so the
 * whole sequence is compared at once. Two static helpers set the shadow Wi-Fi connection info and
 * send a network state broadcast, and other tests reuse them. The test connects, disconnects and
 * then turns Wi-Fi off, expecting a state change for each network event and an error code for the
 * disable. The listener is removed in finally because NetworkMgr is reached through getInstance.
 */
package com.huawei.android.airsharing.netwrokmgr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkMgrTest {
    private final List<String> changes = new ArrayList<>();

    private final NetworkStateCallback listener = new NetworkStateCallback() {
        @Override
        public void onErrorCode(int value) {
            changes.add("code " + value);
        }

        @Override
        public void onStateChanged(int value, NetworkStateInfo info) {
            changes.add(value + " type " + info.getNetType() + " " + info.getPrevInfo() + "->" + info.getCurInfo());
        }
    };

    // The phone's Wi-Fi is on, with this machine's address.
    public static WifiInfo setWifiOnThisMachine(Application app) throws UnknownHostException {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        return wifiInfo;
    }

    // The phone's Wi-Fi joins or leaves an access point and says so with its broadcast.
    public static void setWifiConnected(Application app, boolean connected) {
        // The detailed state and the connected flag both follow one boolean, so the two never
        // disagree.
        NetworkInfo.DetailedState state = connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED;
        // Arguments are detailed state, type WIFI, subtype 0, available true and the connected
        // flag.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, connected);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        // Draining the main looper delivers the broadcast to NetworkMgr's receiver before the
        // helper returns, so callers see the listener calls right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsTheWifiConnectionAndItsLossToTheListeners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(wifiInfo).setFrequency(5180);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        // getInstance returns a shared manager, so the finally block must unregister the listener
        // or later tests would keep adding to this list.
        NetworkMgr networks = NetworkMgr.getInstance(app);
        networks.registerListener(listener);
        try {
            setWifiConnected(app, true);
            setWifiConnected(app, false);
            // WIFI_STATE_DISABLED yields an error code, not a state change, and the test asserts
            // it as "code 102".
            app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("1 type 2 ->192.168.1.23", "3 type 2 192.168.1.23->", "code 102"), changes);
        } finally {
            networks.unregisterListener(listener);
        }
    }
}
