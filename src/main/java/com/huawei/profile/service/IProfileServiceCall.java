/*
 * Declares every call the device-profile service accepts over binder, and each may throw
 * RemoteException when the transaction fails. ProfileServiceProxy implements it for a binder in
 * another process but sends only putDeviceProfile and subscribeDeviceInfo. ProfileClient hands
 * callers a java.lang.reflect.Proxy of this interface whose handler receives each call. The
 * listener arguments use interfaces that declare no callback methods.
 */
package com.huawei.profile.service;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.IInterface;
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
 * The device-profile service's binder interface. Each method's transaction code is its number in
 * ProfileServiceCallStub.onTransact (putDeviceProfile is 1, subscribeDeviceInfo 34).
 */
public interface IProfileServiceCall extends IInterface {
    /**
     * ProfileServiceProxy writes this string as the interface token at the head of each request it
     * sends, so it must match the service's side exactly; a different string breaks every sent
     * call.
     */
    String DESCRIPTOR = "com.huawei.profile.service.IProfileServiceCall";

    /**
     * Sent as the package name, then a presence int with the profile, so a null profile becomes a
     * lone 0; the service's reply int becomes true when it is nonzero.
     */
    boolean putDeviceProfile(String packageName, DeviceProfile profile) throws RemoteException;

    boolean putServiceProfile(String packageName, String deviceId, ServiceProfile profile) throws RemoteException;

    boolean putServiceCharacteristicProfile(String packageName, String deviceId, String serviceId, ServiceCharacteristicProfile profile) throws RemoteException;

    /**
     * The getters from here through getVersionCode are not sent by ProfileServiceProxy, which
     * throws UnsupportedOperationException for each of them.
     */
    ObjectContainer getDeviceProfiles(String packageName, boolean local, int flag) throws RemoteException;

    ObjectContainer getDeviceProfile(String packageName, String deviceId, boolean local, int flag) throws RemoteException;

    ObjectContainer getServiceProfiles(String packageName, String deviceId, boolean local, int flag) throws RemoteException;

    ObjectContainer getServiceCharacteristicProfiles(String packageName, String deviceId, boolean local, int flag) throws RemoteException;

    ServiceCharacteristicProfile getServiceCharacteristicProfile(String packageName, String deviceId, String serviceId, boolean local, int flag) throws RemoteException;

    boolean deleteDeviceProfile(String packageName, String deviceId) throws RemoteException;

    boolean deleteServiceProfile(String packageName, String deviceId, String serviceId) throws RemoteException;

    boolean deleteServiceCharacteristicProfile(String packageName, String deviceId, String serviceId, String characteristicKey) throws RemoteException;

    int getDeviceCount(String packageName, boolean local) throws RemoteException;

    String getVersionName() throws RemoteException;

    int getVersionCode() throws RemoteException;

    /**
     * GetDeviceInfoListener declares only asBinder, so a listener passed here carries a binder but
     * no method it can be called through.
     */
    boolean getDeviceInfo(String packageName, boolean local, String deviceId, GetDeviceInfoListener listener) throws RemoteException;

    /**
     * Shares its ListenerHelper type with getDeviceInfoListWithExtra.
     */
    boolean getDeviceInfoList(String packageName, boolean local, String deviceId, List<String> serviceIds, List<String> keys, ListenerHelper listener) throws RemoteException;

    DeviceProfileEx getDeviceProfileEx(String packageName, List<String> serviceIds, List<String> keys) throws RemoteException;

    /**
     * Takes a SyncDeviceInfoListener and one device id, while syncDeviceInfoEx takes a
     * SyncCallback and a list of device ids.
     */
    boolean syncDeviceInfo(String packageName, String deviceId, SyncMode mode, SyncDeviceInfoListener listener, Bundle extra) throws RemoteException;

    ObjectContainer getDeviceProfileByKeys(String packageName, String deviceId, List<String> keys) throws RemoteException;

    boolean updateDeviceProfile(String packageName, DeviceProfile profile) throws RemoteException;

    boolean removeServiceProfile(String packageName, String deviceId, String serviceId) throws RemoteException;

    /**
     * Takes com.huawei.profile.profile.SubscribeInfo, while subscribeDeviceInfo and
     * unsubscribeDeviceInfo take the deviceinfo type of the same simple name; only one of the two
     * can be imported, so those methods spell out the full name.
     */
    Bundle subscribe(String packageName, List<SubscribeInfo> infos, Bundle extra) throws RemoteException;

