/*
 * Carries bytes over one TCP socket for a single channel type. The owning TcpConnection builds it,
 * gives it the socket through attachSocket and may start its receiver thread, while write and
 * handles send on the caller's thread. Control messages go out unchanged and are read back using a
 * length held in their own 4-byte header. Every other channel type sends a 4-byte length prefix
 * before each payload and strips it on receipt. Send and receive failures are reported to the
 * connection's listener, and close stops the read loop and releases the streams and socket.
 */
package com.huawei.android.airsharing.hisight.channel.socket;

import com.huawei.android.airsharing.hisight.bitrate.RtpPacket;
import com.huawei.android.airsharing.hisight.channel.Channel;
import com.huawei.android.airsharing.hisight.channel.ChannelType;
import com.huawei.android.airsharing.hisight.channel.Connection;
import com.huawei.android.airsharing.hisight.channel.DataCallback;
import com.huawei.android.airsharing.hisight.channel.Request;
import com.huawei.android.airsharing.looper.Utils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

final class TcpChannel implements Channel {
    /**
     * Log tag; the constructor appends the channel type so log lines from several channels can be
     * told apart.
     */
    private String tag;

    private Connection owner;

    private Socket socket;

    /**
     * Volatile because close clears it on one thread while the receiver thread checks it between
     * messages.
     */
    private volatile boolean running;

    /**
     * Buffered so a length prefix and its payload reach the socket together on the single flush
     * that follows them.
     */
    private BufferedOutputStream outputStream;

    private InputStream inputStream;

    private Request channelInfo;

    private DataCallback mDataCallback;

    /**
     * Source of the logger and listener; createChannel passes the same TcpConnection here and as
     * owner.
     */
    private TcpConnection connection;

    private ChannelType channelType;

    TcpChannel(TcpConnection connection, Connection owner, Request info) {
        this.connection = connection;
        this.tag = "Hisight-SocketChannel-";
        this.running = false;
        this.owner = owner;
        this.channelInfo = info;
        this.mDataCallback = info.getDataCallback();
        this.channelType = info.getChannelType();
        this.tag += channelType;
    }

    /**
     * write returns false until this has stored the streams. A null socket leaves the channel
     * unchanged and returns false.
     */
    boolean attachSocket(Socket socket) throws IOException {
        if (socket == null) {
            return false;
        }
        this.socket = socket;
        this.outputStream = new BufferedOutputStream(this.socket.getOutputStream());
        this.inputStream = this.socket.getInputStream();
        return true;
    }

    @Override
    public Request getRequest() {
        return channelInfo;
    }

    @Override
    public boolean write(byte[] data) {
        boolean ok = false;
        if (data == null || data.length == 0) {
            return false;
        }
        OutputStream outputStream = this.outputStream;
        if (outputStream == null) {
            return false;
        }
        try {
            if (isControlChannel()) {
                outputStream.write(data);

                outputStream.flush();
                ok = true;
            } else {
                // add frame length by java for 4 bytes
                byte[] frameLength = Utils.intToByteArray(data.length);
                // Example: a 1200-byte payload goes out as 4 length bytes followed by 1200 data
                // bytes, 1204 bytes in all.
                outputStream.write(frameLength);
                outputStream.write(data);

                outputStream.flush();
                connection.logger.i(tag, "frameLength is: " + data.length);
                ok = true;
            }
        } catch (IOException e) {
            // Besides logging, the failure is passed to the listener when one is set, so it
            // arrives as a message as well as through the false result.
            connection.logger.e(tag, "ERROR : sendData IOException : " + e.toString());
            // 发送数据异常回调
            if (connection.listener != null) {
                connection.listener.onMessage(this, "tcp send data exception");
            }
        }
        return ok;
    }

    @Override
    public boolean handles(RtpPacket packet) {
        // A null packet counts as not sent instead of raising an exception.
        return packet != null && write(packet.getData());
    }

