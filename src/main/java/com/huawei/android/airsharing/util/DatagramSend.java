/*
 * Sends one fixed payload as a UDP datagram over and over on its own thread until it is stopped.
 * The constructor encodes the text to UTF-8 once, and run() resolves the address once and reuses a
 * single packet for every send. stopSend() clears the volatile flag and also interrupts, so a loop
 * asleep between sends ends at once instead of after up to a second.
 */
package com.huawei.android.airsharing.util;

import com.huawei.android.airsharing.looper.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Sends one payload as a UDP datagram to ip:port, again every SEND_INTERVAL_MS, until stopSend().
 */
public class DatagramSend extends Thread {
    private static final Logger sLog = Logger.getInstance();

    private static final long SEND_INTERVAL_MS = 1000;

    private final String mIp;

    private final int mPort;

    private final byte[] mPayload;

    private volatile boolean mRunning = true;

    public DatagramSend(String ip, int port, String payload) {
        super("DatagramSend");
        mIp = ip;
        mPort = port;
        mPayload = payload.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void run() {
        try (DatagramSocket socket = new DatagramSocket()) {
            DatagramPacket packet = new DatagramPacket(mPayload, mPayload.length, InetAddress.getByName(mIp), mPort);
            while (mRunning) {
                try {
                    // A failed send is only logged. The loop keeps running and tries again after
                    // the pause.
                    socket.send(packet);
                } catch (IOException e) {
                    sLog.e("DatagramSend", "send failed: " + e.getMessage());
                }
                Thread.sleep(SEND_INTERVAL_MS);
            }
        } catch (IOException e) {
            sLog.e("DatagramSend", "socket failed: " + e.getMessage());
        } catch (InterruptedException e) {
            sLog.d("DatagramSend", "stopped");
        }
    }

    public void stopSend() {
        mRunning = false;
        interrupt();
    }
}
