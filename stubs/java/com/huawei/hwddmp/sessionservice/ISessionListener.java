package com.huawei.hwddmp.sessionservice;

/**
 * Stand-in for the vendor soft bus SDK's session listener of a session server.
 */
public interface ISessionListener {
    int onSessionOpened(Session session);

    void onSessionClosed(Session session);

    void onBytesReceived(Session session, byte[] data);

    void onMessageReceived(Session session, byte[] data);

    boolean onDataAvailable(Session session, int status);

    default void onStreamReceived(Session session, IStream stream) {
    }
}
