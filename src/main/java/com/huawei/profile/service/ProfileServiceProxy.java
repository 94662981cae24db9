/*
 * Marshals device-profile calls into Parcels and sends them as synchronous transactions on one
 * IBinder that is fixed for the object's life. Just two methods build a request. Each writes the
 * interface token, the package name and its arguments, transacts, rethrows any exception the
 * service reported, and then reads the result from the reply. The optional-value helper gives a
 * nullable Parcelable a leading presence int that both sides must agree on. Every other method
 * throws UnsupportedOperationException at once, without obtaining a parcel or touching the binder.
 */
package com.huawei.profile.service;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.huawei.profile.container.ObjectContainer;
import com.huawei.profile.profile.DeviceProfile;
import com.huawei.profile.profile.DeviceProfileEx;
import com.huawei.profile.profile.ServiceCharacteristicProfile;
import com.huawei.profile.profile.ServiceProfile;
import com.huawei.profile.profile.StreamData;
import com.huawei.profile.profile.SubscribeInfo;
import com.huawei.profile.profile.SyncMode;
import com.huawei.profile.subscription.event.EventInfo;

import java.util.List;
/**
 * The client half of IProfileServiceCall over the service's binder: it writes each call in the
 * order that ProfileServiceCallStub.onTransact reads it. The app calls putDeviceProfile and
 * subscribeDeviceInfo; the other calls are not sent.
 */
final class ProfileServiceProxy implements IProfileServiceCall {
    /**
     * Both sent calls transact on this binder, and asBinder returns this same object.
     */
    private final IBinder remote;

    /**
     * The binder is taken as given; a null is not checked here and would show up as a
     * NullPointerException on the first sent call.
     */
    ProfileServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * A presence int, then the value when there is one.
     */
    private static void writeOptional(Parcel data, Parcelable value) {
        // The reader checks this int before it reads a value, so writing a null with no marker
        // would shift every later field; for example, a null subscriber in subscribeDeviceInfo
        // puts only a 0 between the list and the extra's own marker.
        if (value != null) {
            data.writeInt(1);
            // Flag 0 is the plain request-side form, without PARCELABLE_WRITE_RETURN_VALUE.
            value.writeToParcel(data, 0);
        } else {
            data.writeInt(0);
        }
    }

    /**
     * Returns the exception instead of throwing it, so each stub can write throw notSent(...) and
     * the compiler accepts a non-void method that has no return statement.
     */
    private static UnsupportedOperationException notSent(String method) {
        // The message names the method, e.g. "getVersionName is not sent by this client", so a
        // stack trace shows which call was made.
        return new UnsupportedOperationException(method + " is not sent by this client");
    }

    @Override
    public boolean putDeviceProfile(String packageName, DeviceProfile profile) throws RemoteException {
        // Both parcels come from the shared pool and must go back through recycle, which the
        // finally block does even when transact or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token comes first because the receiving side checks it before it reads any
            // argument.
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(packageName);
            // For example, putDeviceProfile(pkg, null) sends the token, pkg and then a 0.
            writeOptional(data, profile);
            // Flags 0 make a blocking two-way call: the thread waits until the service has filled
            // reply, and a dead binder throws DeadObjectException, which is a RemoteException.
            remote.transact(1, data, reply, 0);
            // This must come before the result is read, because the reply starts with the
            // service's exception header; a reported exception such as SecurityException is
            // rethrown here instead of being read as data.
            reply.readException();
            // Any nonzero int counts as success, not only 1.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public boolean putServiceProfile(String packageName, String deviceId, ServiceProfile profile) throws RemoteException {
        // Fails before any parcel is obtained, so there is nothing to recycle and no transaction
        // reaches the service; the same holds for every unsent method below.
        throw notSent("putServiceProfile");
    }

    @Override
    public boolean putServiceCharacteristicProfile(String packageName, String deviceId, String serviceId, ServiceCharacteristicProfile profile) throws RemoteException {
        throw notSent("putServiceCharacteristicProfile");
    }

    @Override
    public ObjectContainer getDeviceProfiles(String packageName, boolean local, int flag) throws RemoteException {
        throw notSent("getDeviceProfiles");
    }

    @Override
    public ObjectContainer getDeviceProfile(String packageName, String deviceId, boolean local, int flag) throws RemoteException {
        throw notSent("getDeviceProfile");
    }

    @Override
    public ObjectContainer getServiceProfiles(String packageName, String deviceId, boolean local, int flag) throws RemoteException {
        throw notSent("getServiceProfiles");
    }

    @Override
    public ObjectContainer getServiceCharacteristicProfiles(String packageName, String deviceId, boolean local, int flag) throws RemoteException {
        throw notSent("getServiceCharacteristicProfiles");
    }

