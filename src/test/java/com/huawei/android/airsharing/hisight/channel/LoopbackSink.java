package com.huawei.android.airsharing.hisight.channel;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Process;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.hisight.HiSightDevice;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A sink on this machine's loopback, for the media tests: its device as the session knows it, the
 * session's channels, and the sink's end of an RTSP channel (length-prefixed messages, encrypted
 * with the session key once a cipher is chosen).
 */
public final class LoopbackSink {
    public static final byte[] SESSION_KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    public static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    public final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    public int key;

    public LoopbackSink(int port) throws IOException {
        socket = new Socket(HOST, port);
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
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

    public void send(String message) throws IOException {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        if (key > 0) {
            data = ApiUtil.encrypt(key, data, SESSION_KEY);
        }
        out.write(ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array());
        out.flush();
    }

    public String next() throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        if (key > 0) {
            data = ApiUtil.decrypt(key, data, SESSION_KEY);
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    /** Answers a request of the source with 200 OK, echoing its CSeq. */
    public void reply(String request, String method, String... body) throws IOException {
        assertTrue(request, request.startsWith(method));
        String cseq = request.substring(request.indexOf("CSeq: ") + 6).split("\r\n")[0].trim();
        send("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n" + String.join("", body) + "\r\n");
    }
}
