/*
 * Creates, tracks and closes the transport connections of one session. The public open calls go
 * through ChannelOpener, which builds Requests with createBuilder and passes them back to
 * createChannel (connect out) or startListen (wait for a peer). Both pick a SoftBus, TCP or VTP
 * Connection, register it in the connections map keyed by its Request, and return the connection's
 * channel id, or -1 on rejection. Every connection reports to the one shared listener, which
 * forwards events to the session callback and lets ChannelOpener hold back events from redundant
 * RTSP servers. setDevice has to come first, since listen returns -1 while no device is set.
 */
package com.huawei.android.airsharing.hisight.channel;

import android.content.Context;

import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.channel.softbus.SoftBusConnection;
import com.huawei.android.airsharing.hisight.channel.socket.TcpConnection;
import com.huawei.android.airsharing.hisight.channel.socket.VtpConnection;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.ParamInfo;
import com.huawei.android.airsharing.looper.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 通道管理类。
 *
 * <p>1.负责创建交互通道
 * <p>2.维护交互通道
 * <p>3.负责通道的关闭动作
 *
 */
public class ChannelManager {
    /**
     * 日志标志。
     */
    private static final String TAG = "Hisight-ChannelManager";

    /**
     * 日志类。
     */
    private final Logger logger = Logger.getInstance();

    /**
     * 上下文参数。
     */
    private Context context;

    /**
     * 会话id。
     */
    private int sessionId;

    /**
     * DFT上报管理类，同时传给各连接。
     */
    DftManager transport;

    /**
     * 通道请求参数map。
     */
    Map<Request, Connection> connections;

    /**
     * 通道回调管理类。
     */
    ChannelCallback callback;

    /**
     * 通道开启类。
     */
    ChannelOpener opener;

    /**
     * 接受连接回调。
     */
    private ConnectionListener listener = new ConnectionListener() {
        @Override
        public final boolean onChannelAccepted(Channel channel) {
            // The session callback hears of the channel first; then, for RTSP when isHiplayScene
            // holds, the server on the other protocol is closed. The method always returns true.
            callback.onChannelOpened(channel);
            opener.closeRedundantServer(channel);
            return true;
        }

        @Override
        public final void onMessage(Channel channel, String message) {
            callback.onMessage(channel, message);
        }

        @Override
        public final void onConnectionFailed(Request request, int error) {
            // When another RTSP connection to the same remote id on a different protocol is
            // already CONNECTED, this failure is neither reported to DftManager (fault code 131)
            // nor passed up.
            if (!opener.isRedundant(request, connections)) {
                transport.reportChannelFault(131, request, error);
                callback.onConnectionFailed(request, error);
            }
        }

        @Override
        public final void onChannelClosed(Channel channel) {
            // A null channel is always forwarded; otherwise the close of a redundant RTSP server
            // is held back, as in onConnectionFailed.
            if (channel == null || !opener.isRedundant(channel.getRequest(), connections)) {
                callback.onChannelClosed(channel);
            }
        }
    };

    /**
     * 设备参数信息。
     */
    private HiSightDevice device;

    /**
     * 构造函数。
     *
     * @param context  上下文
     * @param id       会话id
     * @param callback 通道回调
     * @param dft      DFT上报管理类
     */
    public ChannelManager(Context context, int id, ChannelCallback callback, DftManager dft) {
        sessionId = id;
        this.context = context;
        this.callback = callback;
        connections = new ConcurrentHashMap<>();
        // The opener calls back into this manager for createBuilder, createChannel, startListen
        // and closeChannel, so it is built with this instance.
        opener = new ChannelOpener(this);
        this.transport = dft;
    }

    /**
     * 设置设备信息。
     *
     * @param info 镜像设备参数信息
     */
    public final void setDevice(HiSightDevice info) {
        device = info;
        // The opener keeps its own copy, read by isHiplayScene, chooseProtocol and
        // isAudioSupported.
        opener.setDevice(info);
    }

    public final void setSupportAudio(boolean isSupportAudio) {
        // The flag counts only together with device type 7 in the opener's isAudioSupported.
        opener.setSupportAudio(isSupportAudio);
    }

