package com.huawei.hmskit.kit.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks whether the app with the given uid is signed with an authorized signature.
 */
public class KitCheckAuthSignatureRequest extends KitRequest {
    private final int appUid;

    public KitCheckAuthSignatureRequest(int appUid, String hmsPkgName, String sessionId, String clientPkgName,
        int clientVersion) {
        super("kit_check_authorized_signature", hmsPkgName, clientPkgName, clientVersion, sessionId);
        this.appUid = appUid;
    }

    @Override
    JSONObject buildBody() throws JSONException {
        JSONObject body = new JSONObject();
        body.put("app_uid", appUid);
        return body;
    }
}
