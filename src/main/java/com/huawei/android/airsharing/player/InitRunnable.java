/*
 * Runs the slow part of DeviceList.init on its own thread: subscribes this process through the
 * service binder, then fetches the device manager and registers the owner's update listener on it.
 */
package com.huawei.android.airsharing.player;

import android.os.Process;
import android.os.RemoteException;

final class InitRunnable implements Runnable {
    private DeviceList owner;

    InitRunnable(DeviceList deviceList) {
        this.owner = deviceList;
    }

    @Override
    public final void run() {
        try {
            // A RemoteException here skips the assignment below, leaving deviceManager null for
            // the owner.
            owner.serviceBinder.subscribeServers(Process.myPid(), "2561234");
            if (owner.playerSourceManager != null) {
                owner.deviceManager = owner.playerSourceManager.getDeviceManager();
                owner.deviceManager.addListener(owner.deviceUpdateListener);
            }
        } catch (RemoteException e) {
            DeviceList.logger.e("DeviceListBussness", "init throws RemoteException");
        }
    }
}