    /**
     * Starts reading only when the request asks for data callbacks; otherwise incoming bytes are
     * never consumed. Each pass of the loop reads one message and hands it to the data callback.
     * The loop repeats until close clears running or a read fails.
     */
    void startReceiver() {
        if (!channelInfo.isNeedDataCallback()) {
            return;
        }

        new Thread(() -> {
            connection.logger.i(tag, "support receiver " + channelInfo.isNeedDataCallback());
            running = true;
            while (running) {
                try {
                    connection.logger.trace(tag, "TCP readByte start.");
                    // Start time in microseconds. The value passed to onData therefore covers the
                    // wait for the header as well as the body read.
                    long before = TimeUnit.NANOSECONDS.toMicros(System.nanoTime());
                    byte[] headData = readBytes(inputStream, 4);
                    // 获取数据长度
                    int header = Utils.byteArrayToInt(headData);
                    int dataLen = header;
                    // 控制数据长度获取需要把数据长度减去4
                    if (isControlChannel()) {
                        // For control messages only the low 16 bits of the header carry the
                        // length, and that length includes the 4 header bytes. Example: low bits
                        // of 20 give a dataLen of 16, and the callback later receives all 20
                        // bytes.
                        dataLen = (header & 0xFFFF) - headData.length;
                    }

                    // Rejects zero, negative and over-10485760 lengths before anything is
                    // allocated, because the length sizes the buffer in readBytes. The listener
                    // then gets "-1" and the thread ends.
                    if (dataLen <= 0 || dataLen > 10485760) {
                        connection.logger.e(tag, "ERROR : receive illegal length " + dataLen);
                        connection.listener.onMessage(this, "-1");
                        return;
                    }
                    // 根据长度读取所有的数据
                    byte[] mtuData = readBytes(inputStream, dataLen);
                    connection.logger.trace(tag, "TCP readBytes done, data length: " + dataLen);
                    byte[] data;
                    // Control messages are delivered with their header put back in front, so the
                    // callback sees the message as sent. Other types deliver the payload alone.
                    if (isControlChannel()) {
                        if (headData == null || mtuData == null) {
                            data = new byte[0];
                        } else {
                            data = new byte[headData.length + mtuData.length];
                            System.arraycopy(headData, 0, data, 0, headData.length);
                            System.arraycopy(mtuData, 0, data, headData.length, mtuData.length);
                        }
                    } else {
                        data = mtuData;
                    }
                    // 把数据发给应用层进行解析
                    mDataCallback
                            .onData(
                                    data, TimeUnit.NANOSECONDS.toMicros(System.nanoTime()) - before);
                } catch (IOException e) {
                    // Any IOException ends the thread after "-1" goes to the listener. This
                    // includes the one a blocked read throws once close shuts the stream.
                    connection.logger.e(tag, "ERROR : receive IOException : " + e.toString());
                    connection.listener.onMessage(this, "-1");
                    return;
                }
            }
            connection.logger.i(tag, channelInfo.getChannelType() + " receive method out");
        }, channelType + "-socketChannelThread").start();
    }

    /**
     * Blocks until exactly the requested number of bytes has been read into a new array of that
     * size.
     */
    private byte[] readBytes(InputStream inputStream, int bytes) throws IOException {
        int index = 0;
        byte[] result = new byte[bytes];
        int number = bytes;
        // Loops because one read may return fewer bytes than asked; number holds what remains. At
        // end of stream before all bytes arrive it throws an IOException.
        while (index <= result.length) {
            int read = inputStream.read(result, index, number);
            if (read == -1) {
                throw new IOException("stream ended after " + index + " of " + bytes + " bytes");
            }
            index = index + read;
            number = number - read;
            if (number == 0) {
                break;
            }
        }
        if (index > result.length) {
            connection.logger.e(tag,
                    "readBytes fail, index " + index + ", bytes " + "length" + bytes);
        }
        return result;
    }

    private boolean isControlChannel() {
        return channelType == ChannelType.CONTROL;
    }

    /**
     * Clears running first so that a receiver between messages stops. Closing the output stream
     * flushes any buffered bytes before the input stream and the socket are closed. Each step
     * catches its own IOException, so a failure in one step does not skip the others.
     */
    void close() {
        running = false;
        try {
            if (outputStream != null) {
                outputStream.close();
            } else {
                connection.logger.e(tag, "ERROR : close BufferedOutputStream is null");
            }
        } catch (IOException e) {
            connection.logger.e(
                    tag, "ERROR : close BufferedOutputStream IOException : " + e.toString());
        }
        try {
            if (inputStream != null) {
                inputStream.close();
            } else {
                connection.logger.e(tag, "ERROR : close mInputStream is null");
            }
        } catch (IOException e) {
            connection.logger.e(tag, "ERROR : close mInputStream IOException : " + e.toString());
        }
        connection.logger.d(tag, "closeSocket in");
        try {
            if (socket != null) {
                socket.close();
            } else {
                connection.logger.e(tag, "ERROR : closeSocket, socket is null");
            }
        } catch (IOException e) {
            connection.logger.e(tag, "ERROR : closeSocket IOException : " + e.toString());
        }
    }

    @Override
    public String toString() {
        return "SocketChannel{" + "channelType=" + channelType + ", connection=" + owner + '}';
    }
}
