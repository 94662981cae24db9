/*
 * Fluent builder for Request: each setter stores one field and returns the builder, and build
 * copies the fields into a new Request. ChannelManager.createBuilder fills the session and device
 * fields, then ChannelOpener or ChannelManager.listen adds protocol, channel type, port and
 * callbacks before build. A second public constructor starts from an existing Request's fields.
 */
package com.huawei.android.airsharing.hisight.channel;

import android.content.Context;

import com.huawei.android.airsharing.authority.UtilTools;

public class RequestBuilder {

    Context context;

    Protocol protocol;

    ChannelType channelType;

    int sessionId;

    String localIp;

    String remoteIp;

    int localPort;

    int port;

    String localId;

    String remoteId;

    byte[] sessionKey;

    ChannelCallback callback;

    DataCallback dataCallback;

    AddressCallback addressCallback;

    int deviceType;

    int subDeviceType;

    boolean needDataCallback;

    boolean sharedConnection;

    /**
     * Defaults: context from UtilTools.getApplicationContext(), protocol and channel type null so
     * isValid fails until both are set, a zero-length session key, device type 0, needDataCallback
     * true so a data callback is needed unless turned off, and no shared connection.
     */
    RequestBuilder() {
        this(null, null);
    }

    private RequestBuilder(Protocol protocol, ChannelType channel) {
        this.context = UtilTools.getApplicationContext();
        this.protocol = null;
        this.channelType = null;
        this.sessionKey = new byte[0];
        this.deviceType = 0;
        this.subDeviceType = 0;
        this.needDataCallback = true;
        this.sharedConnection = false;
    }

    /**
     * Sets none of the defaults above; with a null request every field keeps its Java default, so
     * needDataCallback is false and context and sessionKey are null.
     */
    public RequestBuilder(Request request) {
        if (request != null) {
            this.context = request.context;
            this.protocol = request.protocol;
            this.channelType = request.channelType;
            this.sessionId = request.sessionId;
            this.localIp = request.localIp;
            this.remoteIp = request.remoteIp;
            this.localPort = request.localPort;
            this.port = request.port;
            this.localId = request.localId;
            this.remoteId = request.remoteId;
            this.sessionKey = request.sessionKey;
            this.callback = request.callback;
            this.dataCallback = request.dataCallback;
            this.addressCallback = request.addressCallback;
            this.needDataCallback = request.needDataCallback;
            this.sharedConnection = request.sharedConnection;
        }
    }

    public final RequestBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public final RequestBuilder setProtocol(Protocol protocol) {
        this.protocol = protocol;
        return this;
    }

    public final RequestBuilder setChannelType(ChannelType channelType) {
        this.channelType = channelType;
        return this;
    }

    public final RequestBuilder setSessionId(int sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public final RequestBuilder setLocalIp(String localIp) {
        this.localIp = localIp;
        return this;
    }

    public final RequestBuilder setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
        return this;
    }

    public final RequestBuilder setPort(int port) {
        this.port = port;
        return this;
    }

    public final RequestBuilder setLocalId(String localId) {
        this.localId = localId;
        return this;
    }

    public final RequestBuilder setRemoteId(String remoteId) {
        this.remoteId = remoteId;
        return this;
    }

    public final RequestBuilder setSessionKey(byte[] sessionKey) {
        // A null key is ignored, keeping whatever key was set before.
        if (sessionKey != null) {
            this.sessionKey = sessionKey;
        }
        return this;
    }

    public final RequestBuilder setCallback(ChannelCallback callback) {
        this.callback = callback;
        return this;
    }

    public final RequestBuilder setDataCallback(DataCallback callback) {
        this.dataCallback = callback;
        return this;
    }

    public final RequestBuilder setAddressCallback(AddressCallback callback) {
        this.addressCallback = callback;
        return this;
    }

    /**
     * Passing false lets isValid accept a request without a data callback, as the media requests
     * do.
     */
    public final RequestBuilder setNeedDataCallback(boolean need) {
        this.needDataCallback = need;
        return this;
    }

    /**
     * Set for the single TCP listener that serves both video and audio.
     */
    public final RequestBuilder setSharedConnection(boolean sharedConnection) {
        this.sharedConnection = sharedConnection;
        return this;
    }

    /**
     * Request uses both values only in its toString output.
     */
    public final RequestBuilder setDeviceType(int deviceType, int deviceSubtype) {
        this.deviceType = deviceType;
        this.subDeviceType = deviceSubtype;
        return this;
    }

    /**
     * Every call makes a new Request, so one builder can yield several requests that compare
     * equal.
     */
    public final Request build() {
        return new Request(this);
    }

    /**
     * Maps 0 to 6 to fixed names; any other value yields an empty string.
     */
    public static String name(int channel) {
        switch (channel) {
            case 0:
                return "ERRCODE";
            case 1:
                return "SUBERRCODE";
            case 2:
                return "EXTERRINFO";
            case 3:
                return "VERSION";
            case 4:
                return "APK";
            case 5:
                return "DEVINFO";
            case 6:
                return "WIFIINFO";
            default:
                return "";
        }
    }
}
