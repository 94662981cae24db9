/*
 * Holds the kit host's answer on whether an app uid has an authorized signature, read from the
 * reply body.
 */
package com.huawei.hmskit.kit.api;

import org.json.JSONObject;

public class KitCheckAuthSignatureResponse extends ResponseEntity {
    private int appUid;
    private boolean authorizedSignature;

    public int getAppUid() {
        return appUid;
    }

    public boolean isAuthorizedSignature() {
        return authorizedSignature;
    }

    /**
     * A reply without the flag counts as not authorized.
     */
    @Override
    public void parseBody(JSONObject body) {
        // -1 marks a reply that names no uid.
        appUid = body.optInt("app_uid", -1);
        authorizedSignature = body.optBoolean("authorized_signature", false);
    }
}
