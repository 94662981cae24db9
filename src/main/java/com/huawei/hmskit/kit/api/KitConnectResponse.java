/*
 * Reads the session id from the kit_connect reply body; it is null when the reply carries none.
 */
package com.huawei.hmskit.kit.api;

import org.json.JSONObject;

public class KitConnectResponse extends ResponseEntity {
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void parseBody(JSONObject body) {
        sessionId = body.optString("session_id", null);
    }
}
