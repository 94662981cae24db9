/*
 * Builds the kit_connect request: an empty body, and a header with a null session id.
 */
package com.huawei.hmskit.kit.api;

import org.json.JSONObject;

public class KitConnectRequest extends KitRequest {
    public KitConnectRequest(String hmsPkgName, String clientPkgName, int clientVersion) {
        super("kit_connect", hmsPkgName, clientPkgName, clientVersion, null);
    }

    @Override
    JSONObject buildBody() {
        return new JSONObject();
    }
}
