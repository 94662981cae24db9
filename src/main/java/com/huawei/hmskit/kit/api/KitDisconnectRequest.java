/*
 * Builds the kit_disconnect request with an empty body; unlike connect, its header carries the
 * given session id.
 */
package com.huawei.hmskit.kit.api;

import org.json.JSONObject;

public class KitDisconnectRequest extends KitRequest {
    public KitDisconnectRequest(String hmsPkgName, String clientPkgName, int clientVersion, String sessionId) {
        super("kit_disconnect", hmsPkgName, clientPkgName, clientVersion, sessionId);
    }

    @Override
    JSONObject buildBody() {
        return new JSONObject();
    }
}
