/*
 * Receives lists of changed device entries through h. For each entry whose operation type is 2, it
 * removes that device id from the HiSight ConnectionManager. Entries with any other operation type
 * are skipped.
 */
package com.huawei.android.airsharing.service;

import java.util.List;

import com.huawei.android.airsharing.hisight.connection.ConnectionManager;
import com.huawei.android.airsharing.looper.Logger;

/**
 * Profile service, reports device info changes to HiSight
 */
public class ProfileService extends com.huawei.profile.service.a {
    private static Logger sLog = Logger.getInstance();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected final void h(List changeDevicesList) {
        for (com.huawei.profile.subscription.deviceinfo.a dev
                : (List<com.huawei.profile.subscription.deviceinfo.a>) changeDevicesList) {
            if (dev.getOpType() == 2) {
                sLog.d("HiSight-ProfileService", "device info changed, optype = " + dev.getOpType());
                ConnectionManager.getInstance().removeDevice(dev.getDeviceId());
            }
        }
    }
}