    @Override
    public ServiceCharacteristicProfile getServiceCharacteristicProfile(String packageName, String deviceId, String serviceId, boolean local, int flag) throws RemoteException {
        throw notSent("getServiceCharacteristicProfile");
    }

    @Override
    public boolean deleteDeviceProfile(String packageName, String deviceId) throws RemoteException {
        throw notSent("deleteDeviceProfile");
    }

    @Override
    public boolean deleteServiceProfile(String packageName, String deviceId, String serviceId) throws RemoteException {
        throw notSent("deleteServiceProfile");
    }

    @Override
    public boolean deleteServiceCharacteristicProfile(String packageName, String deviceId, String serviceId, String characteristicKey) throws RemoteException {
        throw notSent("deleteServiceCharacteristicProfile");
    }

    @Override
    public int getDeviceCount(String packageName, boolean local) throws RemoteException {
        throw notSent("getDeviceCount");
    }

    @Override
    public String getVersionName() throws RemoteException {
        throw notSent("getVersionName");
    }

    @Override
    public int getVersionCode() throws RemoteException {
        throw notSent("getVersionCode");
    }

    @Override
    public boolean getDeviceInfo(String packageName, boolean local, String deviceId, GetDeviceInfoListener listener) throws RemoteException {
        // The listener is never touched, so its binder is not written and nothing is delivered to
        // it.
        throw notSent("getDeviceInfo");
    }

    @Override
    public boolean getDeviceInfoList(String packageName, boolean local, String deviceId, List<String> serviceIds, List<String> keys, ListenerHelper listener) throws RemoteException {
        throw notSent("getDeviceInfoList");
    }

    @Override
    public DeviceProfileEx getDeviceProfileEx(String packageName, List<String> serviceIds, List<String> keys) throws RemoteException {
        throw notSent("getDeviceProfileEx");
    }

    @Override
    public boolean syncDeviceInfo(String packageName, String deviceId, SyncMode mode, SyncDeviceInfoListener listener, Bundle extra) throws RemoteException {
        throw notSent("syncDeviceInfo");
    }

    @Override
    public ObjectContainer getDeviceProfileByKeys(String packageName, String deviceId, List<String> keys) throws RemoteException {
        throw notSent("getDeviceProfileByKeys");
    }

    @Override
    public boolean updateDeviceProfile(String packageName, DeviceProfile profile) throws RemoteException {
        throw notSent("updateDeviceProfile");
    }

    @Override
    public boolean removeServiceProfile(String packageName, String deviceId, String serviceId) throws RemoteException {
        throw notSent("removeServiceProfile");
    }

    @Override
    public Bundle subscribe(String packageName, List<SubscribeInfo> infos, Bundle extra) throws RemoteException {
        // Takes the profile-package SubscribeInfo, not the deviceinfo type that
        // subscribeDeviceInfo sends.
        throw notSent("subscribe");
    }

    @Override
    public Bundle unsubscribe(String packageName, List<SubscribeInfo> infos, Bundle extra) throws RemoteException {
        throw notSent("unsubscribe");
    }

    @Override
    public List getDeviceProfilesByIds(String packageName, List<String> deviceIds, boolean local, int flag, Bundle extra) throws RemoteException {
        throw notSent("getDeviceProfilesByIds");
    }

    @Override
    public List getServiceProfilesByIds(String packageName, List<String> deviceIds, boolean local, int flag, Bundle extra) throws RemoteException {
        throw notSent("getServiceProfilesByIds");
    }

    @Override
    public boolean getDeviceInfoListWithExtra(String packageName, boolean local, String deviceId, ListenerHelper listener, Bundle extra) throws RemoteException {
        throw notSent("getDeviceInfoListWithExtra");
    }

    @Override
    public boolean setEnabled(String packageName, boolean enabled) throws RemoteException {
        throw notSent("setEnabled");
    }

    @Override
    public Bundle putDeviceProfiles(String packageName, List<DeviceProfile> profiles, int flag, Bundle extra) throws RemoteException {
        throw notSent("putDeviceProfiles");
    }

    @Override
    public Bundle getDeviceData(String packageName, int flag, Bundle extra) throws RemoteException {
        throw notSent("getDeviceData");
    }

    @Override
    public Bundle deleteDeviceProfiles(String packageName, List<String> deviceIds, int flag, Bundle extra) throws RemoteException {
        throw notSent("deleteDeviceProfiles");
    }

    @Override
    public List getDeviceDataList(String packageName, int flag, Bundle extra) throws RemoteException {
        throw notSent("getDeviceDataList");
    }

