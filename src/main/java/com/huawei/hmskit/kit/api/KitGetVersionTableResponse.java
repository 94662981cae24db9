package com.huawei.hmskit.kit.api;

import org.json.JSONObject;

/**
 * The table holds the array "kit_verion_list" of {sdk_ver, service_ver, forced_update_flag}.
 */
public class KitGetVersionTableResponse extends ResponseEntity {
    private JSONObject versionTable;

    public JSONObject getVersionTable() {
        return versionTable;
    }

    @Override
    public void parseBody(JSONObject body) {
        versionTable = body.optJSONObject("version_table");
    }
}
