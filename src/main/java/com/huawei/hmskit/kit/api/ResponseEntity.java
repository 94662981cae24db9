package com.huawei.hmskit.kit.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the kit replies. KitMessageCenter creates the subclass that the reply's api_name names,
 * and KitResponseCallback fills it from the reply's "body" object.
 */
public class ResponseEntity {
    /**
     * Replies without a body keep their defaults.
     */
    public void parseBody(JSONObject body) throws JSONException {
    }
}