    @Override
    public Bundle getServiceData(String packageName, int flag, Bundle extra) throws RemoteException {
        throw notSent("getServiceData");
    }

    @Override
    public Bundle getCharacteristicData(String packageName, int flag, Bundle extra) throws RemoteException {
        throw notSent("getCharacteristicData");
    }

    @Override
    public Bundle subscribeDeviceInfo(String packageName, List<com.huawei.profile.subscription.deviceinfo.SubscribeInfo> infos, ComponentName subscriber, Bundle extra) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(packageName);
            // writeTypedList writes the count and then each element behind its own presence int,
            // and a null list writes -1; for example, two infos give 2, 1, first, 1, second.
            data.writeTypedList(infos);
            // subscriber and extra each get a presence int, so a null subscriber and a null extra
            // add 0, 0.
            writeOptional(data, subscriber);
            writeOptional(data, extra);
            // This is the same blocking two-way call as putDeviceProfile; it returns only after
            // the service has answered.
            remote.transact(34, data, reply, 0);
            // Rethrows a service-side exception before the reply's bundle marker is read.
            reply.readException();
            // A 0 marker gives null, so callers must handle a null Bundle; a 1 means a Bundle
            // follows, and it is read here, before the finally block recycles the reply.
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public Bundle unsubscribeDeviceInfo(String packageName, List<com.huawei.profile.subscription.deviceinfo.SubscribeInfo> infos, ComponentName subscriber, Bundle extra) throws RemoteException {
        // Throws like the other unsent calls, so a subscription made with subscribeDeviceInfo
        // cannot be withdrawn through this class.
        throw notSent("unsubscribeDeviceInfo");
    }

    @Override
    public List getDeviceProfileList(String packageName, boolean local, int flag, Bundle extra) throws RemoteException {
        throw notSent("getDeviceProfileList");
    }

    @Override
    public Bundle getDeviceProfileBundle(String packageName, String deviceId, boolean local, int flag, Bundle extra) throws RemoteException {
        throw notSent("getDeviceProfileBundle");
    }

    @Override
    public ServiceCharacteristicProfile getServiceCharacteristicProfileWithExtra(String packageName, String deviceId, String serviceId, boolean local, int flag, Bundle extra) throws RemoteException {
        throw notSent("getServiceCharacteristicProfileWithExtra");
    }

    @Override
    public Bundle getProfileDataByKeys(String packageName, String deviceId, List<String> keys, boolean local, Bundle extra) throws RemoteException {
        throw notSent("getProfileDataByKeys");
    }

    @Override
    public Bundle updateDeviceProfiles(String packageName, List<DeviceProfile> profiles, int flag, Bundle extra) throws RemoteException {
        throw notSent("updateDeviceProfiles");
    }

    @Override
    public boolean syncDeviceInfoEx(String packageName, List<String> deviceIds, SyncMode mode, SyncCallback callback, Bundle extra) throws RemoteException {
        throw notSent("syncDeviceInfoEx");
    }

    @Override
    public String subscribeEvents(String packageName, List<EventInfo> events, ComponentName subscriber, String extra) throws RemoteException {
        // subscribeEvents and unsubscribeEvents pass extra as a String rather than a Bundle; both
        // throw here.
        throw notSent("subscribeEvents");
    }

    @Override
    public String unsubscribeEvents(String packageName, List<EventInfo> events, ComponentName subscriber, String extra) throws RemoteException {
        throw notSent("unsubscribeEvents");
    }

    @Override
    public boolean putDeviceEx(String packageName, StreamData data, PutDeviceExListener listener) throws RemoteException {
        throw notSent("putDeviceEx");
    }

    @Override
    public ObjectContainer getDeviceProfilesWithExtra(String packageName, boolean local, int flag, Bundle extra) throws RemoteException {
        throw notSent("getDeviceProfilesWithExtra");
    }

    @Override
    public boolean putDeviceProfileWithExtra(String packageName, DeviceProfile profile, Bundle extra) throws RemoteException {
        throw notSent("putDeviceProfileWithExtra");
    }

    @Override
    public boolean putServiceProfileWithExtra(String packageName, String deviceId, ServiceProfile profile, Bundle extra) throws RemoteException {
        throw notSent("putServiceProfileWithExtra");
    }

    @Override
    public boolean putServiceCharacteristicProfileWithExtra(String packageName, String deviceId, String serviceId, ServiceCharacteristicProfile profile, Bundle extra) throws RemoteException {
        // To give any of these calls a body, write its arguments in the exact order and with the
        // transaction code the service expects, as the two sent methods do.
        throw notSent("putServiceCharacteristicProfileWithExtra");
    }
}
