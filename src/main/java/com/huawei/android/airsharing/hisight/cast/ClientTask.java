package com.huawei.android.airsharing.hisight.cast;

import java.net.Socket;

/**
 * Run on the server's executor for each accepted socket; it serves the request, then closes the
 * socket.
 */
final class ClientTask implements Runnable {
    private CastServer server;
    private final Socket socket;

    ClientTask(CastServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    @Override
    public final void run() {
        CastServer.handleClient(server, socket);
    }
}
