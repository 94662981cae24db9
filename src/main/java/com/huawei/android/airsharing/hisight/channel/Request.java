/*
 * Describes one channel to open: transport, channel type, session, addresses, ids, key, port and
 * callbacks, copied from a RequestBuilder. Equality covers only the identity fields, so a Request
 * serves as the key of ChannelManager's connections map and lets isRedundant compare requests
 * across protocols. toString masks addresses and ids for logging.
 */
package com.huawei.android.airsharing.hisight.channel;

import android.content.Context;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.looper.Logger;

import java.util.Objects;

public final class Request {
    private static final String TAG = "Hisight-Request";

    private Logger logger = Logger.getInstance();

    /**
     * Package-private so RequestBuilder(Request) can copy them directly.
     */
    Protocol protocol;
    ChannelType channelType;
    int sessionId;
    String localIp;
    String remoteIp;
    String localId;
    String remoteId;
    Context context;
    byte[] sessionKey;
    int localPort;
    int port;
    ChannelCallback callback;
    DataCallback dataCallback;
    AddressCallback addressCallback;
    boolean needDataCallback;
    boolean sharedConnection;
    private RequestBuilder builder;
    private int deviceType;
    private int subDeviceType;

    /**
     * Copies each builder field when build runs; later setter calls on the same builder reassign
     * only builder fields, not these copies.
     */
    Request(RequestBuilder builder) {
        this.builder = builder;
        this.context = this.builder.context;
        this.protocol = this.builder.protocol;
        this.channelType = this.builder.channelType;
        this.sessionId = this.builder.sessionId;
        this.localIp = this.builder.localIp;
        this.remoteIp = this.builder.remoteIp;
        this.localPort = this.builder.localPort;
        this.port = this.builder.port;
        this.localId = this.builder.localId;
        this.remoteId = this.builder.remoteId;
        this.sessionKey = this.builder.sessionKey;
        this.callback = this.builder.callback;
        this.dataCallback = this.builder.dataCallback;
        this.addressCallback = this.builder.addressCallback;
        this.deviceType = this.builder.deviceType;
        this.subDeviceType = this.builder.subDeviceType;
        this.needDataCallback = this.builder.needDataCallback;
        this.sharedConnection = this.builder.sharedConnection;
    }

    public final Context getContext() {
        return this.context;
    }

    public final Protocol getProtocol() {
        return this.protocol;
    }

    public final ChannelType getChannelType() {
        return this.channelType;
    }

    public final int getSessionId() {
        return this.sessionId;
    }

    public final String getLocalIp() {
        return this.localIp;
    }

    public final String getRemoteIp() {
        return this.remoteIp;
    }

    public final int getLocalPort() {
        return this.localPort;
    }

    /**
     * Value from setPort; localPort has no builder setter and is only carried over by
     * RequestBuilder(Request).
     */
    public final int port() {
        return this.port;
    }

    public final String getRemoteId() {
        return this.remoteId;
    }

    public final byte[] getSessionKey() {
        return this.sessionKey;
    }

    public final ChannelCallback getCallback() {
        return this.callback;
    }

    public final DataCallback getDataCallback() {
        return this.dataCallback;
    }

    public final AddressCallback getAddressCallback() {
        return this.addressCallback;
    }

    public final boolean isNeedDataCallback() {
        return this.needDataCallback;
    }

    public final boolean isSharedConnection() {
        return sharedConnection;
    }

    /**
     * Protocol and channel type are always required; a data callback only while needDataCallback
     * is true, the builder default, which is why media requests turn it off.
     */
    public final boolean isValid() {
        if (protocol == null || channelType == null) {
            logger.e(TAG, "request is invalid. " + this);
            return false;
        }
        if (needDataCallback && dataCallback == null) {
            logger.e(TAG, "request is invalid, data callback is null. " + this);
            return false;
        }
        return true;
    }

    @Override
    public final boolean equals(Object arg) {
        if (this == arg) {
            return true;
        }

        if (!(arg instanceof Request)) {
            return false;
        }

        Request that = (Request) arg;
        // Compares only sessionId, protocol, channel type, both IPs and both ids; port, callbacks,
        // session key, context and device type are ignored. Example: VIDEO and AUDIO TCP requests
        // for one device differ by type and get separate map entries, while two VIDEO TCP requests
        // differing only in port are equal.
        if (this.sessionId != that.sessionId) {
            return false;
        }
        if (this.protocol != that.protocol) {
            return false;
        }
        if (this.channelType != that.channelType) {
            return false;
        }
        if (!Objects.equals(this.localIp, that.localIp)) {
            return false;
        }
        if (!Objects.equals(this.remoteIp, that.remoteIp)) {
            return false;
        }
        if (!Objects.equals(this.localId, that.localId)) {
            return false;
        }
        if (!Objects.equals(this.remoteId, that.remoteId)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Hashes exactly the seven fields equals compares, so equal requests always hash alike as
        // map keys.
        return Objects.hash(protocol, channelType, sessionId, localIp, remoteIp, localId, remoteId);
    }

    @Override
    public final String toString() {
        // IPs and ids pass through the mask helpers before logging; the session key and callbacks
        // are left out.
        return "Request{" +
                "protocol=" + protocol +
                ", channel=" + channelType +
                ", sessionId=" + sessionId +
                ", myIp=" + ApiUtil.maskIp(localIp) +
                ", remoteIp=" + ApiUtil.maskIp(remoteIp) +
                ", localId=" + UtilTools.maskString(localId) +
                ", remoteId=" + UtilTools.maskString(remoteId) +
                ", deviceType=" + deviceType +
                ", subDeviceType=" + subDeviceType +
                '}';
    }
}
