package com.huawei.hmskit.kit.api;

import com.huawei.hmskit.kitsupport.log.HMSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A kit request: a "header" naming the api and the client, and a "body" with the api's arguments.
 * KitMessageCenter maps the api_name of the reply back to its response type.
 */
abstract class KitRequest {
    private final String apiName;
    private final String hmsPkgName;
    private final String clientPkgName;
    private final int clientVersion;
    private final String sessionId;

    KitRequest(String apiName, String hmsPkgName, String clientPkgName, int clientVersion, String sessionId) {
        this.apiName = apiName;
        this.hmsPkgName = hmsPkgName;
        this.clientPkgName = clientPkgName;
        this.clientVersion = clientVersion;
        this.sessionId = sessionId;
    }

    /**
     * The arguments of the api; the header is added by buildEntity.
     */
    abstract JSONObject buildBody() throws JSONException;

    /**
     * The JSON text sent to the kit host, or "" if it could not be built.
     */
    public String buildEntity() {
        try {
            JSONObject header = new JSONObject();
            header.put("api_name", apiName);
            header.put("hms_pkg_name", hmsPkgName);
            header.put("client_pkg_name", clientPkgName);
            header.put("client_version", clientVersion);
            header.put("session_id", sessionId);
            JSONObject entity = new JSONObject();
            entity.put("header", header);
            entity.put("body", buildBody());
            return entity.toString();
        } catch (JSONException e) {
            HMSLog.e("KitRequest", "buildEntity failed: " + apiName);
            return "";
        }
    }
}
