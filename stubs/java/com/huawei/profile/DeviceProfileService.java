package com.huawei.profile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.profile.container.ObjectContainer;
import com.huawei.profile.profile.DeviceProfile;
import com.huawei.profile.profile.DeviceProfileEx;
import com.huawei.profile.profile.ServiceCharacteristicProfile;
import com.huawei.profile.profile.ServiceProfile;
import com.huawei.profile.profile.StreamData;
import com.huawei.profile.profile.SubscribeInfo;
import com.huawei.profile.profile.SyncMode;
import com.huawei.profile.service.GetDeviceInfoListener;
import com.huawei.profile.service.ListenerHelper;
import com.huawei.profile.service.ProfileServiceCallStub;
import com.huawei.profile.service.PutDeviceExListener;
import com.huawei.profile.service.SyncCallback;
import com.huawei.profile.service.SyncDeviceInfoListener;
import com.huawei.profile.subscription.event.EventInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the system's device-profile service (another app, bound with
 * RemoteServiceManager.SERVICE_ACTION in RemoteServiceManager.SERVICE_PACKAGE; not rebuilt). It
 * keeps the device profiles that are put, and tells each service subscribed to a device when that
 * device's profile is put (op type 1) or deleted (op type 2), through the change callback of
 * com.huawei.profile.service.a. Calls the app does not make are refused. The host registers it as
 * the binder of that intent.
 */
public class DeviceProfileService extends ProfileServiceCallStub {
    private final Context context;

    private final Map<String, DeviceProfile> profiles = new ConcurrentHashMap<>();

    private final Map<String, Set<ComponentName>> subscribers = new ConcurrentHashMap<>();

