/*
 * Adapts the channel's DataCallback to RemoteControlServer: each received byte array is handed to
 * server.postData, and the connection handle conn is not passed on.
 */
package com.huawei.android.airsharing.hisight.remotecontrol;

import com.huawei.android.airsharing.hisight.channel.DataCallback;

/**
 * 接收数据
 *
 */
final class DataReceiver implements DataCallback {

    private final RemoteControlServer server;

    DataReceiver(RemoteControlServer manager) {
        this.server = manager;
    }

    @Override
    public final void onData(byte[] data, long conn) {
        server.postData(data);
    }
}
