/*
 * Notified when a channel opens or closes; connection failures and incoming text messages are
 * optional and ignored by default.
 */
package com.huawei.android.airsharing.hisight.channel;

public interface ChannelCallback {
    void onChannelOpened(Channel channel);

    void onChannelClosed(Channel channel);

    default void onConnectionFailed(Request request, int error) {
    }

    default void onMessage(Channel channel, String message) {
    }
}
