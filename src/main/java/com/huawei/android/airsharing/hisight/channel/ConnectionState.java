/*
 * Lifecycle of a Connection; isRedundant treats only CONNECTED as a live winner.
 */
package com.huawei.android.airsharing.hisight.channel;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED;

    private ConnectionState() {
    }
}
