package com.huawei.security.deviceauth;

/**
 * Stand-in for the vendor device-authentication SDK's session: its id, the user type, this
 * device's id and kind, the peer's id and kind.
 */
public class SessionInfo {
    private final String sessionId;

    private final String userType;

    private final byte[] selfId;

    private final int selfType;

    private final byte[] peerId;

    private final int peerType;

    public SessionInfo(String sessionId, String userType, byte[] selfId, int selfType, byte[] peerId, int peerType,
            String serviceType) {
        this.sessionId = sessionId;
        this.userType = userType;
        this.selfId = selfId == null ? new byte[0] : selfId.clone();
        this.selfType = selfType;
        this.peerId = peerId == null ? new byte[0] : peerId.clone();
        this.peerType = peerType;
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
