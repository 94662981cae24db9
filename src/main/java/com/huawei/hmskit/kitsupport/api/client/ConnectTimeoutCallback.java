/*
 * Handles the delayed connect-timeout message on the main looper. When code 3 fires while the
 * client is still waiting for the connect reply (status 2), the client is reset to not connected
 * and ConnectionResult(12) is reported.
 */
package com.huawei.hmskit.kitsupport.api.client;

import android.os.Handler;
import android.os.Message;

import com.huawei.hmskit.kitsupport.log.HMSLog;

class ConnectTimeoutCallback implements Handler.Callback {

    final KitApiClientImpl client;

    ConnectTimeoutCallback(KitApiClientImpl client) {
        this.client = client;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg != null && msg.what == 3) {
            HMSLog.e("KitApiClientImpl", "In kit connect, process time out");
            // If onResult or disconnect already changed the status, no failure is reported.
            if (client.connectionStatus.get() == 2) {
                client.setConnectionStatus(1);
                if (client.resultListener != null) {
                    client.resultListener.onConnectionFailed(
                            new ConnectionResult(12));
                }
            }
            return true;
        }
        return false;
    }
}
