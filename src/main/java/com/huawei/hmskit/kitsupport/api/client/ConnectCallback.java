/*
 * Forwards the service's reply to the connect request into KitApiClientImpl.onResult, which
 * cancels the connect timer and settles the connection state.
 */
package com.huawei.hmskit.kitsupport.api.client;

import com.huawei.hmskit.kit.api.ResponseEntity;

class ConnectCallback implements ResponseCallback {

    final KitApiClientImpl client;

    ConnectCallback(KitApiClientImpl client) {
        this.client = client;
    }

    @Override
    public void onResult(int resultCode, String status, ResponseEntity entity) {
        client.onResult(resultCode, status, entity);
    }
}
