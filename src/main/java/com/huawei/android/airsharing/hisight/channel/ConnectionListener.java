/*
 * Events a Connection reports: an accepted channel, a text message, a failure with an error code,
 * a closure.
 */
package com.huawei.android.airsharing.hisight.channel;

public interface ConnectionListener {
    boolean onChannelAccepted(Channel channel);

    void onMessage(Channel channel, String message);

    void onConnectionFailed(Request request, int error);

    void onChannelClosed(Channel channel);
}
