/*
 * Adapts the ApiClient response callback to CompatibleController, passing the result code and
 * entity to onLoadDataResult and dropping the result message.
 */
package com.huawei.hwkitassistant.compatibility;

import com.huawei.hmskit.kit.api.ResponseEntity;
import com.huawei.hmskit.kitsupport.api.client.ResponseCallback;

class VersionTableCallback implements ResponseCallback {
    final CompatibleController parent;

    VersionTableCallback(CompatibleController parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(int resultCode, String resultMsg, ResponseEntity responseEntity) {
           parent.onLoadDataResult(resultCode, responseEntity);
    }
}
