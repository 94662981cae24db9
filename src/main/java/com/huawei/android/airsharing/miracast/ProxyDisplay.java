/*
 * Wraps a sink reached through a proxy path as a MiraCastDisplay. Name, address and connectability
 * come directly from the held DeviceInfo, and readiness is just its canConnect flag.
 */
package com.huawei.android.airsharing.miracast;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.reflect.DeviceInfo;
import com.huawei.android.airsharing.reflect.ReflectDisplayManager;

public final class ProxyDisplay extends MiraCastDisplay {
    private static Logger sLog = Logger.getInstance();
    private ReflectDisplayManager displayManager = null;
    private DeviceInfo deviceInfo = null;

    public ProxyDisplay(DeviceInfo deviceInfo) {
        // Building the display manager needs the engine singleton to already hold a context.
        this.displayManager = new ReflectDisplayManager(MiracastEngine.getInstance().getContext().getSystemService("display"));
        this.deviceInfo = deviceInfo;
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
    public final String toString() {
        String str = "deviceName: " + ApiUtil.convertIdForPackage(this.deviceInfo.getDeviceName());
        str = str + ", capability " + getCapability() + ", device type " + getDeviceType();
        if (this.deviceInfo.getAlias() != null) {
            str = str + ", alias " + this.deviceInfo.getAlias();
        }
        return str + ", isAvailable " + this.deviceInfo.isAvailable() + ", canConnect " + this.deviceInfo.canConnect() + ", isRemembered " + this.deviceInfo.isRemembered();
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
    public final void setDeviceName(String deviceName) {
        // The argument is ignored; the field is refreshed from deviceInfo's name instead.
        this.deviceName = this.deviceInfo.getDeviceName();
    }

    @Override
    public final boolean isReadyConnect() {
        // Unlike DisplayManagerDisplay, this asks no service and uses only the cached DeviceInfo
        // flag.
        return this.deviceInfo.canConnect();
    }
}
