/*
 * Decides which requests to open for the RTSP and media channels and filters events from duplicate
 * RTSP servers. Each open builds a Request through the manager's createBuilder and passes it to
 * startListen or, for VTP media, createChannel. In the isHiplayScene case a SoftBus RTSP listener
 * runs next to the TCP one: the first accepted channel makes closeRedundantServer close the other,
 * and isRedundant keeps the loser's close or failure from reaching the session callback. setDevice
 * and setSupportAudio must be called before opening.
 */
package com.huawei.android.airsharing.hisight.channel;

import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.channel.socket.FtSocket;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.ParamInfo;
import com.huawei.android.airsharing.looper.Logger;

import java.util.Map;
import java.util.Objects;

final class ChannelOpener {
    private static final String TAG = "Hisight-ChannelOpener";

    private final Logger sLog = Logger.getInstance();

    private ChannelManager manager;

    private HiSightDevice device;

    /**
     * Set through setSupportAudio; it counts only together with device type 7.
     */
    private boolean supportAudio;

    ChannelOpener(ChannelManager manager) {
        this.manager = manager;
    }

    final void setDevice(HiSightDevice device) {
        sLog.i(TAG, "set device " + device);
        this.device = device;
    }

    final int openRtspChannel(ChannelCallback callback, DataCallback dataCallback) {
        // Both callbacks are required because the RTSP listen request demands a data callback.
        if (callback == null || dataCallback == null) {
            sLog.e(TAG, "openRtspChannel fail, listen or callback is null");
            return -1;
        }
        // When the device does not itself use SoftBus transfer, an extra SoftBus RTSP listener is
        // started; its id is dropped, and only the manager.listen result, a TCP listener here, is
        // returned.
        if (isHiplayScene() && !device.isSoftBusTransfer()) {
            Request request = manager.createBuilder(device)
                    .setProtocol(Protocol.SOFTBUS)
                    .setChannelType(ChannelType.RTSP)
                    .setCallback(callback)
                    .setDataCallback(dataCallback)
                    .build();
            sLog.i(TAG, "startServerForHiplay start " + request);
            manager.startListen(request);
        }
        return manager.listen(ChannelType.RTSP, callback, dataCallback);
    }

    final void closeRedundantServer(Channel channel) {
        if (channel != null
                && channel.getRequest().getChannelType() == ChannelType.RTSP
                && isHiplayScene()) {
            Protocol protocol = channel.getRequest().getProtocol();
            // The opposite transport loses: a SoftBus win closes the TCP server, any other win
            // closes the SoftBus server.
            Protocol redundancyProtocol = protocol == Protocol.SOFTBUS ? Protocol.TCP : Protocol.SOFTBUS;
            sLog.i(TAG, "hiplay scene, close redundant server " + redundancyProtocol);
            manager.closeChannel(channel.getRequest().getChannelType(), redundancyProtocol);
            // Only a SoftBus win changes the device's transfer mode, to 1.
            if (protocol == Protocol.SOFTBUS) {
                device.setTransferMode(1);
            }
        }
    }

