package com.huawei.hmskit.kit.api;

import com.huawei.hms.kit.aidl.IKitAIDLCallback;
import com.huawei.hms.kit.aidl.KitDataBuffer;
import com.huawei.hmskit.kit.message.KitMessageCenter;
import com.huawei.hmskit.kitsupport.api.client.ResponseCallback;
import com.huawei.hmskit.kitsupport.log.HMSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The binder that receives the kit host's reply to one request. The reply's header gives the
 * api_name, the status_code and a status object (error_code, error_reason); its body fills the
 * response entity. A reply that cannot be read reaches the callback with status code -1.
 */
public class KitResponseCallback extends IKitAIDLCallback.Stub {
    private final ResponseCallback callback;

    public KitResponseCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(KitDataBuffer response) {
        String json = response != null && response.getData() != null ? response.getData() : "";
        ResponseEntity entity = KitMessageCenter.getInstance().getRespEntity(json);
        int statusCode = -1;
        String status = "";
        try {
            JSONObject message = new JSONObject(json);
            JSONObject header = message.getJSONObject("header");
            statusCode = header.getInt("status_code");
            JSONObject statusObject = header.optJSONObject("status");
            status = statusObject != null ? statusObject.toString() : "";
            JSONObject body = message.optJSONObject("body");
            if (entity != null && body != null) {
                entity.parseBody(body);
            }
        } catch (JSONException e) {
            HMSLog.e("KitResponseCallback", "parse kit reply failed. " + e.getMessage());
        }
        if (callback != null) {
            callback.onResult(statusCode, status, entity);
        }
    }
}