    public DeviceProfileService(Context context) {
        this.context = context;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * The stored profile of the device, or null.
     */
    public DeviceProfile getProfile(String deviceId) {
        return profiles.get(deviceId);
    }

    private void notifyChange(String deviceId, int opType) {
        for (ComponentName subscriber : subscribers.getOrDefault(deviceId, Collections.emptySet())) {
            context.bindService(new Intent().setComponent(subscriber), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(com.huawei.profile.service.a.DESCRIPTOR);
                        data.writeTypedList(Collections.singletonList(
                            new com.huawei.profile.subscription.deviceinfo.a(deviceId, opType)));
                        binder.transact(com.huawei.profile.service.a.TRANSACTION_DEVICE_INFO_CHANGED, data, reply, 0);
                        reply.readException();
                    } catch (RemoteException | RuntimeException e) {
                        Log.e("DeviceProfileService", "notify " + subscriber + " failed: " + e);
                    } finally {
                        reply.recycle();
                        data.recycle();
                        context.unbindService(this);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
        }
    }

    private static UnsupportedOperationException refused(String method) {
        return new UnsupportedOperationException(method + " is not served by this stand-in");
    }

    @Override
    public boolean putDeviceProfile(String packageName, DeviceProfile profile) {
        if (profile == null || profile.getId() == null) {
            return false;
        }
        profiles.put(profile.getId(), profile);
        notifyChange(profile.getId(), 1);
        return true;
    }

    @Override
    public boolean putServiceProfile(String packageName, String deviceId, ServiceProfile profile) {
        throw refused("putServiceProfile");
    }

    @Override
    public boolean putServiceCharacteristicProfile(String packageName, String deviceId, String serviceId, ServiceCharacteristicProfile profile) {
        throw refused("putServiceCharacteristicProfile");
    }

    @Override
    public ObjectContainer getDeviceProfiles(String packageName, boolean local, int flag) {
        throw refused("getDeviceProfiles");
    }

    @Override
    public ObjectContainer getDeviceProfile(String packageName, String deviceId, boolean local, int flag) {
        throw refused("getDeviceProfile");
    }

    @Override
    public ObjectContainer getServiceProfiles(String packageName, String deviceId, boolean local, int flag) {
        throw refused("getServiceProfiles");
    }

    @Override
    public ObjectContainer getServiceCharacteristicProfiles(String packageName, String deviceId, boolean local, int flag) {
        throw refused("getServiceCharacteristicProfiles");
    }

    @Override
    public ServiceCharacteristicProfile getServiceCharacteristicProfile(String packageName, String deviceId, String serviceId, boolean local, int flag) {
        throw refused("getServiceCharacteristicProfile");
    }

    @Override
    public boolean deleteDeviceProfile(String packageName, String deviceId) {
        if (deviceId == null || profiles.remove(deviceId) == null) {
            return false;
        }
        notifyChange(deviceId, 2);
        return true;
    }

    @Override
    public boolean deleteServiceProfile(String packageName, String deviceId, String serviceId) {
        throw refused("deleteServiceProfile");
    }

    @Override
    public boolean deleteServiceCharacteristicProfile(String packageName, String deviceId, String serviceId, String characteristicKey) {
        throw refused("deleteServiceCharacteristicProfile");
    }

    @Override
    public int getDeviceCount(String packageName, boolean local) {
        throw refused("getDeviceCount");
    }

    @Override
    public String getVersionName() {
        throw refused("getVersionName");
    }

    @Override
    public int getVersionCode() {
        throw refused("getVersionCode");
    }

    @Override
    public boolean getDeviceInfo(String packageName, boolean local, String deviceId, GetDeviceInfoListener listener) {
        throw refused("getDeviceInfo");
    }

    @Override
    public boolean getDeviceInfoList(String packageName, boolean local, String deviceId, List<String> serviceIds, List<String> keys, ListenerHelper listener) {
        throw refused("getDeviceInfoList");
    }

    @Override
    public DeviceProfileEx getDeviceProfileEx(String packageName, List<String> serviceIds, List<String> keys) {
        throw refused("getDeviceProfileEx");
    }

    @Override
    public boolean syncDeviceInfo(String packageName, String deviceId, SyncMode mode, SyncDeviceInfoListener listener, Bundle extra) {
        throw refused("syncDeviceInfo");
    }

    @Override
    public ObjectContainer getDeviceProfileByKeys(String packageName, String deviceId, List<String> keys) {
        throw refused("getDeviceProfileByKeys");
    }

    @Override
    public boolean updateDeviceProfile(String packageName, DeviceProfile profile) {
        throw refused("updateDeviceProfile");
    }

    @Override
    public boolean removeServiceProfile(String packageName, String deviceId, String serviceId) {
        throw refused("removeServiceProfile");
    }

    @Override
    public Bundle subscribe(String packageName, List<SubscribeInfo> infos, Bundle extra) {
        throw refused("subscribe");
    }

    @Override
    public Bundle unsubscribe(String packageName, List<SubscribeInfo> infos, Bundle extra) {
        throw refused("unsubscribe");
    }

    @Override
    public List getDeviceProfilesByIds(String packageName, List<String> deviceIds, boolean local, int flag, Bundle extra) {
        throw refused("getDeviceProfilesByIds");
    }

    @Override
    public List getServiceProfilesByIds(String packageName, List<String> deviceIds, boolean local, int flag, Bundle extra) {
        throw refused("getServiceProfilesByIds");
    }

    @Override
    public boolean getDeviceInfoListWithExtra(String packageName, boolean local, String deviceId, ListenerHelper listener, Bundle extra) {
        throw refused("getDeviceInfoListWithExtra");
    }

    @Override
    public boolean setEnabled(String packageName, boolean enabled) {
        throw refused("setEnabled");
    }

    @Override
    public Bundle putDeviceProfiles(String packageName, List<DeviceProfile> profiles, int flag, Bundle extra) {
        throw refused("putDeviceProfiles");
    }

    @Override
    public Bundle getDeviceData(String packageName, int flag, Bundle extra) {
        throw refused("getDeviceData");
    }

    @Override
    public Bundle deleteDeviceProfiles(String packageName, List<String> deviceIds, int flag, Bundle extra) {
        throw refused("deleteDeviceProfiles");
    }

    @Override
    public List getDeviceDataList(String packageName, int flag, Bundle extra) {
        throw refused("getDeviceDataList");
    }

    @Override
    public Bundle getServiceData(String packageName, int flag, Bundle extra) {
        throw refused("getServiceData");
    }

    @Override
    public Bundle getCharacteristicData(String packageName, int flag, Bundle extra) {
        throw refused("getCharacteristicData");
    }

    @Override
    public Bundle subscribeDeviceInfo(String packageName, List<com.huawei.profile.subscription.deviceinfo.SubscribeInfo> infos, ComponentName subscriber, Bundle extra) {
        if (infos == null || subscriber == null) {
            return null;
        }
        for (com.huawei.profile.subscription.deviceinfo.SubscribeInfo info : infos) {
            subscribers.computeIfAbsent(info.getDeviceId(), id -> new CopyOnWriteArraySet<>()).add(subscriber);
        }
        return new Bundle();
    }

    @Override
    public Bundle unsubscribeDeviceInfo(String packageName, List<com.huawei.profile.subscription.deviceinfo.SubscribeInfo> infos, ComponentName subscriber, Bundle extra) {
        throw refused("unsubscribeDeviceInfo");
    }

    @Override
    public List getDeviceProfileList(String packageName, boolean local, int flag, Bundle extra) {
        throw refused("getDeviceProfileList");
    }

    @Override
    public Bundle getDeviceProfileBundle(String packageName, String deviceId, boolean local, int flag, Bundle extra) {
        throw refused("getDeviceProfileBundle");
    }

    @Override
    public ServiceCharacteristicProfile getServiceCharacteristicProfileWithExtra(String packageName, String deviceId, String serviceId, boolean local, int flag, Bundle extra) {
        throw refused("getServiceCharacteristicProfileWithExtra");
    }

    @Override
    public Bundle getProfileDataByKeys(String packageName, String deviceId, List<String> keys, boolean local, Bundle extra) {
        throw refused("getProfileDataByKeys");
    }

    @Override
    public Bundle updateDeviceProfiles(String packageName, List<DeviceProfile> profiles, int flag, Bundle extra) {
        throw refused("updateDeviceProfiles");
    }

    @Override
    public boolean syncDeviceInfoEx(String packageName, List<String> deviceIds, SyncMode mode, SyncCallback callback, Bundle extra) {
        throw refused("syncDeviceInfoEx");
    }

    @Override
    public String subscribeEvents(String packageName, List<EventInfo> events, ComponentName subscriber, String extra) {
        throw refused("subscribeEvents");
    }

    @Override
    public String unsubscribeEvents(String packageName, List<EventInfo> events, ComponentName subscriber, String extra) {
        throw refused("unsubscribeEvents");
    }

    @Override
    public boolean putDeviceEx(String packageName, StreamData data, PutDeviceExListener listener) {
        throw refused("putDeviceEx");
    }

    @Override
    public ObjectContainer getDeviceProfilesWithExtra(String packageName, boolean local, int flag, Bundle extra) {
        throw refused("getDeviceProfilesWithExtra");
    }

    @Override
    public boolean putDeviceProfileWithExtra(String packageName, DeviceProfile profile, Bundle extra) {
        throw refused("putDeviceProfileWithExtra");
    }

    @Override
    public boolean putServiceProfileWithExtra(String packageName, String deviceId, ServiceProfile profile, Bundle extra) {
        throw refused("putServiceProfileWithExtra");
    }

    @Override
    public boolean putServiceCharacteristicProfileWithExtra(String packageName, String deviceId, String serviceId, ServiceCharacteristicProfile profile, Bundle extra) {
        throw refused("putServiceCharacteristicProfileWithExtra");
    }
}
