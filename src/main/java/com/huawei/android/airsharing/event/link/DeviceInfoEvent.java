/*
 * Caches the type, subtype and capability of a HiSightDevice in one shared instance and reports
 * them as a HiEventEx. The keys come from ChannelManager.name with indices 0 to 3, and every field
 * uses -1 to mean not yet set.
 */
package com.huawei.android.airsharing.event.link;

import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.channel.ChannelManager;
import com.huawei.android.airsharing.stats.report.ReportEvent;
import com.huawei.android.app.HiEventEx;

public final class DeviceInfoEvent extends ReportEvent {
    private static DeviceInfoEvent instance = null;

    private int deviceType = -1;
    private int deviceSubtype = -1;
    private int mConnectType = -1;
    private int mCapability = -1;

    private DeviceInfoEvent() {
    }

    public static synchronized DeviceInfoEvent getInstance() {
        if (instance == null) {
            instance = new DeviceInfoEvent();
        }
        return instance;
    }

    public void setDeviceInfo(final HiSightDevice device) {
        // A null device leaves the previous values untouched; a non-null one always sets the
        // connect type to 0.
        if (device != null) {
            deviceType = device.getDeviceType();
            deviceSubtype = device.getDeviceSubtype();
            mConnectType = 0;
            mCapability = device.getCapability();
        }
    }

    @Override
    public void reset() {
        deviceType = -1;
        deviceSubtype = -1;
        mConnectType = -1;
        mCapability = -1;
    }

    @Override
    public HiEventEx toHiEvent() {
        // The index passed to ChannelManager.name fixes each key, so changing an index renames
        // that field in the report.
        return new HiEventEx(950005006)
            .putInt(ChannelManager.name(0), deviceType)
            .putInt(ChannelManager.name(1), deviceSubtype)
            .putInt(ChannelManager.name(2), mConnectType)
            .putInt(ChannelManager.name(3), mCapability);
    }
}