    Bundle unsubscribe(String packageName, List<SubscribeInfo> infos, Bundle extra) throws RemoteException;

    /**
     * Raw List results, here and in getServiceProfilesByIds, getDeviceDataList and
     * getDeviceProfileList, declare no element type, so callers must cast each element.
     */
    List getDeviceProfilesByIds(String packageName, List<String> deviceIds, boolean local, int flag, Bundle extra) throws RemoteException;

    List getServiceProfilesByIds(String packageName, List<String> deviceIds, boolean local, int flag, Bundle extra) throws RemoteException;

    boolean getDeviceInfoListWithExtra(String packageName, boolean local, String deviceId, ListenerHelper listener, Bundle extra) throws RemoteException;

    boolean setEnabled(String packageName, boolean enabled) throws RemoteException;

    Bundle putDeviceProfiles(String packageName, List<DeviceProfile> profiles, int flag, Bundle extra) throws RemoteException;

    Bundle getDeviceData(String packageName, int flag, Bundle extra) throws RemoteException;

    Bundle deleteDeviceProfiles(String packageName, List<String> deviceIds, int flag, Bundle extra) throws RemoteException;

    List getDeviceDataList(String packageName, int flag, Bundle extra) throws RemoteException;

    Bundle getServiceData(String packageName, int flag, Bundle extra) throws RemoteException;

    Bundle getCharacteristicData(String packageName, int flag, Bundle extra) throws RemoteException;

    /**
     * subscriber names the component of a service extending com.huawei.profile.service.a, which
     * then receives the changed devices; ProfileServiceProxy returns null when the reply holds no
     * Bundle.
     */
    Bundle subscribeDeviceInfo(String packageName, List<com.huawei.profile.subscription.deviceinfo.SubscribeInfo> infos, ComponentName subscriber, Bundle extra) throws RemoteException;

    /**
     * The matching withdrawal; ProfileServiceProxy throws for it, so only the subscribing half is
     * sent.
     */
    Bundle unsubscribeDeviceInfo(String packageName, List<com.huawei.profile.subscription.deviceinfo.SubscribeInfo> infos, ComponentName subscriber, Bundle extra) throws RemoteException;

    List getDeviceProfileList(String packageName, boolean local, int flag, Bundle extra) throws RemoteException;

    Bundle getDeviceProfileBundle(String packageName, String deviceId, boolean local, int flag, Bundle extra) throws RemoteException;

    ServiceCharacteristicProfile getServiceCharacteristicProfileWithExtra(String packageName, String deviceId, String serviceId, boolean local, int flag, Bundle extra) throws RemoteException;

    Bundle getProfileDataByKeys(String packageName, String deviceId, List<String> keys, boolean local, Bundle extra) throws RemoteException;

    Bundle updateDeviceProfiles(String packageName, List<DeviceProfile> profiles, int flag, Bundle extra) throws RemoteException;

    boolean syncDeviceInfoEx(String packageName, List<String> deviceIds, SyncMode mode, SyncCallback callback, Bundle extra) throws RemoteException;

    /**
     * This pair passes extra and returns its result as a String, not a Bundle.
     */
    String subscribeEvents(String packageName, List<EventInfo> events, ComponentName subscriber, String extra) throws RemoteException;

    String unsubscribeEvents(String packageName, List<EventInfo> events, ComponentName subscriber, String extra) throws RemoteException;

    /**
     * PutDeviceExListener, like the other listener types here, declares no callback method.
     */
    boolean putDeviceEx(String packageName, StreamData data, PutDeviceExListener listener) throws RemoteException;

    /**
     * Each ...WithExtra form adds a trailing Bundle to the call of the same base name;
     * ProfileServiceProxy sends none of them.
     */
    ObjectContainer getDeviceProfilesWithExtra(String packageName, boolean local, int flag, Bundle extra) throws RemoteException;

    boolean putDeviceProfileWithExtra(String packageName, DeviceProfile profile, Bundle extra) throws RemoteException;

    boolean putServiceProfileWithExtra(String packageName, String deviceId, ServiceProfile profile, Bundle extra) throws RemoteException;

    boolean putServiceCharacteristicProfileWithExtra(String packageName, String deviceId, String serviceId, ServiceCharacteristicProfile profile, Bundle extra) throws RemoteException;
}
