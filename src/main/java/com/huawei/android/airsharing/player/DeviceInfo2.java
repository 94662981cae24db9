/*
 * Wraps one discovered projection target that may carry any mix of DLNA, Miracast, WeLink and
 * hisight device objects, together with a session id, a mark flag, a priority and a projection
 * scene. Getters pick among the wrappers that are set by a fixed precedence, and that precedence
 * differs per getter: the name prefers Miracast, then hisight, DLNA and WeLink, while the
 * indication prefers Miracast, then DLNA, then hisight. getCapability folds the set wrappers into
 * a bit mask, createProjectionDevice packs name, indication, priority and that mask into a
 * ProjectionDevice, and getProjectionProtocol picks a transport for a projection mode.
 */
package com.huawei.android.airsharing.player;

import android.text.TextUtils;

import com.huawei.android.airsharing.R;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.connection.EProjectionProtocol;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.airsharing.miracast.MiraCastDisplay;
import com.huawei.android.airsharing.welink.WeLinkDeviceName;
import com.huawei.android.multiscreen.dlna.sdk.dmc.BaseRemoteDevice;
import com.huawei.android.multiscreen.dlna.sdk.dmc.IRemoteDmrDevice;

public class DeviceInfo2
{
    private static final Logger logger = Logger.getInstance();

    private IRemoteDmrDevice dlnaDevice = null;

    private MiraCastDisplay miracastDevice = null;

    private WeLinkDeviceName welinkDevice = null;

    private HiSightDevice hisightDevice = null;

    /**
     * Zero until setSessionId is called; this class only stores it.
     */
    private long sessionId;

    /**
     * A plain flag set by callers; nothing in this class reads it besides isMarked.
     */
    private boolean marked = false;

    /**
     * Passed unchanged into the ProjectionDevice built by createProjectionDevice.
     */
    private int mPriority;

    /**
     * Starts at 1; in this class only the accessors and toString touch it.
     */
    private int mProjectionScene = 1;

    public DeviceInfo2()
    {
    }

    public DeviceInfo2(IRemoteDmrDevice dlna)
    {
        this();
        this.dlnaDevice = dlna;
    }

    public DeviceInfo2(MiraCastDisplay miracast)
    {
        this();
        this.miracastDevice = miracast;
    }

    public DeviceInfo2(WeLinkDeviceName welink)
    {
        this();
        this.welinkDevice = welink;
    }

    public DeviceInfo2(HiSightDevice hisightDevice)
    {
        this();
        this.hisightDevice = hisightDevice;
    }

    public final void setDlnaDevice(IRemoteDmrDevice dlna)
    {
        this.dlnaDevice = dlna;
    }

    public final void setMiracastDevice(MiraCastDisplay miracast)
    {
        this.miracastDevice = miracast;
    }

    public final void setHisightDevice(HiSightDevice hisightDevice)
    {
        this.hisightDevice = hisightDevice;
    }

    public final IRemoteDmrDevice getDlnaDevice()
    {
        return dlnaDevice;
    }

    public final MiraCastDisplay getMiracastDevice()
    {
        return miracastDevice;
    }

    public final HiSightDevice getHisightDevice()
    {
        return hisightDevice;
    }

    public final WeLinkDeviceName getWelinkDevice()
    {
        return welinkDevice;
    }

    public final String getName()
    {
        // Returns an empty string, not null, when no wrapper is set.
        return miracastDevice != null ? miracastDevice.getDeviceName() : hisightDevice != null ? hisightDevice
            .getDeviceName() : dlnaDevice != null ? dlnaDevice.getName() : welinkDevice != null ? welinkDevice.getName()
            : "";
    }

    public final String getMiracastAddress()
    {
        return miracastDevice != null ? miracastDevice.getDeviceAddress() : "";
    }

    public final boolean isSameMiracast(MiraCastDisplay device)
    {
        // False when either side is null; otherwise equality is whatever
        // MiraCastDisplay.isSameDevice decides.
        return device != null && miracastDevice != null ? miracastDevice.isSameDevice(device) : false;
    }

