/*
 * Runs the cast server's accept loop: it accepts connections on the server socket and hands each
 * one to the server's executor as a ClientTask until its thread is interrupted.
 */
package com.huawei.android.airsharing.hisight.cast;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

final class AcceptTask implements Runnable {
    private CastServer server;
    private final CountDownLatch readyLatch;

    AcceptTask(CastServer server, CountDownLatch readyLatch) {
        this.server = server;
        this.readyLatch = readyLatch;
    }

    @Override
    public final void run() {
        // Released before the first accept, so a thread waiting on the latch does not have to wait
        // for a client to connect.
        this.readyLatch.countDown();
        for (;;) {
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            try {
                Socket acceptedSocket = this.server.serverSocket.accept();
                CastServer.sLog.d("HiSight-CastServer", "accept from socket locally:" + acceptedSocket);

                this.server.executor.submit(new ClientTask(server, acceptedSocket));
            } catch (IOException e) {
                // A failed accept is only logged, and the loop goes on to check the interrupt flag
                // again.
                CastServer.sLog.e("HiSight-CastServer", "accept failed with io exception");
            }
        }
    }
}
