/*
 * Sends RTP packets over an FtSocket stream owned by a VtpConnection, prefixing each payload with
 * its 4-byte length. For video it also builds frame metadata from counters kept on the connection,
 * so slices of one frame share a sequence number and get rising sub-sequence numbers. A failed
 * send closes the connection and notifies its listener.
 */
package com.huawei.android.airsharing.hisight.channel.socket;

import com.huawei.android.airsharing.hisight.bitrate.RtpPacket;
import com.huawei.android.airsharing.hisight.channel.Channel;
import com.huawei.android.airsharing.hisight.channel.Connection;
import com.huawei.android.airsharing.hisight.channel.Request;
import com.huawei.android.airsharing.looper.Utils;

final class VtpChannel implements Channel {
    private final Connection connection;
    private VtpConnection vtpConnection;
    private final Request channelInfo;

    VtpChannel(VtpConnection vtpConnection, Connection connection, Request channel) {
        this.vtpConnection = vtpConnection;
        this.connection = connection;
        this.channelInfo = channel;
    }

    @Override
    public Request getRequest() {
        return channelInfo;
    }

    @Override
    public boolean write(byte[] data) {
        // Raw writes are refused here; data goes out only through handles.
        return false;
    }

    @Override
    public boolean handles(RtpPacket packet) {
        // 把数据内容和数据长度，存放到一个buf里
        byte[] data = packet.getData();
        byte[] dataLength = Utils.intToByteArray(data.length);
        byte[] buf = new byte[data.length + 4];
        System.arraycopy(dataLength, 0, buf, 0, 4);
        System.arraycopy(data, 0, buf, 4, data.length);
        // 发送数据的关键一步
        int sessionId = VtpConnection.sessionId;
        int sessionStream = vtpConnection.sendId;
        // Stays null for non-video streams, so sendStream gets no frame metadata for them.
        FrameInfo frameInfo = null;
        if (vtpConnection.isVideo) {
            frameInfo = new FrameInfo();
            frameInfo.setSeq(vtpConnection.seq);
            frameInfo.setTimestamp(packet.getTimestamp());
            // one frame may be divided to several mtu.
            if (packet.isMarker() || vtpConnection.keyFrameSent) {
                frameInfo.setFrameType(1);
                vtpConnection.keyFrameSent = true;
            } else {
                frameInfo.setFrameType(2);
            }
            frameInfo.setSubSeq(vtpConnection.subSeq++);
            if (packet.isEndOfFrame()) {
                frameInfo.addFlag(1);
                vtpConnection.subSeq = 0;
                if (packet.isKeyFrame()) {
                    frameInfo.addFlag(2);
                    vtpConnection.seq++;
                    vtpConnection.keyFrameSent = false;
                }
            }
        }
        boolean ok = FtSocket.sendStream(sessionId, sessionStream, buf, frameInfo);
        if (!ok) {
            // 数据发送失败的处理
            VtpConnection.logger
                    .e("Hisight-SocketChannel-VTP", "ERROR : send data failed "
                            + vtpConnection.sendId);
            vtpConnection.close();
            vtpConnection.listener.onMessage(this, "");
        }
        return ok;
    }

    @Override
    public String toString() {
        return "SocketChannel{" + "connection=" + connection + '}';
    }
}
