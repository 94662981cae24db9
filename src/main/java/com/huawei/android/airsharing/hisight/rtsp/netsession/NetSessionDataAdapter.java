/*
 * Bridges the channel's data callback to NetSession.onDataReceived, which decrypts the bytes when
 * needed and queues them for the listener.
 */
package com.huawei.android.airsharing.hisight.rtsp.netsession;

import com.huawei.android.airsharing.hisight.channel.DataCallback;

final class NetSessionDataAdapter implements DataCallback {
    private final NetSession netSession;

    NetSessionDataAdapter(NetSession netSession) {
        this.netSession = netSession;
    }

    @Override
    public final void onData(byte[] db, long cost) {
        this.netSession.onDataReceived(db);
    }
}
