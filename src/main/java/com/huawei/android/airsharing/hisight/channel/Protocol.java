/*
 * Transport a Request uses; ChannelManager picks the Connection class from it.
 */
package com.huawei.android.airsharing.hisight.channel;

public enum Protocol {
    SOFTBUS, // 软总线
    TCP, // tcp协议
    VTP; // vtp协议

    private Protocol() {
    }
}
