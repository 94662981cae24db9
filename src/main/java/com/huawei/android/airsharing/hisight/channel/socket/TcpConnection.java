/*
 * Sets up TCP channels for one request, either by connecting out to the remote address or by
 * binding a server socket and accepting peers. Both paths do the blocking work on a new thread.
 * There the socket is tuned in configureSocket, wrapped in a TcpChannel by createChannel and added
 * to channelList, and the state becomes CONNECTED. The listener is then told through
 * onChannelAccepted, and only after that does the channel's receiver start. Connect and accept
 * failures reach the caller through listener.onConnectionFailed. close shuts the server socket and
 * then each channel, notifying the listener for each channel.
 */
package com.huawei.android.airsharing.hisight.channel.socket;

import android.os.Process;
import android.text.TextUtils;

import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.hisight.channel.ChannelType;
import com.huawei.android.airsharing.hisight.channel.Connection;
import com.huawei.android.airsharing.hisight.channel.ConnectionState;
import com.huawei.android.airsharing.hisight.channel.Request;
import com.huawei.android.airsharing.hisight.channel.RequestBuilder;
import com.huawei.android.airsharing.looper.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.IllegalBlockingModeException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TcpConnection extends Connection {
    /**
     * Package-visible so that each TcpChannel logs through the same logger.
     */
    final Logger logger = Logger.getInstance();
    private String tag = "Hisight-TcpConnection-";
    /**
     * Every channel this connection has created, added by the connect or accept thread.
     * closeChannels closes the channels and empties the list.
     */
    private List channelList = new ArrayList();
    /**
     * error report
     */
    private DftManager errorReporter;

    public TcpConnection(DftManager dftManager) {
        this.errorReporter = dftManager;
    }

    private ServerSocket serverSocket;

    @Override
    public int connect(Request request) {
        int ret = 0;
        tag += request.getChannelType();
        startConnecting(request);
        logger.i(tag, "openConnection in");
        if (TextUtils.isEmpty(request.getLocalIp())) {
            logger.e(tag, "ERROR : mLocalIp isEmpty");
            errorReporter.reportChannelFault(131, request, 0);
            ret = -1;
        } else {
            // 创建连接服务端的线程
            new Thread(() -> {
                Socket socket = null;
                long before = System.currentTimeMillis();
                try {
                    // Android treats lower values as higher priority, so this thread is scheduled
                    // ahead of default-priority work.
                    Process.setThreadPriority(-15);
                    socket = new Socket();
                    // Binding before connect fixes the local address and port the peer sees.
                    socket.bind(new InetSocketAddress(request.getLocalIp(), request.getLocalPort()));
                    configureSocket(socket, request);
                    // Blocks for at most 60000 ms. A timeout throws and is handled by the catch
                    // below.
                    socket.connect(new InetSocketAddress(request.getRemoteIp(), request.port()),
                            60000); // 60s
                    if (!socket.isConnected()) {
                        logger.e(tag, "ERROR : onSocketConnectFail");
                        listener.onConnectionFailed(request, 1);
                        close();
                        return;
                    }
                    TcpChannel channel = createChannel(socket, request);
                    channelList.add(channel);
                    long cost = System.currentTimeMillis() - before;
                    logger.i(tag, "connect success, time cost " + cost);
                    // 切换状态为连接状态
                    this.state = ConnectionState.CONNECTED;
                    // 注册接收数据的回调
                    listener.onChannelAccepted(channel);
                    // 启动数据接收
                    channel.startReceiver();
                    logger.d(tag, "HiSightTcpReceiver stop recv");
                } catch (IOException | SecurityException | IllegalArgumentException
                        | IllegalBlockingModeException e) {
                    // Undoes partial setup. Channels already created are closed, and the new
                    // socket is closed even if it never reached a channel (closeSocket accepts
                    // null). The state returns to DISCONNECTED before the failure is reported.
                    logger.e(tag, "ERROR : connect fail : " + e.getMessage() + request);

                    // 关闭连接的资源、回调错误状态
                    closeChannels();
                    closeSocket(socket);
                    this.state = ConnectionState.DISCONNECTED;
                    listener.onConnectionFailed(request, 2);
                }
            }, "TcpReceiver").start();
            logger.i(tag, "openConnection end");
        }
        return ret;
    }

    @Override
    public int listen(Request request) {
        tag += request.getChannelType();
        startConnecting(request);
        int ret = -1;
        try {
            logger.i(tag, "start serverSocket in");
            if (TextUtils.isEmpty(request.getLocalIp())) {
                logger.e(tag, "ERROR : mLocalIp isEmpty");
                errorReporter.reportChannelFault(131, request, 3);
                this.state = ConnectionState.DISCONNECTED;
                return ret;
            }
            serverSocket = new ServerSocket();
            if (request.getChannelType() == ChannelType.VIDEO
                    || request.getChannelType() == ChannelType.AUDIO) {
                // Set on the server socket before bind so that sockets it accepts start with the
                // larger receive buffer.
                serverSocket.setReceiveBufferSize(10485760);
            }
            serverSocket.bind(new InetSocketAddress(request.getLocalIp(), request.getLocalPort()));
            // If the requested local port is 0, the system picks a free port, which is why the
            // port is read back from the socket.
            ret = serverSocket.getLocalPort();
            logger.i(tag, "ServerSocket start bind port, tcp server port: " + ret);
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            logger.e(tag, "ERROR : ServerSocket Exception : " + e.getMessage());
            this.state = ConnectionState.DISCONNECTED;
            if (errorReporter != null) {
                errorReporter.reportChannelFault(9, request, -1);
            }
            return -1;
        }
        // A shared connection carries video and audio on separate sockets through one server
        // socket, so it accepts twice, one accept after the other on this thread.
        new Thread(() -> {
            acceptAndSetup(request);
            if (request.isSharedConnection()) {
                acceptAndSetup(request);
            }
        }, "TcpServerThread" + request.getChannelType()).start();
        return ret;
    }

    /**
     * Waits for one peer, checks it, builds its channel and starts receiving. Any failure closes
     * this whole connection, not just the rejected socket.
     */
    private void acceptAndSetup(Request request) {
        Socket socket = null;
        try {
            long before = System.currentTimeMillis();
            socket = serverSocket.accept(); // accept检查，鉴权
            String remoteIp = request.getRemoteIp();
            logger.e(tag, "checkRemoteIp in");
            boolean checkRemoteIp = false;
            // A peer is accepted only when its address string equals the request's remote IP
            // exactly. An empty remote IP rejects every peer.
            if (socket != null && !TextUtils.isEmpty(remoteIp)) {
                String hostAddress = socket.getInetAddress().getHostAddress();
                if (hostAddress != null && hostAddress.equals(remoteIp)) {
                    logger.e(tag, "checkRemoteIp out, return true");
                    checkRemoteIp = true;
                } else {
                    logger.e(tag, "ERROR : checkRemoteIp out, return false");
                }
            }
            if (!checkRemoteIp) {
                logger.e(tag, "ERROR : ServerSocket.accept, "
                        + "but checkRemoteIp return false!");
                listener.onConnectionFailed(request, 4);
                close();
                closeSocket(socket);
                return;
            }
            long cost = System.currentTimeMillis() - before;
            logger.i(tag, "accept connect success, time cost " + cost);
            logger.i(tag,
                    "socket client port != request port : " + (socket.getPort() != request.port()));
            Request channelRequest = request;
            // In shared mode the peer's port tells the streams apart. A peer on request.port()
            // keeps the request's channel type, and any other port becomes AUDIO. Example: with
            // request.port() 6000, a peer from port 6000 keeps the original type and one from 6001
            // is set up as audio.
            if (request.isSharedConnection() && socket.getPort() != request.port()) {
                channelRequest = new RequestBuilder(request).setChannelType(ChannelType.AUDIO).build();
                logger.i(tag, "create audio request, audio connected");
            } // 处理视音频共用场景，区分接收的是音频还是视频
            configureSocket(socket, channelRequest); // 配置socket
            TcpChannel channel = createChannel(socket, channelRequest); // 创建TcpChannel
            channelList.add(channel); // 把channel加入List中
            logger.i(tag, "prepare socket channel finish.");
            // In shared mode the video channel leaves the state unchanged. The connection becomes
            // CONNECTED when the audio channel is accepted.
            if (channelRequest.isSharedConnection()) {
                if (channelRequest.getChannelType() == ChannelType.AUDIO) {
                    logger.i(tag, "multiAccept audio socket channel connected. " + channelRequest);
                    this.state = ConnectionState.CONNECTED;
                } else {
                    logger.i(tag, "multiAccept video socket channel connected. " + channelRequest);
                }
            } else {
                this.state = ConnectionState.CONNECTED;
            }
            listener.onChannelAccepted(channel);
            channel.startReceiver();
        } catch (IOException | SecurityException | IllegalArgumentException
                | IllegalBlockingModeException e) {
            logger.e(tag, "ERROR : setupInSource IOException : " + e.toString());
            listener.onConnectionFailed(request, -1);
            close();
            closeSocket(socket);
        }
    }

    /**
     * Media channels get larger send and receive buffers. Every channel gets the same traffic
     * class, Nagle's algorithm disabled so small writes leave at once, and TCP keep-alive. A null
     * socket is left alone.
     */
    private void configureSocket(Socket socket, Request request) throws SocketException {
        if (socket == null) {
            return;
        }
        if (request.getChannelType() == ChannelType.VIDEO
                || request.getChannelType() == ChannelType.AUDIO) {
            socket.setSendBufferSize(524288);
            socket.setReceiveBufferSize(10485760);
            logger.i(tag, "TCP BufferSize is : " + socket.getSendBufferSize());
        }
        socket.setTrafficClass(0xbc);
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
    }

    /**
     * The connection is passed both as the TcpConnection the channel logs and reports through, and
     * as its owning Connection.
     */
    private TcpChannel createChannel(Socket socket, Request request) throws IOException {
        TcpChannel channel = new TcpChannel(this, this, request);
        channel.attachSocket(socket);
        return channel;
    }

    @Override
    public void close() {
        logger.i(tag, "close in");
        this.state = ConnectionState.DISCONNECTED;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            } else {
                logger.e(tag, "ERROR : close serverSocket is null");
            }
        } catch (IOException e) {
            logger.e(tag, "ERROR : close ServerSocket IOException : " + e.toString());
        }
        closeChannels();
    }

    private void closeChannels() {
        // 尝试关闭TcpConnection的TcpChannel
        Iterator<TcpChannel> iterator = channelList.iterator();
        TcpChannel channel;
        while (iterator.hasNext()) {
            channel = iterator.next();
            channel.close();
            listener.onChannelClosed(channel);
        }
        channelList.clear();
    }

    /**
     * Closes a socket that may be null; an IOException is only logged.
     */
    private void closeSocket(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            logger.e(tag, "ERROR : closeSocket IOException : " + e.toString());
        }
    }

    @Override
    public String toString() {
        return "TcpConnection{" + request + ", state=" + state + ", channelList="
                + channelList.size() + '}';
    }
}