    public final boolean isSameDlna(IRemoteDmrDevice device)
    {
        logger.d("DeviceInfo", "isTheSame dlnaDevice");
        // Matches on UDN string equality and logs on every call.
        return device != null && dlnaDevice != null ? dlnaDevice.getUDN().equals(device.getUDN()) : false;
    }

    public final boolean hasDlnaDevice()
    {
        return dlnaDevice != null;
    }

    public final boolean isDlnaOverP2p()
    {
        // False without a DLNA wrapper; otherwise the wrapper's own over-P2P flag decides.
        return hasDlnaDevice() && dlnaDevice.isDlnaOverP2p();
    }

    public final boolean hasMiracastDevice()
    {
        return miracastDevice != null;
    }

    public final boolean hasWelinkDevice()
    {
        return welinkDevice != null;
    }

    public final boolean hasHisightDevice()
    {
        return hisightDevice != null;
    }

    public final boolean isUnset()
    {
        // A WeLink-only instance still counts as unset, because welinkDevice is not part of this
        // check.
        return dlnaDevice == null && miracastDevice == null && hisightDevice == null;
    }

    /**
     * get drawable unhighlighted icon resource id
     * 
     * @return int
     */
    public int getDisconnectedIcon()
    {
        // Every branch, including the case with no wrapper at all, yields a drawable id. hisight
        // takes precedence, and WeLink or nothing falls back to the Miracast icon.
        return hisightDevice != null
            ? R.drawable.hisight_disconnected
            : miracastDevice != null ? R.drawable.miracast_disconnected : dlnaDevice != null
                ? R.drawable.dlna_disconnected : welinkDevice != null ? R.drawable.miracast_disconnected
                    : R.drawable.miracast_disconnected;
    }

    public int getStatusStringRes()
    {
        int res;

        // Mirroring-capable wrappers win over DLNA, so a device with both Miracast and DLNA gets
        // the PC-mode dependent string, not the multimedia one.
        if (hisightDevice != null || miracastDevice != null || welinkDevice != null)
        {
            res = Utils.IS_PC_MODE ?
            R.string.supports_deskmode : R.string.only_supports_phonemode;
        }
        else if (dlnaDevice != null)
        {
            res = R.string.only_supports_multimedia_1;
        }
        else
        {
            res = R.string.only_supports_phonemode;
        }

        return res;
    }

    public final void setPriority(int priority)
    {
        this.mPriority = priority;
    }

    public final int getPriority()
    {
        return mPriority;
    }

    public int getProjectionScene()
    {
        return mProjectionScene;
    }

    public void setProjectionScene(int projectionScene)
    {
        this.mProjectionScene = projectionScene;
    }

    public final boolean isMarked()
    {
        return marked;
    }

    public final void setMarked(boolean marked)
    {
        this.marked = marked;
    }

    @Override
    public String toString()
    {
        // Reports only whether each wrapper is present, not its contents, and leaves out WeLink,
        // the session id and the mark.
        return "DeviceInfo[miracast:" + (miracastDevice != null) + ", " + "dlna:" + (dlnaDevice != null) + ", "
            + "hisight:" + (hisightDevice != null) + ", " + "priority:" + mPriority + ", " + "projectionScene:"
            + mProjectionScene + "]";

    }

    /**
     * Returns the address (Miracast), the UDN (DLNA) or the indication (HiSight) of the device.
     * 
     * @return String address, UDN or indication, or an empty string
     */
    public String getIndication()
    {
        // WeLink never contributes here, so a WeLink-only device yields an empty string.
        return miracastDevice != null ? miracastDevice.getDeviceAddress() : dlnaDevice != null ? dlnaDevice.getUDN()
            : hisightDevice != null ? hisightDevice.getIndication() : "";
    }