    /**
     * True when another RTSP entry with the same remote id but a different protocol is CONNECTED,
     * so this request's event belongs to the losing server. Example: TCP wins and is CONNECTED,
     * then the SoftBus listener with the same remote id closes, giving true, and onChannelClosed
     * is not forwarded.
     */
    final boolean isRedundant(Request request, Map<Request, Connection> connections) {
        if (request != null
                && request.getChannelType() == ChannelType.RTSP
                && isHiplayScene()) {
            // closeChannel removes entries before closing them, so the request is normally absent;
            // if present it is only logged and the scan goes on.
            if (connections.containsKey(request)) {
                sLog.w(TAG, "Closed requests should not be included in the map");
            }
            for (Map.Entry<Request, Connection> entry : connections.entrySet()) {
                Request temp = entry.getKey();
                if (temp.getChannelType() == request.getChannelType()) {
                    sLog.i(TAG, "close request " + request + ", map connection " + entry.getValue());
                }
                if (temp.getChannelType() == request.getChannelType()
                        && Objects.equals(temp.getRemoteId(), request.getRemoteId())
                        && entry.getValue().getState() == ConnectionState.CONNECTED
                        && (temp.getProtocol() != request.getProtocol())) {
                    sLog.i(TAG, "msg of close redundant server is forbidden to notify the upper layer." + request);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isHiplayScene() {
        // Both numbers must match exactly; with no device set this is false.
        return device != null && device.getDeviceType() == 7
                && device.getRetryCount() == 101;
    }

    final int openMediaChannel(ParamInfo param, ChannelCallback callback, AddressCallback cb, int port) {
        int channelId = -1;
        if (param == null || callback == null || cb == null) {
            sLog.e(TAG, "openMediaChannel fail, param or listener or callback is null!");
            return channelId;
        }
        Protocol vProtocol = chooseProtocol(ChannelType.VIDEO, param);
        Protocol aProtocol = chooseProtocol(ChannelType.AUDIO, param);
        boolean isVideoAudioSamePort = true;
        // The packed-port layout applies only when VTP mode is 2 and the device type is 7.
        if (param.getVtpMode() != 2 || device.getDeviceType() != 7) {
            isVideoAudioSamePort = false;
        }
        sLog.i(TAG, "video protocol " + vProtocol + ", audio protocol " + aProtocol
                + ", hasAudioPort " + isVideoAudioSamePort + ", flag " + param.getVtpMode());
        // Only logged: aProtocol can be VTP only when audio is supported, and TCP video with audio
        // supported takes the shared TCP branch below, so audio never opens over VTP here.
        if (vProtocol == Protocol.TCP && aProtocol == Protocol.VTP) {
            // If video uses TCP, audio also use TCP.
            sLog.w(TAG, "It is unreasonable to select TCP for video and VTP for audio at the same time");
        }
        int portV = port;
        int portA = port;
        // Example: port 327685002, that is 5000 << 16 | 5002, gives portV 5000 and portA 5002; in
        // every other case both keep port unchanged.
        if (vProtocol == Protocol.VTP && isVideoAudioSamePort) {
            // port format : high bit《video port》 low bit 《audio port》
            portV = (int) ((port >> 16) & 0xffff);
            portA = (int) (port & 0xffff);
        }
        // With TCP video and audio supported, one VIDEO listener marked sharedConnection is opened
        // on port, without an address callback, and no separate audio request is made.
        if (vProtocol == Protocol.TCP && isAudioSupported()) {
            Request request = manager.createBuilder(device)
                    .setChannelType(ChannelType.VIDEO)
                    .setProtocol(Protocol.TCP)
                    .setCallback(callback)
                    .setPort(port)
                    .setNeedDataCallback(false)
                    .setSharedConnection(true)
                    .build();
            sLog.i(TAG, "Both audio and video use TCP. " + request);
            channelId = manager.startListen(request);
        } else {
            // Video opens first; audio is tried only if video succeeded, and the audio result then
            // replaces the video id even if the audio open fails.
            channelId = openChannel(ChannelType.VIDEO, vProtocol, callback, cb, portV);
            if (channelId < 0) {
                sLog.i(TAG, "open video channel fail, " + vProtocol);
            } else if (isAudioSupported()) {
                channelId = openChannel(ChannelType.AUDIO, aProtocol, callback, cb, portA);
            }
        }
        return channelId;
    }

    /**
     * Media requests need no data callback; VTP connects out through createChannel, while TCP and
     * SoftBus wait through startListen.
     */
    private int openChannel(ChannelType channelType, Protocol protocol,
                            ChannelCallback callback, AddressCallback cb, int port) {
        Request request = manager.createBuilder(device)
                .setChannelType(channelType)
                .setProtocol(protocol)
                .setPort(port)
                .setCallback(callback)
                .setNeedDataCallback(false)
                .setAddressCallback(cb)
                .build();
        sLog.i(TAG, "open media channel " + request);
        return protocol == Protocol.VTP ? manager.createChannel(request) : manager.startListen(request);
    }

    /**
     * SOFTBUS for both media types whenever the device uses SoftBus transfer. Otherwise VTP for
     * video when param and FtSocket.supportVtp() both allow it, VTP for audio only if audio is
     * also supported and the VTP mode is 2, else TCP. Example: VTP allowed, mode 1, audio
     * supported gives VTP video and TCP audio.
     */
    private Protocol chooseProtocol(ChannelType channel, ParamInfo param) {
        sLog.i(TAG, "chooseMediaProtocol, " + device);
        if (device.isSoftBusTransfer()) {
            return Protocol.SOFTBUS;
        }
        if (param == null) {
            sLog.i(TAG, channel + ", param is null.");
            return Protocol.TCP;
        } else {
            sLog.i(TAG, channel + ", param support vtp " + param.isVtpSupported());
            if (param.isVtpSupported() && FtSocket.supportVtp()) {
                if (channel == ChannelType.VIDEO) {
                    return Protocol.VTP;
                } else if (channel == ChannelType.AUDIO && isAudioSupported()
                        && param.getVtpMode() == 2) {
                    return Protocol.VTP;
                }
            }
        }
        sLog.i(TAG, channel + " Softbus and VTP are not supported.");
        return Protocol.TCP;
    }

    final void closeMediaChannels() {
        manager.closeChannel(ChannelType.VIDEO);
        manager.closeChannel(ChannelType.AUDIO);
    }

    final void setSupportAudio(boolean isSupportAudio) {
        sLog.i(TAG, "setSupportAudio in, isSupportAudio: " + isSupportAudio);
        this.supportAudio = isSupportAudio;
    }

    /**
     * Audio channels are opened only for device type 7 with the supportAudio flag set.
     */
    private boolean isAudioSupported() {
        sLog.i(TAG, "device type is " + device.getDeviceType());
        return device.getDeviceType() == 7
                && supportAudio;
    }
}
