package com.huawei.android.airsharing.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.huawei.android.airsharing.util.UtilMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilManagerTest {
    private final List<Integer> apStates = new CopyOnWriteArrayList<>();

    private final List<Boolean> scansOver = new CopyOnWriteArrayList<>();

    private final IOnNetworkListener listener = new IOnNetworkListener() {
        @Override
        public void onWifiStateChange(int wifiState) {
        }

        @Override
        public void onApStateChange(int apState) {
            apStates.add(apState);
        }

        @Override
        public void onWifiRssiChange(int rssi) {
        }

        @Override
        public void onScanWifiOver() {
            scansOver.add(true);
        }
    };

    private static ScanResult network(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "02:00:00:00:00:0" + ssid.length();
        result.capabilities = capabilities;
        result.level = -50;
        result.frequency = 2437;
        return result;
    }

    // The group's threads report on their own loopers and the platform's broadcasts arrive on the
    // main one, so both are let run until the condition holds.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void buildsAGroupAndListsTheGroupsAScanFinds() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c1a2b");
        WifiManager wifi = app.getSystemService(WifiManager.class);
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(network("HwSharing-77AB", "[WPA2-PSK-CCMP]"),
                network("Cafe", "[ESS]"))));
        NetworkUtilManager groups = NetworkUtilManager.getInstance(app);
        groups.init();
        groups.addNetworkListener(listener);
        try {
            assertTrue(groups.buildAp("HwSharing", "12345678"));
            waitFor(() -> apStates.contains(NetworkUtil.WIFI_AP_ENABLED));
            assertEquals("HwSharing-1A2B", UtilMethod.removeSpecficChar(groups.getApConfig().SSID));
            assertTrue(groups.getApState(true));

            groups.scanWifi("HwSharing");
            waitFor(() -> !scansOver.isEmpty());
            assertEquals(1, groups.getMyScanResults().size());
            MyScanResult found = groups.getMyScanResults().get(0);
            assertEquals("HwSharing-77AB", found.mScanResult.SSID);
            assertEquals(NetworkUtil.SecurityType.SECURITY_PSK.ordinal(), found.mSecurityValue);

            wifi.setWifiEnabled(false);
            assertTrue(groups.closeGroup());
            waitFor(() -> apStates.contains(NetworkUtil.WIFI_AP_DISABLED));
            assertFalse(groups.getApState(false));
            // The Wi-Fi that was on before the group is on again.
            assertTrue(wifi.isWifiEnabled());
        } finally {
            groups.deInit();
        }
    }
}
