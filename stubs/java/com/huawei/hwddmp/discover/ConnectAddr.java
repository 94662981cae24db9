package com.huawei.hwddmp.discover;

import java.util.Objects;

/**
 * Stand-in for the vendor nearby SDK's address of a found device: the medium, the address and, for
 * a LAN address, the port of its channel.
 */
public class ConnectAddr {
    private final ConnectType connectType;

    private final String address;

    private final int port;

    public ConnectAddr(ConnectType connectType, String address) {
        this(connectType, address, 0);
    }

    public ConnectAddr(ConnectType connectType, String address, int port) {
        this.connectType = connectType;
        this.address = address;
        this.port = port;
    }

    public ConnectType getConnectType() {
        return connectType;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ConnectAddr)) {
            return false;
        }
        ConnectAddr other = (ConnectAddr) obj;
        return connectType == other.connectType && Objects.equals(address, other.address) && port == other.port;
    }

    @Override
    public int hashCode() {
        return Objects.hash(connectType, address, port);
    }

    @Override
    public String toString() {
        return connectType + ":" + port;
    }
}
