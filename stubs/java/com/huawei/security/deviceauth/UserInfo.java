package com.huawei.security.deviceauth;

/**
 * Stand-in for the vendor device-authentication SDK's user: a user type ("generic", "pwd"), the
 * device id and the kind (1 this device, 0 a peer).
 */
public class UserInfo {
    private final String userType;

    private final byte[] id;

    private final int type;

    public UserInfo(String userType, byte[] id, int type) {
        this.userType = userType;
        this.id = id == null ? new byte[0] : id.clone();
        this.type = type;
    }

    public String getUserType() {
        return userType;
    }

    public byte[] getId() {
        return id.clone();
    }

    public int getType() {
        return type;
    }
}
