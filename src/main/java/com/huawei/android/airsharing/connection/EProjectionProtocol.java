/*
 * Projection protocols tagged with integer codes 0 to 4. ConnectionManager.getProtocol returns
 * INVALID when nothing is recorded.
 */
package com.huawei.android.airsharing.connection;

public enum EProjectionProtocol {
    INVALID(0),
    CASTPLUS(1),
    MIRACAST(2),
    DLNA_OVER_LAN(3),
    DLNA_OVER_P2P(4);
    
    private int protocol;

    private EProjectionProtocol(int protocol) {
        this.protocol = protocol;
    }
}
