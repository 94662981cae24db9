package com.huawei.android.airsharing.miracast;

import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.WifiDisplayStatus;

import com.huawei.android.hardware.display.WifiDisplayService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplayManagerGlobal;

/**
 * The host's part for Wi-Fi Display: the framework's display service answers the Wi-Fi Display
 * calls through the Wi-Fi Display service stand-in, as the phone's display service would. Robolectric
 * takes it from robolectric.properties for every test and for the start.
 */
@Implements(value = DisplayManagerGlobal.class, isInAndroidSdk = false)
public class WifiDisplayHostShadow extends ShadowDisplayManagerGlobal {
    private static WifiDisplayService service() {
        return WifiDisplayService.getInstance(RuntimeEnvironment.getApplication());
    }

    @Implementation
    @Override
    protected WifiDisplayStatus getWifiDisplayStatus() {
        return service().getStatus();
    }

    @Implementation
    protected void startWifiDisplayScan() {
        service().startScan();
    }

    @Implementation
    protected void stopWifiDisplayScan() {
        service().stopScan();
    }

    @Implementation
    protected void connectWifiDisplay(String address) {
        service().connect(address, null);
    }

    @Implementation
    protected void disconnectWifiDisplay() {
        service().disconnect();
    }

    @Implementation
    protected void pauseWifiDisplay() {
        service().pause();
    }

    @Implementation
    protected void resumeWifiDisplay() {
        service().resume();
    }
}
