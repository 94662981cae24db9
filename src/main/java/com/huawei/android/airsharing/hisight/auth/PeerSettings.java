/*
 * Pairs a device id with a map of integer-keyed settings, filled at construction with the given
 * setting under key 1. toStatusString maps 0, 1 and 2 to text and every other value to "default".
 */
package com.huawei.android.airsharing.hisight.auth;

import java.util.HashMap;

final class PeerSettings {
    String deviceId;
    HashMap settings = new HashMap();

    PeerSettings(String deviceId, int failAction, int setting) {
        this.deviceId = deviceId;
        this.settings.put(Integer.valueOf(1), setting);
    }

    static String toStatusString(int status) {
        switch (status) {
            case 0:
                return "unknown";
            case 1:
                return "true";
            case 2:
                return "false";
            default:
                return "default";
        }
    }
}
