package com.huawei.profile.a.b;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.profile.client.ProfileClient;
import com.huawei.profile.profile.DeviceProfile;
import com.huawei.profile.service.IProfileServiceCall;

import java.util.List;

/**
 * The profile client of this app, named as its callers name it: it puts a device profile and
 * subscribes an app service to device-info changes.
 */
public class a extends ProfileClient {
    public a(Context context) {
        super(context);
    }

    /**
     * putDeviceProfile; false when not connected or the call fails.
     */
    public boolean a(DeviceProfile profile) {
        IProfileServiceCall service = getService();
        if (service == null) {
            Log.e("ProfileClient", "putDeviceProfile: not connected");
            return false;
        }
        try {
            return service.putDeviceProfile(context.getPackageName(), profile);
        } catch (RemoteException e) {
            Log.e("ProfileClient", "putDeviceProfile failed");
            return false;
        }
    }

    /**
     * subscribeDeviceInfo: the changes of the listed devices go to subscriber's service. An empty
     * result when not connected or the call fails.
     */
    public Bundle a(List subscribeInfos, com.huawei.profile.service.a subscriber, Bundle extra) {
        IProfileServiceCall service = getService();
        if (service == null) {
            Log.e("ProfileClient", "subscribeDeviceInfo: not connected");
            return new Bundle();
        }
        try {
            Bundle result = service.subscribeDeviceInfo(context.getPackageName(), subscribeInfos,
                new ComponentName(context, subscriber.getClass()), extra);
            return result != null ? result : new Bundle();
        } catch (RemoteException e) {
            Log.e("ProfileClient", "subscribeDeviceInfo failed");
            return new Bundle();
        }
    }
}
