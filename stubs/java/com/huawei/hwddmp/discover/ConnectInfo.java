package com.huawei.hwddmp.discover;

/**
 * Stand-in for the vendor nearby SDK's established link to a verified device: its medium and the
 * addresses of both ends.
 */
public class ConnectInfo {
    private final ConnectType type;

    private final String localAddr;

    private final String remoteAddr;

    public ConnectInfo(ConnectType type, String localAddr, String remoteAddr) {
        this.type = type;
        this.localAddr = localAddr;
        this.remoteAddr = remoteAddr;
    }

    public ConnectType getType() {
        return type;
    }

    public String getLocalAddr() {
        return localAddr;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }
}
