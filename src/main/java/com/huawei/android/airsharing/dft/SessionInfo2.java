package com.huawei.android.airsharing.dft;

/**
 * One connection outcome as ReporterUtil.reportConnectionStatus reports it. The field names are
 * those of the report, not of what the callers store: deviceName holds the device indication,
 * deviceModel the failure reason, accessCode the local device name, pin the local device id,
 * deviceId and host the caller and target packages, status the UIBC capability, and endTime the
 * time from which the connect time is counted.
 */
public final class SessionInfo2 {
    private boolean connected;
    private String host;
    private String remoteAddress;
    private String deviceName;
    private int status;
    private boolean paired;
    private String accessCode;
    private String pin;
    private long startTime;
    private long endTime;
    private int capability;
    private int deviceSubtype;
    private String deviceModel;
    private String deviceId;
    private boolean secure;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isPaired() {
        return paired;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getCapability() {
        return capability;
    }

    public void setCapability(int capability) {
        this.capability = capability;
    }

    public int getDeviceSubtype() {
        return deviceSubtype;
    }

    public void setDeviceSubtype(int deviceSubtype) {
        this.deviceSubtype = deviceSubtype;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }
}
