package com.huawei.android.airsharing.hisight.channel;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Process;

import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.hisight.HiSightDevice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import castsink.RtspLink;

/**
 * A sink on this machine's loopback, for the media tests: its device as the session knows it, the
 * session's channels, and the sink's end of an RTSP channel (length-prefixed messages, encrypted
 * with the session key once a cipher is chosen).
 */
public final class LoopbackSink extends RtspLink {
    public static final byte[] SESSION_KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    public static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    public LoopbackSink(int port) throws IOException {
        super(new Socket(HOST, port), SESSION_KEY);
        socket.setSoTimeout(10000);
    }

    /** The sink as a device of the given type, reached and keyed as after the handshake. */
    public static HiSightDevice device(int type) {
        HiSightDevice device = new HiSightDevice("Sink", "source", type, HOST, Process.myPid());
        device.setRemoteIpAddress(HOST);
        device.setSessionKey(SESSION_KEY);
        return device;
    }

    /** The session's channel manager: an accepted channel goes to the callback of its request. */
    public static ChannelManager channels(Context context, HiSightDevice device) {
        ChannelManager channels = new ChannelManager(context, 1, new ChannelCallback() {
            @Override
            public void onChannelOpened(Channel channel) {
                channel.getRequest().getCallback().onChannelOpened(channel);
            }

            @Override
            public void onChannelClosed(Channel channel) {
                channel.getRequest().getCallback().onChannelClosed(channel);
            }
        }, DftManager.getInstance());
        channels.setDevice(device);
        return channels;
    }

    /** Answers a request of the source with 200 OK, echoing its CSeq. */
    public void reply(String request, String method, String... body) throws IOException {
        assertTrue(request, request.startsWith(method));
        answer(request, body);
    }
}
