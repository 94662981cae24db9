/*
 * Holds the uid and the granted permission names read from a kit_query_permission_list reply.
 */
package com.huawei.hmskit.kit.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class KitGetPermissionListResponse extends ResponseEntity {
    private int appUid;
    private List<String> permissionList = new ArrayList<>();

    public int getAppUid() {
        return appUid;
    }

    public List<String> getPermissionList() {
        return permissionList;
    }

    @Override
    public void parseBody(JSONObject body) throws JSONException {
        // -1 when the reply names no uid.
        appUid = body.optInt("app_uid", -1);
        // A reply without a permission_list array leaves the list empty, never null; entries are
        // added in the order the reply gives them.
        JSONArray permissions = body.optJSONArray("permission_list");
        if (permissions != null) {
            for (int i = 0; i < permissions.length(); i++) {
                permissionList.add(permissions.getString(i));
            }
        }
    }
}
