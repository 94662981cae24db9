/*
 * Wraps a display found through the platform display manager as a MiraCastDisplay. Name and
 * address are read live from the held DeviceInfo. Readiness is checked by asking the display
 * manager, through reflection, for its current list of available displays and looking for this
 * device's address in that list. The engine singleton must already hold a context when an instance
 * is built.
 */
package com.huawei.android.airsharing.miracast;

import android.util.Log;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.reflect.DeviceInfo;
import com.huawei.android.airsharing.reflect.ReflectDisplayManager;
import com.huawei.android.airsharing.reflect.WifiDisplayStatus;

import java.lang.reflect.InvocationTargetException;

public final class DisplayManagerDisplay extends MiraCastDisplay {
    private ReflectDisplayManager displayManager = null;
    private DeviceInfo deviceInfo = null;

    public DisplayManagerDisplay(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        // The wrapper is built from the engine's "display" system service, so
        // MiracastEngine.getInstance() must already have a context at this point.
        this.displayManager = new ReflectDisplayManager(MiracastEngine.getInstance().getContext().getSystemService("display"));
    }

    @Override
    public final void setDeviceName(String deviceName) {
        // The value goes into the inherited field only, while getDeviceName reads from deviceInfo,
        // so this setter does not change what getDeviceName returns.
        this.deviceName = deviceName;
    }

    @Override
    public final String getDeviceAddress() {
        return this.deviceInfo.getDeviceAddress();
    }

    @Override
    public final String getDeviceName() {
        return this.deviceInfo.getDeviceName();
    }

    @Override
    public final int getConnectionStatus() {
        return this.mConnectionStatus;
    }

    @Override
    public final void setConnectionStatus(int status) {
        this.mConnectionStatus = status;
    }

    @Override
    public final String toString() {
        // The name is passed through ApiUtil.convertIdForPackage before it goes into the string,
        // and the alias is appended only when it is non-null.
        String str = "deviceName: " + ApiUtil.convertIdForPackage(this.deviceInfo.getDeviceName());
        str = str + ", capability " + getCapability() + ", device type " + getDeviceType();
        if (this.deviceInfo.getAlias() != null) {
            str = str + ", alias " + this.deviceInfo.getAlias();
        }
        return str + ", isAvailable " + this.deviceInfo.isAvailable() + ", canConnect " + this.deviceInfo.canConnect() + ", isRemembered " + this.deviceInfo.isRemembered();
    }

    @Override
    public final boolean isReadyConnect() {
        // Starting from the empty array means that any caught reflection failure below leaves the
        // result at false.
        DeviceInfo[] availableDisplays = DeviceInfo.EMPTY_ARRAY;
        WifiDisplayStatus status = this.displayManager.getWifiDisplayStatus();
        Log.d("MiraCastDisplayBase", "in isReadyConnect");
        try {
            // getAvailableDisplays is looked up on the class from
            // WifiDisplayStatus.getDisplayManagerClass() and invoked on the raw status object;
            // DeviceInfo.fromObjects wraps the returned objects.
            availableDisplays = DeviceInfo.fromObjects((Object[]) WifiDisplayStatus.getDisplayManagerClass().getMethod("getAvailableDisplays", new Class[0]).invoke(status.getRawStatus(), new Object[0]));
            String deviceAddress = this.deviceInfo.getDeviceAddress();
            int length = availableDisplays.length;
            for (int i = 0; i < length; i++) {
                // The match is an exact string comparison of addresses, and the first hit returns
                // true at once.
                if (availableDisplays[i].getDeviceAddress().equals(deviceAddress)) {
                    Log.i("MiraCastDisplayBase", "in IsReadyConnect os version jelly_bean isAvailable = " + true);
                    return true;
                }
            }
            Log.i("MiraCastDisplayBase", "in IsReadyConnect os version jelly_bean isAvailable = " + false);
        } catch (IllegalArgumentException e) {
            Log.w("MiraCastDisplayBase", "IllegalArgumentException");
        } catch (InvocationTargetException e2) {
            Log.w("MiraCastDisplayBase", "InvocationTargetException");
        } catch (NoSuchMethodException e3) {
            Log.w("MiraCastDisplayBase", "NoSuchMethodException");
        } catch (IllegalAccessException e4) {
            Log.w("MiraCastDisplayBase", "IllegalAccessException");
        }
        return false;
    }
}
