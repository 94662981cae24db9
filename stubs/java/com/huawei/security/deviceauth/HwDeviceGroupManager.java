package com.huawei.security.deviceauth;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor device-authentication service's device groups (framework SDK). Groups
 * and their members are kept for as long as the process runs; creating a group reports its id
 * through the callback, on a thread of its own. Joining a peer into a group takes that peer's
 * answer to the invitation, and no device reachable from here answers group invitations, so an
 * invitation ends in an error.
 */
public final class HwDeviceGroupManager {
    public static final int ERROR_NO_PEER_ANSWER = 0x0F000010;

    private static final Map<String, Group> GROUPS = new ConcurrentHashMap<>();

    private final HichainGroupCallback callback;

    private HwDeviceGroupManager(HichainGroupCallback callback) {
        this.callback = callback;
    }

    public static HwDeviceGroupManager getInstance(Context context, String appId, HichainGroupCallback callback) {
        return new HwDeviceGroupManager(callback);
    }

    /**
     * The JSON of this device's connection information; the service needs none here.
     */
    public String getLocalConnectInfo() {
        return "{}";
    }

    public int createGroup(String appId, String groupName, int groupType, String params) {
        Group group = new Group(UUID.randomUUID().toString(), groupName, groupType);
        GROUPS.put(group.id, group);
        String result;
        try {
            result = new JSONObject().put("groupId", group.id).toString();
        } catch (JSONException e) {
            return -1;
        }
        new Thread(() -> callback.onFinish(0L, GroupOperation.CREATE, result), "hichain-group").start();
        return 0;
    }

    public int addMemberToGroup(String appId, long requestId, String addParams, String connectParams, int groupType) {
        new Thread(() -> callback.onError(requestId, GroupOperation.INVITE, ERROR_NO_PEER_ANSWER,
                "no answer to the invitation"), "hichain-group").start();
        return 0;
    }

    public int deleteMemberFromGroup(String appId, long requestId, String deleteParams, String extInfo) {
        try {
            JSONObject params = new JSONObject(deleteParams);
            Group group = GROUPS.get(params.optString("groupId"));
            return group != null && group.members.remove(params.optString("deleteId")) ? 0 : -1;
        } catch (JSONException e) {
            return -1;
        }
    }

    /**
     * The JSON of each group matching the query's groupType and groupName.
     */
    public List<String> getGroupInfo(String queryParams) {
        List<String> infos = new ArrayList<>();
        try {
            JSONObject query = new JSONObject(queryParams);
            for (Group group : GROUPS.values()) {
                if (group.type == query.optInt("groupType", group.type)
                        && group.name.equals(query.optString("groupName", group.name))) {
                    infos.add(new JSONObject().put("groupId", group.id).put("groupName", group.name)
                            .put("groupType", group.type).toString());
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return infos;
    }

    public boolean isDeviceInGroup(String groupId, String deviceId) {
        Group group = GROUPS.get(groupId);
        return group != null && group.members.contains(deviceId);
    }

    public List<String> listJoinedGroups(int groupType) {
        List<String> ids = new ArrayList<>();
        for (Group group : GROUPS.values()) {
            if (group.type == groupType) {
                ids.add(group.id);
            }
        }
        return ids;
    }

    public List<String> listTrustedDevices(String groupId) {
        Group group = GROUPS.get(groupId);
        return group == null ? new ArrayList<>() : new ArrayList<>(group.members);
    }

    /**
     * Results of group operations.
     */
    public interface HichainGroupCallback {
        void onFinish(long requestId, GroupOperation operation, String result);

        void onError(long requestId, GroupOperation operation, int errorCode, String errorInfo);

        String onRequest(long requestId, GroupOperation operation, String reqParams);
    }

    private static final class Group {
        final String id;

        final String name;

        final int type;

        final Set<String> members = ConcurrentHashMap.newKeySet();

        Group(String id, String name, int type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }
    }
}
