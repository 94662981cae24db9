/*
 * Callback that delivers an integer code together with a JSONObject result.
 */
package com.huawei.android.airsharing.hisight.connection;

import org.json.JSONObject;

public interface JsonCallback {
    void onResult(int code, JSONObject result);
}
