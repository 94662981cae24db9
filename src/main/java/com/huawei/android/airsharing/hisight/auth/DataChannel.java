/*
 * Contract for a link to one peer device: connect, send raw bytes, disconnect and close.
 */
package com.huawei.android.airsharing.hisight.auth;

import com.huawei.android.airsharing.hisight.HiSightDevice;

public interface DataChannel {
    boolean closeChannel();

    boolean connectDevice(HiSightDevice device);

    boolean disconnectDevice();

    boolean sendData(byte[] data);
}
