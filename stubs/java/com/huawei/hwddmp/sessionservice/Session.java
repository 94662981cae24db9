package com.huawei.hwddmp.sessionservice;

import com.huawei.hwddmp.client.NearbyNetwork;

import java.io.IOException;
import java.net.Socket;

/**
 * Stand-in for the vendor soft bus SDK's session: a TCP connection to the peer's session server
 * (see {@link SessionService}); bytes and stream packets go as frames.
 */
public class Session {
    private final String mySessionName;

    private final String peerSessionName;

    private final String peerDeviceId;

    private final Socket socket;

    private volatile int status = 1;

    Session(String mySessionName, String peerSessionName, String peerDeviceId, Socket socket) {
        this.mySessionName = mySessionName;
        this.peerSessionName = peerSessionName;
        this.peerDeviceId = peerDeviceId;
        this.socket = socket;
    }

    public String getPeerDeviceId() {
        return peerDeviceId;
    }

    public String getPeerSessionName() {
        return peerSessionName;
    }

    public String getMySessionName() {
        return mySessionName;
    }

    /**
     * 1 while open, 0 once closed.
     */
    public int getStatus() {
        return status;
    }

    public boolean isServerSide() {
        return false;
    }

    public int sendBytes(byte[] data) {
        return status != 1 ? -1 : NearbyNetwork.sendFrame(socket, data);
    }

    public int sendStream(byte[] data, byte[] extInfo) {
        return sendBytes(data);
    }

    byte[] receive() throws IOException {
        return NearbyNetwork.readFrame(socket);
    }

    void close() {
        status = 0;
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