    /**
     * 开启rtsp通道。
     *
     * @param listener 创建通道回调
     * @param callback 数据回调
     * @return 通道id
     */
    public final int openRtspChannel(ChannelCallback listener, DataCallback callback) {
        // Returns the id of the listener started through listen; any extra SoftBus RTSP listener
        // started in the isHiplayScene case is not reflected in the result.
        return opener.openRtspChannel(listener, callback);
    }

    /**
     * 打开媒体连接通道。
     *
     * @param param    信息交互参数
     * @param listener 创建通道回调
     * @param callback 数据回调
     * @return 通道id
     */
    public final int openMediaChannel(ParamInfo param, ChannelCallback listener, AddressCallback callback, int port) {
        // When audio is opened as well, the returned id is the audio channel's, not the video
        // channel's.
        return opener.openMediaChannel(param, listener, callback, port);
    }

    /**
     * 关闭媒体通道。
     */
    public final void closeMediaChannels() {
        // Closes every VIDEO entry of any protocol, then every AUDIO entry.
        opener.closeMediaChannels();
    }

    /**
     * 创建请求建造器。
     *
     * @param info 镜像设备参数
     * @return 请求建造器 requestBuilder
     */
    final RequestBuilder createBuilder(HiSightDevice info) {
        RequestBuilder builder;
        // With no device the builder carries only its defaults, so protocol, channel type and
        // addresses must still come from the caller.
        if (info == null) {
            logger.i(TAG, "createBuilder, device is null");
            builder = new RequestBuilder();
        } else {
            // getIndication supplies the local id and getNetworkId the remote id; the session id
            // is this manager's.
            builder = new RequestBuilder().setContext(context)
                    .setSessionId(sessionId)
                    .setLocalIp(info.getLocalIpAddress())
                    .setRemoteIp(info.getRemoteIpAddress())
                    .setLocalId(info.getIndication())
                    .setRemoteId(info.getNetworkId())
                    .setSessionKey(info.getSessionKey())
                    .setDeviceType(info.getDeviceType(), info.getDeviceSubtype());
        }
        return builder;
    }

    /**
     * 创建通道，返回通道id。
     *
     * @param request 请求参数
     * @return 通道id
     */
    final int createChannel(Request request) {
        // -1 means the request was rejected or no connection was made; otherwise the value is
        // whatever connect returns.
        int channelId = -1;
        logger.i(TAG, "createChannel " + request);
        boolean isInvalid = false;
        // isValid covers protocol, channel type and the data callback; the branches below add the
        // address each transport needs: a remote IP for TCP and VTP, a remote id for SoftBus.
        if (request == null || !request.isValid()) {
            logger.e(TAG, "request is invalid ");
            isInvalid = true;
        } else if (request.getProtocol() == Protocol.TCP || request.getProtocol() == Protocol.VTP) {
            if (request.getRemoteIp() == null) {
                logger.e(TAG, "request is invalid, remoteIp is null" + request);
                isInvalid = true;
            }
        } else if (request.getProtocol() == Protocol.SOFTBUS && request.getRemoteId() == null) {
            logger.e(TAG, "request is invalid, remoteDeviceId is null" + request);
            isInvalid = true;
        }
        if (isInvalid) {
            logger.e(TAG, "request is invalid, createChannel return. " + request);
        } else {
            // createConnection has already put the connection in the map and set its listener
            // before connect runs.
            Connection connection = createConnection(request);
            if (connection != null) {
                channelId = connection.connect(request);
            }
        }
        return channelId;
    }

    /**
     * 开启监听，返回通道id。
     *
     * @param request 请求参数
     * @return 通道id
     */
    final int startListen(Request request) {
        int channelId = -1;
        // Unlike createChannel, only isValid is checked here; no remote IP or remote id is
        // required before listening.
        if (request == null || !request.isValid()) {
            logger.e(TAG, "startListen fail, request is invalid. " + request);
        } else {
            logger.i(TAG, "startListen " + request);
            Connection connection = createConnection(request);
            if (connection != null) {
                channelId = connection.listen(request);
            }
        }
        return channelId;
    }

