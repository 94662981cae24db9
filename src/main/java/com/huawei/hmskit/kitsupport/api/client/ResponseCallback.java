package com.huawei.hmskit.kitsupport.api.client;

import com.huawei.hmskit.kit.api.ResponseEntity;

/**
 * A callback may never be invoked, because requests dropped in KitApiClientImpl.sendAsync get no
 * result.
 */
public interface ResponseCallback {

    /**
     * Receives the result of a kit request.
     */
    void onResult(int retCode, String response, ResponseEntity exception);
}
