package com.huawei.hwkitassistant.compatibility;

import com.huawei.hmskit.kit.api.ResponseEntity;

class VersionTableCallback implements com.huawei.hmskit.kitsupport.api.client.e {
    final CompatibleController parent;

    VersionTableCallback(CompatibleController parent) {
        this.parent = parent;
    }

    @Override
    public void a(int resultCode, String resultMsg, ResponseEntity responseEntity) {
           // resultMsg is dropped. The timeout cancellation happens in onLoadDataResult.
           parent.onLoadDataResult(resultCode, responseEntity);
    }
}
