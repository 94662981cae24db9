/*
 * Delivers one text payload over a fresh TCP connection on its own thread. run() connects, writes
 * the UTF-8 bytes, flushes, and closes the socket through try-with-resources. Each instance sends
 * once. A failure to connect or write is only logged, with no retry and nothing reported back to
 * the caller.
 */
package com.huawei.android.airsharing.util;

import com.huawei.android.airsharing.looper.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Opens a TCP connection to host:port (a null host is the loopback address), writes the payload
 * once and closes.
 */
public class SockStreamSend extends Thread {
    private static final Logger sLog = Logger.getInstance();

    private final String mHost;

    private final int mPort;

    private final String mPayload;

    public SockStreamSend(String host, int port, String payload) {
        super("SockStreamSend");
        mHost = host;
        mPort = port;
        mPayload = payload;
    }

    @Override
    public void run() {
        try (Socket socket = new Socket(mHost, mPort)) {
            OutputStream out = socket.getOutputStream();
            out.write(mPayload.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            sLog.e("SockStreamSend", "send failed: " + e.getMessage());
        }
    }
}
