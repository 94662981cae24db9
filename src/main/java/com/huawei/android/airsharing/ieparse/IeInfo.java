/*
 * Holds the device id that IeParseTool sets while parsing a payload. It stays null until
 * setDeviceId is called.
 */
package com.huawei.android.airsharing.ieparse;

import com.huawei.android.airsharing.looper.Logger;

public final class IeInfo {
    private String mDeviceId = null;

    static {
        Logger.getInstance();
    }

    public IeInfo(String oui, String ouitype, String version) {
    }

    public final void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }

    public final String getDeviceId() {
        return mDeviceId;
    }
}
