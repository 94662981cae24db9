/*
 * Binder object that receives state callbacks from a system service and watches that service for
 * death, relaying both to a BitrateFpsManager's handler. linkToSdkService looks the service up by
 * name and registers this object as its death recipient. On death, binderDied drops the reference
 * and posts message 101 five seconds later. onTransact turns transaction code 1 into message 102
 * carrying the state.
 */
package com.huawei.android.airsharing.hisight.bitrate;

import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.android.airsharing.reflect.ReflectTools;

final class ThermalCallbackBinder extends Binder implements IBinder.DeathRecipient {
    private BitrateFpsManager sender;
    private IBinder sdkService;

    ThermalCallbackBinder(BitrateFpsManager sender) {
        this.sender = sender;
    }

    public final void linkToSdkService() {
        BitrateFpsManager.sLog.d("HiSight-M-BitrateFpsManager", "linkToSdkService in");
        // Returns early when a service is already held, so repeated calls register only one death
        // recipient.
        if (sdkService != null) {
            BitrateFpsManager.sLog.e("HiSight-M-BitrateFpsManager",
                    "ERROR : linkToSdkService in, but sdkService is null!");
            return;
        }

        try {
            sdkService = ReflectTools.getService("IAwareSdkService");
            if (sdkService != null) {
                sdkService.linkToDeath(this, 0);
            } else {
                BitrateFpsManager.sLog.e("HiSight-M-BitrateFpsManager", "ERROR : failed to get IAwareSdkService");
            }
        } catch (RemoteException e) {
            BitrateFpsManager.sLog.e("HiSight-M-BitrateFpsManager",
                    "ERROR : linkToSdkService RemoteException : " + e.toString());
        }
    }

    public final void binderDied() {
        // Unlinks first and then clears the field, so the next linkToSdkService call looks the
        // service up again.
        if (sdkService != null) {
            sdkService.unlinkToDeath(this, 0);
        }
        sdkService = null;

        BitrateFpsManager.sLog.e("HiSight-M-BitrateFpsManager", "ERROR : IAwareSdkService died.");
        // retry linking after 5 seconds
        Message message = sender.handler.obtainMessage(101, 1, 0);
        sender.handler.sendMessageDelayed(message, 5000L);
    }

    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1:
                // enforceInterface throws a SecurityException if the caller wrote a different
                // interface token, so the state is read only from matching calls.
                data.enforceInterface("com.huawei.iaware.sdk.ThermalCallback");
                int state = data.readInt();
                Message message = sender.handler.obtainMessage(102, state, 0);
                // Posted ahead of pending messages so a state change is handled before work
                // already queued.
                sender.handler.sendMessageAtFrontOfQueue(message);
                // Writes an empty exception header so the calling side reads the call as
                // successful.
                reply.writeNoException();
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
