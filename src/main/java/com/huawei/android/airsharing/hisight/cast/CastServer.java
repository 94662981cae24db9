/*
 * A small HTTP server that listens on a system-chosen port of a given address. start creates the
 * socket, launches an accept thread and blocks on a latch until it is counted down, then returns
 * the port, or -1 on failure. handleClient serves one request per socket: it reads the request
 * head, parses it into an HttpRequest, hands it with the output stream to the RequestHandler, and
 * always closes the socket. The fixed pool of eight threads created at construction is shut down
 * by stop or by a failed start.
 */
package com.huawei.android.airsharing.hisight.cast;

import com.huawei.android.airsharing.looper.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CastServer {
    static Logger sLog;
    ServerSocket serverSocket;
    private Thread serverThread;
    RequestHandler handler;
    ExecutorService executor;

    static {
        sLog = Logger.getInstance();
    }

    /**
     * Reads one HTTP request from the client socket, passes it to the handler and closes the socket.
     */
    static void handleClient(CastServer server, Socket socket) {
        int port = socket.getPort();
        try (OutputStream outputStream = socket.getOutputStream()) {
            InputStream inputStream = socket.getInputStream();
            byte[] buffer = new byte[1024];
            int total = 0;
            // Reads until the 1024-byte buffer is full, the stream ends or the bytes so far
            // contain a blank line; anything past 1024 bytes is never read.
            while (total < 1024) {
                int count = inputStream.read(buffer, total, 1024 - total);
                // End of stream before any byte is an error; after some bytes, it just ends the
                // read with what arrived.
                if (count < 0) {
                    if (total == 0) {
                        throw new IOException("read fail");
                    }
                    break;
                }
                total += count;
                // The whole prefix is decoded on each pass, so a blank line split across two reads
                // is still found.
                String received = new String(buffer, 0, total, StandardCharsets.UTF_8);
                if (received.contains("\r\n\r\n") || received.contains("\n\n")) {
                    break;
                }
            }
            String content = new String(buffer, StandardCharsets.UTF_8);
            HttpRequest request = new HttpRequest(content, port);
            server.handler.handleRequest(outputStream, request);
        } catch (IllegalArgumentException e) {
            sLog.e("HiSight-CastServer", "illegal http request");
        } catch (IOException e) {
            sLog.e("HiSight-CastServer", "io exception");
        } finally {
            // Runs on every path, so each client socket gets closed.
            closeSocket(socket);
        }
    }

    CastServer(RequestHandler handler) {
        this.handler = handler;
        this.executor = Executors.newFixedThreadPool(8);
    }

    public final int start(String bindIp) {
        int port;
        try {
            InetAddress address = InetAddress.getByName(bindIp);
            // Port 0 lets the system pick a free port and the backlog of 8 caps pending
            // connections; the chosen port is read back and returned.
            this.serverSocket = new ServerSocket(0, 8, address);
            port = this.serverSocket.getLocalPort();
            CountDownLatch signal = new CountDownLatch(1);
            this.serverThread = new Thread(new AcceptTask(this, signal));
            this.serverThread.start();
            // Blocks until the latch handed to the accept task reaches zero; an interrupt while
            // waiting is handled like a bind failure.
            signal.await();
            sLog.i("HiSight-CastServer", "start cast http server, listen at port " + port + ", castServer is ready");
        } catch (IOException | InterruptedException e) {
            // On any failure the pool is shut down and -1 returned, so callers must check for -1
            // before using the port.
            this.executor.shutdown();
            sLog.e("HiSight-CastServer", "failed to start http server");
            port = -1;
        }
        return port;
    }

    public final void stop() {
        // Assumes start succeeded, since serverThread and serverSocket are only assigned there.
        this.executor.shutdown();
        this.serverThread.interrupt();
        try {
            if (!this.serverSocket.isClosed()) {
                this.serverSocket.close();
            }
        } catch (IOException e) {
            sLog.e("HiSight-CastServer", "io error when stop cast relay server");
        }
    }

    static void closeSocket(Socket socket) {
        try {
            // Each shutdown and close is guarded by its state, so a side already closed is
            // skipped; failures are logged, not thrown.
            if (!socket.isInputShutdown()) {
                socket.shutdownInput();
            }
            if (!socket.isOutputShutdown()) {
                socket.shutdownOutput();
            }
            if (!socket.isClosed()) {
                socket.close();
            }
        } catch (SocketException e) {
            sLog.e("HiSight-CastServer", "socket error when close local socket:" + socket);
        } catch (IOException e2) {
            sLog.e("HiSight-CastServer", "IO error when close local socket:" + socket);
        }
    }
}
