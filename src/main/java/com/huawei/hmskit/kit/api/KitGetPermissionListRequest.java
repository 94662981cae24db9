/*
 * Builds the kit_query_permission_list request, whose body names the app by package name, uid and
 * app id.
 */
package com.huawei.hmskit.kit.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the permissions granted to the app with the given uid and app id.
 */
public class KitGetPermissionListRequest extends KitRequest {
    private final String packageName;
    private final int appUid;
    private final String appId;

    public KitGetPermissionListRequest(String packageName, int appUid, String appId, String sessionId,
        String hmsPkgName, String clientPkgName) {
        // The header's client version is fixed at 0; this constructor takes no version from the
        // caller.
        super("kit_query_permission_list", hmsPkgName, clientPkgName, 0, sessionId);
        this.packageName = packageName;
        this.appUid = appUid;
        this.appId = appId;
    }

    @Override
    JSONObject buildBody() throws JSONException {
        JSONObject body = new JSONObject();
        // JSONObject.put removes the key for a null value, so a null package name or app id is
        // left out of the body and not sent as JSON null.
        body.put("package_name", packageName);
        body.put("app_uid", appUid);
        body.put("app_id", appId);
        return body;
    }
}
