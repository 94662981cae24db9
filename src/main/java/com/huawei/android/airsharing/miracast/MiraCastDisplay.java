/*
 * Common base for discovered Miracast sinks. Subclasses supply name, address, readiness and
 * connection status. This class holds type, subtype, udid and a capability bit set. createDisplay
 * picks the subclass from a numeric type code. Equality and hashing use the same identity fields,
 * so instances can serve as set or map keys.
 */
package com.huawei.android.airsharing.miracast;

import com.huawei.android.airsharing.reflect.DeviceInfo;

import java.util.Objects;

public abstract class MiraCastDisplay {
    private int mCapability;
    private String udid = "";
    private int mDeviceType = 0;
    private int mDeviceSubType = 0;
    protected String deviceName = "";
    protected int mConnectionStatus = -1;

    /**
     * A null argument gives false, and otherwise both name and address must match exactly.
     */
    public final boolean isSameDevice(MiraCastDisplay device) {
        return device != null && device.getDeviceName().equals(getDeviceName()) && device.getDeviceAddress().equals(getDeviceAddress());
    }

    public abstract String getDeviceName();

    public abstract void setDeviceName(String deviceName);

    public abstract String getDeviceAddress();

    public abstract boolean isReadyConnect();

    public abstract int getConnectionStatus();

    public abstract void setConnectionStatus(int status);

    /**
     * Type 50000 yields DisplayManagerDisplay, 50001 yields ProxyDisplay and any other value
     * yields null, so callers must check the result.
     */
    public static MiraCastDisplay createDisplay(int type, DeviceInfo deviceInfo) {
        if (type == 50000) {
            return new DisplayManagerDisplay(deviceInfo);
        }
        if (type == 50001) {
            return new ProxyDisplay(deviceInfo);
        }
        return null;
    }

    public final void setDeviceType(int deviceType) {
        this.mDeviceType = deviceType;
    }

    public final int getDeviceType() {
        return this.mDeviceType;
    }

    public final void setDeviceSubType(int subType) {
        this.mDeviceSubType = subType;
    }

    public final int getDeviceSubType() {
        return this.mDeviceSubType;
    }

    public final String getUdid() {
        return this.udid;
    }

    public final void setUdid(String udid) {
        this.udid = udid;
    }

    /**
     * For device type 2 the udid is the identity; every other type uses the address.
     */
    public final String getIndication() {
        return this.mDeviceType == 2 ? this.udid : getDeviceAddress();
    }

    public final int getCapability() {
        return this.mCapability;
    }

    public final void addCapability(int capability) {
        // Bits are ORed in, so they only accumulate: adding 1 and then 4 gives 5, and no method
        // clears them.
        this.mCapability |= capability;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MiraCastDisplay)) {
            return false;
        }
        MiraCastDisplay otherDisp = (MiraCastDisplay) other;
        // Equality compares indication, capabilities, name and type; subtype and connection status
        // are left out.
        if (!Objects.equals(getIndication(), otherDisp.getIndication()) || this.mCapability != otherDisp.mCapability || !Objects.equals(getDeviceName(), otherDisp.getDeviceName()) || this.mDeviceType != otherDisp.mDeviceType) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int nameHash = 0;
        // For example, capability 1 with an indication hash of 8 gives 1 + (2 + 527) = 530 before
        // the name hash and type are added. Every field used here is also compared in equals.
        int hashCode = this.mCapability + ((getIndication() == null ? 0 : getIndication().hashCode() >> 2) + 527);
        if (getDeviceName() != null) {
            nameHash = getDeviceName().hashCode() >> 2;
        }
        return this.mDeviceType + hashCode + nameHash;
    }

    @Override
    public String toString() {
        return "MiraCastDisplay[ capability:" + this.mCapability + ", deviceType:" + this.mDeviceType + "]";
    }
}
