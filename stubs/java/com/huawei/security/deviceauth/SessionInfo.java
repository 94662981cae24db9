package com.huawei.security.deviceauth;

/**
 * Stand-in for the vendor device-authentication SDK's session: its id, the user type, this
 * device's id and the peer's id (their kinds and the service type are not kept).
 */
public class SessionInfo {
    private final String sessionId;

    private final String userType;

    private final byte[] selfId;

    private final byte[] peerId;

    public SessionInfo(String sessionId, String userType, byte[] selfId, int selfType, byte[] peerId, int peerType,
            String serviceType) {
        this.sessionId = sessionId;
        this.userType = userType;
        this.selfId = selfId == null ? new byte[0] : selfId.clone();
        this.peerId = peerId == null ? new byte[0] : peerId.clone();
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserType() {
        return userType;
    }

    public byte[] getSelfId() {
        return selfId.clone();
    }

    public byte[] getPeerId() {
        return peerId.clone();
    }
}
