/*
 * Builds the kit_query_version_table request: the header carries the session and client version,
 * and the body carries only request_key.
 */
package com.huawei.hmskit.kit.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the SDK/service compatibility table kept under requestKey.
 */
public class KitGetVersionTableRequest extends KitRequest {
    private final String requestKey;

    public KitGetVersionTableRequest(String hmsPkgName, String sessionId, String clientPkgName, int clientVersion,
        String requestKey) {
        super("kit_query_version_table", hmsPkgName, clientPkgName, clientVersion, sessionId);
        this.requestKey = requestKey;
    }

    @Override
    JSONObject buildBody() throws JSONException {
        JSONObject body = new JSONObject();
        // A null key removes request_key from the body, since JSONObject.put drops a key whose
        // value is null.
        body.put("request_key", requestKey);
        return body;
    }
}