    /**
     * Get protocol capabilities
     * 
     * @return int protocol capability
     */
    public int getCapability()
    {
        // Bits from every set wrapper are ORed together. For example, Miracast alone gives 33,
        // DLNA alone gives 4|0x10 = 20, both give 53, and a WeLink wrapper adds 0x60.
        int capability = 0;
        if (miracastDevice != null)
        {
            capability |= 33;
        }
        if (dlnaDevice != null)
        {
            capability |= (4 | 0x10);
        }
        if (welinkDevice != null)
        {
            capability |= (0x40 | 0x20);
        }
        if (hisightDevice != null)
        {
            // devices of type 7 report their own capability bits
            if (hisightDevice.getDeviceType() == 7)
            {
                capability |= hisightDevice.getCapability();
            }
            else
            {
                // hisight devices of any other type contribute only 0x20, whatever their own
                // capability value is.
                capability |= 0x20;
            }
        }
        return capability;
    }

    public ProjectionDevice createProjectionDevice()
    {
        ProjectionDevice device = new ProjectionDevice(this.getName(), this.getIndication(), this.mPriority,
            this.getCapability(), 0);

        // The hisight product name is set first and is replaced below when a DLNA BaseRemoteDevice
        // is also present.
        if (this.hisightDevice != null)
        {
            device.setDeviceType(this.hisightDevice.getDeviceType());
            device.setProductName(hisightDevice.getProductName());
        }

        if (this.dlnaDevice instanceof BaseRemoteDevice)
        {
            BaseRemoteDevice remoteDevice = (BaseRemoteDevice) dlnaDevice;
            String manufacturer = remoteDevice.getManufacturer();
            String modelName = remoteDevice.getModelName();

            // Empty or null parts become "unknown"; for example, a null manufacturer with model
            // "X1" produces "unknown-X1".
            if (TextUtils.isEmpty(manufacturer))
            {
                manufacturer = "unknown";
            }

            if (TextUtils.isEmpty(modelName))
            {
                modelName = "unknown";
            }

            String productName = manufacturer + "-" + modelName;
            // Combined names longer than 100 characters are replaced by "unknown" rather than
            // truncated.
            if (productName.length() <= 100)
            {
                device.setProductName(productName);
            }
            else
            {
                device.setProductName("unknown");
            }

            logger.d("DeviceInfo", "createProjectionDevice productName:" + device.getProductName());
        }
        logger.d("DeviceInfo", "createProjectionDevice: " + device.toString());
        return device;
    }

    public EProjectionProtocol getProjectionProtocol(EProjectionMode mode)
    {
        // Stays INVALID when the mode is neither MIRROR nor MEDIA_RESOURCE, or when no wrapper
        // fits the mode.
        EProjectionProtocol protocol = EProjectionProtocol.INVALID;

        // -> check mirroring protocol
        if (mode == EProjectionMode.MIRROR)
        {
            // Here the hisight capability is read straight from the device whatever its type,
            // unlike getCapability, which uses it only for type 7.
            if (hisightDevice != null && (hisightDevice.getCapability() & 0x20) != 0)
            {
                // choose CastPlus protocol firstly
                protocol = EProjectionProtocol.CASTPLUS;
            }
            else if (miracastDevice != null)
            {
                protocol = EProjectionProtocol.MIRACAST;
            }
            else
            {
                logger.w("DeviceInfo", "no matching mirror protocol");
            }
            // -> check app mirroring protocol
        }
        else if (mode == EProjectionMode.MEDIA_RESOURCE)
        {
            // Media mode tests bit 0x10 instead of 0x20 before falling back to DLNA; Miracast is
            // never chosen in this branch.
            if (hisightDevice != null && (hisightDevice.getCapability() & 0x10) != 0)
            {
                // choose CastPlus protocol firstly
                protocol = EProjectionProtocol.CASTPLUS;
            }
            else if (dlnaDevice != null)
            {
                protocol = EProjectionProtocol.DLNA_OVER_LAN;
            }
            else
            {
                logger.w("DeviceInfo", "no matching app stream protocol");
            }
        }
        else
        {
            logger.w("DeviceInfo", "createProjectionProtocol invalid mode");
        }

        return protocol;
    }

    public final long getSessionId()
    {
        return sessionId;
    }

    public final void setSessionId(long l)
    {
        this.sessionId = l;
    }

    public final void setAppId(String appId)
    {
        // Only hisight devices take an app id; for every other wrapper this call does nothing.
        if (hisightDevice != null)
        {
            hisightDevice.setAppId(appId);
        }
    }
}