    /**
     * 开启监听，返回通道id。
     *
     * @param channelType 通道类型
     * @param callback    创建回调
     * @param dataCall    数据回调
     * @return 通道id
     */
    public final int listen(ChannelType channelType, ChannelCallback callback, DataCallback dataCall) {
        int channelId = -1;
        // Every argument and the device must be non-null, otherwise -1 is returned without
        // building a request.
        if (channelType == null || callback == null || dataCall == null || device == null) {
            logger.i(TAG, "startListen fail, param is null");
        } else {
            // The transport follows the device: SOFTBUS when isSoftBusTransfer holds, else TCP.
            // needDataCallback is true, so isValid demands the data callback.
            channelId = startListen(createBuilder(device)
                    .setProtocol(device.isSoftBusTransfer() ? Protocol.SOFTBUS : Protocol.TCP)
                    .setChannelType(channelType)
                    .setCallback(callback)
                    .setDataCallback(dataCall)
                    .setNeedDataCallback(true)
                    .build());
        }
        return channelId;
    }

    /**
     * 创建连接。
     *
     * @param request 请求
     * @return 连接
     */
    private Connection createConnection(Request request) {
        Connection connect = null;
        logger.i(TAG, "createConnection " + request);
        if (request != null) {
            // Each of the three Protocol values gets its own Connection, and each is handed the
            // DftManager for fault reports.
            switch (request.getProtocol()) {
                case SOFTBUS:
                    connect = new SoftBusConnection(transport);
                    break;
                case TCP:
                    connect = new TcpConnection(transport);
                    break;
                case VTP:
                    connect = new VtpConnection(transport);
                    break;
                default:
                    break;
            }
            if (connect != null) {
                // put replaces the entry of an equal Request (same session, protocol, channel
                // type, IPs and ids, whatever the port), after which the earlier connection is no
                // longer reached by closeChannel or closeAll.
                connect.setListener(listener);
                connections.put(request, connect);
            }
        }
        return connect;
    }

    /**
     * 关闭指定类型的所有通道。
     *
     * @param channel 通道类型
     * @return 关闭结果
     */
    final boolean closeChannel(ChannelType channel) {
        logger.i(TAG, "closeChannel " + channel + ", map " + connections.keySet());
        boolean hasClosed = false;
        Iterator<Map.Entry<Request, Connection>> iterator = connections.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Request, Connection> entry = iterator.next();
            // Matches on channel type alone, so connections of that type on every protocol are
            // closed; the result is true if at least one was.
            if (entry.getKey().getChannelType() == channel) {
                // The entry leaves the map before close(), so if close reports back through the
                // listener, isRedundant no longer finds this request, as it expects.
                iterator.remove();
                entry.getValue().close();
                hasClosed = true;
            }
        }
        return hasClosed;
    }

    /**
     * 关闭通道。
     *
     * @param channel  通道
     * @param protocol 协议
     */
    final void closeChannel(ChannelType channel, Protocol protocol) {
        logger.i(TAG, "closeChannel " + channel + ", " + protocol + ", map " + connections.keySet());
        Iterator<Map.Entry<Request, Connection>> iterator = connections.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Request, Connection> entry = iterator.next();
            // Only the first entry matching both type and protocol is removed and closed;
            // closeRedundantServer uses this to drop the losing RTSP server.
            if (entry.getKey().getChannelType() == channel && entry.getKey().getProtocol() == protocol) {
                iterator.remove();
                entry.getValue().close();
                break;
            }
        }
    }

    /**
     * 关闭所有通道。
     */
    public final void closeAll() {
        logger.i(TAG, "close all channel. connection map size " + connections.size() + "," + connections.keySet());
        long start = System.currentTimeMillis();
        Iterator<Map.Entry<Request, Connection>> iterator = connections.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Request, Connection> entry = iterator.next();
            // Removal precedes close as in closeChannel; since the map's iterator is weakly
            // consistent, entries added while the loop runs may be missed.
            iterator.remove();
            entry.getValue().close();
        }
        long end = System.currentTimeMillis();
        logger.i(TAG, "close all channel time cost " + (end - start) + " ms");
    }

    /**
     * 释放接口。
     */
    public final void release() {
        // Only logs; nothing is closed here, so connections stay open until closeAll or
        // closeChannel.
        logger.i(TAG, "release channel manager");
    }

    /**
     * Maps 0 to 3 to fixed names; any other value yields an empty string.
     */
    public static String name(int channel) {
        switch (channel) {
            case 0:
                return "DEVTYPE";
            case 1:
                return "DEVSUBTYPE";
            case 2:
                return "CONNECTTYPE";
            case 3:
                return "CAPABILITY";
            default:
                return "";
        }
    }
}
