/*
 * Wraps one network channel for an RTSP or RTCP session, encrypting outgoing and decrypting
 * incoming bytes with a key id and session key unless the protocol is SOFTBUS. The channel layer
 * reports through NetSessionChannelCallback, which stores the channel, protocol and key, and
 * through NetSessionDataAdapter, which feeds onDataReceived. Both post to a NetMessageHandler on
 * the thread that start creates, and that handler calls the NetSessionListener. start must run
 * before traffic arrives, since sendMessage drops messages while no handler exists. close reports
 * a normal close, quits the looper and zeroes the session key in place.
 */
package com.huawei.android.airsharing.hisight.rtsp.netsession;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.hisight.channel.Channel;
import com.huawei.android.airsharing.hisight.channel.ChannelCallback;
import com.huawei.android.airsharing.hisight.channel.DataCallback;
import com.huawei.android.airsharing.hisight.channel.Protocol;
import com.huawei.android.airsharing.looper.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class NetSession {
    Protocol protocol;
    Channel channel;
    private ChannelCallback channelCallback;
    private DataCallback mDataCallback;
    private int keyId;
    private Handler mHandler;
    String logPrefix;
    NetSessionListener listener;
    Logger sLog;
    byte[] mSessionKey;

    public NetSession(NetSessionListener netSessionListener, boolean isRtsp) {
        this.keyId = 0;
        this.sLog = Logger.getInstance();
        this.channelCallback = new NetSessionChannelCallback(this);
        this.mDataCallback = new NetSessionDataAdapter(this);
        // The key stays empty until onChannelOpened stores the channel's key.
        this.mSessionKey = new byte[0];
        this.sLog.i("HiSight-Net", "NetSessionImpl construct isRtsp " + isRtsp);
        this.logPrefix = (isRtsp ? "rtsp" : "rtcp") + ":";
        this.listener = netSessionListener;
    }

    final void onDataReceived(byte[] data) {
        // Decryption runs only when the protocol is not SOFTBUS, keyId is positive and a key
        // exists. keyId starts at 0, so setKeyId with a positive value is what turns crypto on.
        // Otherwise the bytes pass through unchanged.
        if (!(this.protocol == Protocol.SOFTBUS || this.keyId <= 0 || this.mSessionKey == null)) {
            long timeS = System.currentTimeMillis();
            byte[] result = ApiUtil.decrypt(this.keyId, data, this.mSessionKey);
            long timeE = System.currentTimeMillis();
            if (result == null || result.length == 0) {
                this.sLog.e("HiSight-Net", this.logPrefix + "Decrypt fail, result " + (result == null));
                // A decrypt failure is reported as a non-channel error and the frame is then
                // dropped by the empty check below.
                this.listener.onError(false, "decrypt fail");
                data = new byte[0];
            } else {
                // Timing is logged only when a call takes more than 2 ms.
                if (timeE - timeS > 2) {
                    this.sLog.i("HiSight-Net", this.logPrefix + "Decrypt time cost:" + (timeE - timeS) + ", before len:" + data.length + ", after len:" + result.length);
                }
                data = result;
            }
        }
        if (data == null || data.length == 0) {
            this.sLog.e("HiSight-Net", "Receive data frames is null!");
            return;
        }
        // Data reaches the listener on the handler thread as message 2.
        sendMessage(2, data);
    }

    public final void start() {
        HandlerThread thread = new HandlerThread("NetSessionImpl");
        thread.start();
        this.mHandler = new NetMessageHandler(this, thread.getLooper(), (byte) 0);
    }

    public final void setKeyId(int kId) {
        this.keyId = kId;
    }

    public final ChannelCallback getChannelCallback() {
        return this.channelCallback;
    }

    public final DataCallback getDataCallback() {
        return this.mDataCallback;
    }

    public final boolean sendData(byte[] data) {
        if (data == null || data.length == 0) {
            this.sLog.e("HiSight-Net", this.logPrefix + "Send data, invalid input.");
            return false;
        }
        // The same condition as on receive, so both directions agree on whether crypto applies.
        if (!(this.protocol == Protocol.SOFTBUS || this.keyId <= 0 || this.mSessionKey == null)) {
            long timeS = System.currentTimeMillis();
            byte[] result = ApiUtil.encrypt(this.keyId, data, this.mSessionKey);
            if (result == null || result.length == 0) {
                this.sLog.e("HiSight-Net", this.logPrefix + "Encrypt fail, result " + (result == null));
                // An encryption failure leaves an empty array so the check below returns false;
                // unlike decryption, it does not notify the listener.
                data = new byte[0];
            } else {
                long timeE = System.currentTimeMillis();
                if (timeE - timeS > 2) {
                    this.sLog.i("HiSight-Net", this.logPrefix + "Encrypt time cost:" + (timeE - timeS) + ", before len:" + data.length + ", after len:" + result.length);
                }
                data = result;
            }
        }
        if (data.length == 0) {
            this.sLog.e("HiSight-Net", "encrypt data length is 0");
            return false;
        }
        // The channel field is read once, so the null check and the write use the same reference.
        Channel chl = this.channel;
        if (chl == null) {
            this.sLog.e("HiSight-Net", "sendData fail, channel is null");
            return false;
        }
        return chl.write(data);
    }

    public final void close() {
        this.sLog.i("HiSight-Net", this.logPrefix + "Closing socket.");
        // The listener hears of the close before the looper quits; quitSafely still delivers
        // messages that are already due.
        this.listener.onClosed(true);
        if (this.mHandler != null) {
            this.mHandler.getLooper().quitSafely();
        }
        if (this.mSessionKey != null && this.mSessionKey.length > 0) {
            // Overwrites the stored key bytes with zeros in place, which affects the same array
            // that onChannelOpened stored.
            System.arraycopy(new byte[this.mSessionKey.length], 0, this.mSessionKey, 0, this.mSessionKey.length);
        }
    }

    final void sendMessage(int what, Object data) {
        if (this.mHandler == null) {
            this.sLog.e("HiSight-Net", "sendMessage mHandler is null");
            return;
        }
        Message message = this.mHandler.obtainMessage(what, data);
        this.mHandler.sendMessage(message);
    }

    /**
     * Returns 0 for null or non-8-byte input, otherwise reads the bytes big-endian; for example,
     * seven zero bytes followed by 01 give 1.
     */
    public static long bytesToLong(byte[] bytes) {
        if (bytes == null || bytes.length != 8) {
            return 0;
        }
        ByteBuffer buffers = ByteBuffer.wrap(bytes, 0, 8);
        buffers.order(ByteOrder.BIG_ENDIAN);
        return buffers.getLong();
    }
}
