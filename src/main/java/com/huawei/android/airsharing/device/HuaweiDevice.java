/*
 * Wraps a discovered projection receiver built from a HiSight, Miracast or DLNA source, and keeps
 * its identifier, a capability bitmask and a projection scene beside the source object held by
 * DeviceInfo2. Each constructor takes the identifier from its source. A HiSight source with retry
 * count 101 also gets a LAN DeviceInfo entry with a CAST_PLUS capability and a subtype parsed from
 * that entry's type. addCapability and removeCapability keep the derived bits 0x20 and 0x10 in
 * step with bits 0x1, 0x4 and 0x8. The icon, protocol choice and createProjectionDevice read this
 * mask together with which source devices are present.
 */
package com.huawei.android.airsharing.device;

import com.huawei.android.airsharing.R;
import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.connection.EProjectionProtocol;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.airsharing.miracast.MiraCastDisplay;
import com.huawei.android.airsharing.player.DeviceInfo2;
import com.huawei.android.multiscreen.dlna.sdk.dmc.BaseRemoteDevice;
import com.huawei.android.multiscreen.dlna.sdk.dmc.IRemoteDmrDevice;
import com.huawei.hwddmp.discover.Capability;
import com.huawei.hwddmp.discover.ConnectAddr;
import com.huawei.hwddmp.discover.ConnectType;
import com.huawei.hwddmp.discover.DeviceInfo;
import com.huawei.hwddmp.discover.DeviceType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class HuaweiDevice extends DeviceInfo2 {
    private static Logger sLog = Logger.getInstance();

    /**
     * Identifier returned by getIndication and passed to ProjectionDevice; it stays null when a
     * DLNA source is not a BaseRemoteDevice, until setIndication is called.
     */
    private String udid;

    /**
     * Capability bitmask; it starts at 0 unless the HiSight retry-count-101 path copies the
     * source's capability.
     */
    private int mCapability;

    /**
     * Scene value handed to each ProjectionDevice; 1 until setProjectionScene changes it.
     */
    private int mProjectionScene = 1;

    public HuaweiDevice(HiSightDevice hsDevice) {
        super(hsDevice);
        udid = hsDevice.getIndication();
        // Only a retry count of exactly 101 takes this path; other HiSight sources keep device
        // type, capability and DeviceInfo as they were.
        if (hsDevice.getRetryCount() == 101) {
            hsDevice.setDeviceType(7);
            mCapability = hsDevice.getCapability();
            // The single LAN address is built with an empty string.
            ConnectAddr addr = new ConnectAddr(ConnectType.LAN, "");
            List<ConnectAddr> addrList = new LinkedList<ConnectAddr>();
            addrList.add(addr);
            List<Capability> caps = new LinkedList<Capability>();
            caps.add(Capability.CAST_PLUS);
            Map<Capability, byte[]> cdData = new HashMap<Capability, byte[]>();
            byte[] castPlusData = new byte[2];
            // Sets bit 0x02 of the first byte of the two-byte CAST_PLUS data; the second byte
            // stays 0.
            castPlusData[0] |= 2;
            cdData.put(Capability.CAST_PLUS, castPlusData);
            DeviceType subType = DeviceType.SMART_TV;
            // Subtype 2562 selects SMART_DISPLAY; any other value leaves SMART_TV.
            if (hsDevice.getDeviceSubtype() == 2562) {
                subType = DeviceType.SMART_DISPLAY;
            }
            DeviceInfo device = new DeviceInfo.Builder()
                    .setDeviceIdHash(hsDevice.getIndication())
                    .setDeviceType(subType)
                    .setDeviceName(hsDevice.getDeviceName())
                    .setConnectAddrs(addrList)
                    .setCapabilityList(caps)
                    .setCustDataMap(cdData)
                    .build();
            // Stored under ConnectType.LAN, so toString lists LAN among the DeviceInfo keys.
            getHisightDevice().getDeviceInfo().put(ConnectType.LAN, device);
            int deviceSubType = 0;
            try {
                // The type's hex text is read in base 16, so text "A02" would give 2562; if
                // parsing fails, the subtype written below stays 0.
                deviceSubType = Integer.parseInt(device.getDeviceType().toHexString(), 16);
            } catch (NumberFormatException e) {
                sLog.w("HuaweiInfo", "subscribeServers serverType is not number");
            }
            getHisightDevice().setDeviceSubtype(deviceSubType);
        }
    }

    public HuaweiDevice(MiraCastDisplay mcDevice) {
        super(mcDevice);
        udid = mcDevice.getUdid();
    }

    /**
     * If the source is not a BaseRemoteDevice, only an error is logged and udid is left null.
     */
    public HuaweiDevice(IRemoteDmrDevice dlnaDevice) {
        super(dlnaDevice);
        if (dlnaDevice instanceof BaseRemoteDevice) {
            udid = ((BaseRemoteDevice) dlnaDevice).getUdid();
        } else {
            sLog.e("HuaweiInfo", "dmr devcie is not BaseRemoteDevice");
        }
    }

    @Override
    public final int getCapability() {
        return mCapability;
    }

    public final void addCapability(int deviceCapability) {
        // Bit 0x8 of the argument is not merged; bit 0x1 implies 0x20, bits 0x4/0x8 imply 0x10.
        int newCapability = deviceCapability;
        if ((deviceCapability & 8) != 0) {
            newCapability = deviceCapability & ~8;
        }
        mCapability |= newCapability;
        // Derived bits are only added here and never cleared; for example, adding 0x5 to a mask of
        // 0 gives 0x5, then 0x25, then 0x35.
        if ((mCapability & 1) != 0) {
            mCapability |= 0x20;
        }
        if ((mCapability & 4) != 0
                || (mCapability & 8) != 0) {
            mCapability |= 0x10;
        }
    }

    /**
     * Clears the given bits, then drops each derived bit whose source bits are gone; for example,
     * removing 0x4 from 0x35 leaves 0x31, where 0x1 keeps 0x20 but 0x10 is cleared, giving 0x21.
     */
    public final void removeCapability(int deviceCapability) {
        mCapability &= ~deviceCapability;
        if ((mCapability & 1) == 0) {
            mCapability &= ~0x20;
        }
        if ((mCapability & 4) == 0
                && (mCapability & 8) == 0) {
            mCapability &= ~0x10;
        }
    }

    @Override
    public final int getProjectionScene() {
        return mProjectionScene;
    }

    @Override
    public final void setProjectionScene(int scene) {
        mProjectionScene = scene;
    }

    @Override
    public final int getDisconnectedIcon() {
        int resId = R.drawable.hisight_disconnected;
        // The Miracast icon is used only when there is no HiSight device and bit 0x800 is clear;
        // otherwise the HiSight icon is used.
        if (getHisightDevice() == null && (mCapability & 0x800) == 0) {
            resId = R.drawable.miracast_disconnected;
        }
        return resId;
    }

    @Override
    public final int getStatusStringRes() {
        int res;
        // The result depends only on the global PC-mode flag, not on this device.
        if (Utils.IS_PC_MODE) {
            res = R.string.supports_deskmode;
        } else {
            res = R.string.only_supports_phonemode;
        }
        return res;
    }

    @Override
    public final String toString() {
        StringBuilder build = new StringBuilder();
        build.append("HuaweiInfo[ name:");
        // Name and id are masked before they go into the text.
        build.append(ApiUtil.maskName(getName()));
        build.append(", id:");
        build.append(UtilTools.maskString(udid));
        build.append(", miracast:");
        build.append(getMiracastDevice() != null);
        build.append(", dlna:");
        build.append(getDlnaDevice() != null);
        build.append(", dlnaOverP2p:");
        build.append(getDlnaDevice() != null && getDlnaDevice().isDlnaOverP2p());
        build.append(", hisight:");
        build.append(getHisightDevice() != null);
        build.append(", deviceInfo");
        build.append(getHisightDevice() == null ? null : getHisightDevice().getDeviceInfo().keySet());
        build.append(", capability:");
        build.append(mCapability);
        build.append(", projectionScene:");
        build.append(mProjectionScene);
        build.append("]");
        return build.toString();
    }

    public final void setIndication(String deviceId) {
        udid = deviceId;
    }

    @Override
    public final String getIndication() {
        return udid;
    }

    @Override
    public final ProjectionDevice createProjectionDevice() {
        // The constant 2 is always passed as the last constructor argument.
        ProjectionDevice device = new ProjectionDevice(getName(), udid, getPriority(), mCapability, 2);
        device.setProjectionScene(mProjectionScene);
        // Subtype source order is Miracast, then DLNA, then HiSight, and the first one present
        // wins.
        if (getMiracastDevice() != null) {
            device.setDeviceSubtype(getMiracastDevice().getDeviceSubType());
        } else if (getDlnaDevice() != null) {
            device.setDeviceSubtype(getDlnaDevice().getDeviceSubType());
        } else if (getHisightDevice() != null) {
            device.setDeviceSubtype(getHisightDevice().getDeviceSubtype());
        } else {
            // Fallback subtype when no source device is attached.
            device.setDeviceSubtype(156);
        }
        sLog.d("HuaweiInfo", "createProjectionDevice: " + ApiUtil.maskName(getName()) + device.toString());
        return device;
    }

    @Override
    public final EProjectionProtocol getProjectionProtocol(EProjectionMode projectionMode) {
        EProjectionProtocol protocol = EProjectionProtocol.INVALID;
        if (projectionMode == EProjectionMode.MIRROR) {
            // For mirroring, CASTPLUS is chosen when the HiSight device's own capability has 0x20
            // or this mask has 0x800; only then is Miracast bit 0x1 checked.
            if (((getHisightDevice() != null) && ((getHisightDevice().getCapability() & 0x20) != 0))
                    || ((mCapability & 0x800) != 0)) {
                protocol = EProjectionProtocol.CASTPLUS;
            } else if ((mCapability & 1) == 1) {
                protocol = EProjectionProtocol.MIRACAST;
            } else {
                sLog.w("HuaweiInfo", "no matching mirror protocol");
            }
        } else if (projectionMode == EProjectionMode.MEDIA_RESOURCE) {
            // For media, the HiSight capability is read rather than mCapability; with no HiSight
            // device and a mask of 0xC, LAN is checked before P2P, so DLNA_OVER_LAN is chosen.
            if ((getHisightDevice() != null) && ((getHisightDevice().getCapability() & 0x10) != 0)) {
                protocol = EProjectionProtocol.CASTPLUS;
            } else if ((mCapability & 4) == 4) {
                protocol = EProjectionProtocol.DLNA_OVER_LAN;
            } else if ((mCapability & 8) == 8) {
                protocol = EProjectionProtocol.DLNA_OVER_P2P;
            } else {
                sLog.w("HuaweiInfo", "no matching app stream protocol");
            }
        } else {
            // Any other mode falls through and INVALID is returned.
            sLog.w("HuaweiInfo", "chooseProjectionProtocol invalid mode");
        }
        return protocol;
    }
}
