/*
 * Base class for transport connections: ChannelManager sets the listener, then calls connect or
 * listen. state starts DISCONNECTED and is read by ChannelOpener.isRedundant.
 */
package com.huawei.android.airsharing.hisight.channel;

public abstract class Connection {
    public Request request;

    public ConnectionListener listener;

    protected ConnectionState state = ConnectionState.DISCONNECTED;

    final void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * For subclasses: stores the request and marks the connection CONNECTING.
     */
    protected final void startConnecting(Request request) {
        this.request = request;
        this.state = ConnectionState.CONNECTING;
    }

    final ConnectionState getState() {
        return this.state;
    }

    public abstract int connect(Request request);

    public abstract int listen(Request request);

    public abstract void close();
}
