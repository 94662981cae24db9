/*
 * Forwards the service's reply to the disconnect request into
 * KitApiClientImpl.onDisconnectionResult, which unbinds and resets the status whatever the reply
 * code is.
 */
package com.huawei.hmskit.kitsupport.api.client;

import com.huawei.hmskit.kit.api.ResponseEntity;

class DisconnectCallback implements ResponseCallback {

    final KitApiClientImpl client;

    DisconnectCallback(KitApiClientImpl client) {
        this.client = client;
    }

    @Override
    public void onResult(int rtnCode, String errMsg, ResponseEntity entity) {
        client.onDisconnectionResult(rtnCode, errMsg, entity);
    }
}
