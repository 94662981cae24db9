/*
 * Handles the delayed bind-timeout message posted on the main looper. When code 2 fires while the
 * client is still binding (status 5), the client is reset to not connected and
 * ConnectionResult(12) goes to the failure listener.
 */
package com.huawei.hmskit.kitsupport.api.client;

import android.os.Handler;
import android.os.Message;

import com.huawei.hmskit.kitsupport.log.HMSLog;

class BindTimeoutCallback implements Handler.Callback {

    final KitApiClientImpl client;

    BindTimeoutCallback(KitApiClientImpl client) {
        this.client = client;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg != null && msg.what == 2) {
            HMSLog.e("KitApiClientImpl", "In connect, bind core service time out");
            // A status other than 5 means onServiceConnected or disconnect already moved the
            // client on, so the message is only consumed.
            if (client.connectionStatus.get() == 5) {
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
