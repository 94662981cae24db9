/*
 * Receives incoming binder calls for the profile service on the service side and turns each one
 * into a call on the abstract IProfileServiceCall methods that a concrete subclass implements.
 * onTransact switches on the transaction code and checks the interface descriptor. It then reads
 * the arguments from the request parcel in the exact order the sender wrote them, invokes the
 * matching method, and writes a no-exception header followed by the result into the reply parcel.
 * asInterface works the other way: given a binder, it returns the in-process implementation when
 * there is one and otherwise wraps the binder in ProfileServiceProxy. Listener binders sent by
 * callers are converted the same way, into local objects or proxies, before the service method
 * receives them.
 */
package com.huawei.profile.service;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Server-side base class: a subclass supplies the service methods and this class supplies only the
 * binder dispatch. Each method is bound to a fixed code number and a fixed argument layout, so a
 * new method needs a new case here whose read order matches the order in which the sending side
 * writes.
 */
public abstract class ProfileServiceCallStub extends Binder implements IProfileServiceCall {
    /**
     * Returns null for a null binder. When the binder lives in this process, queryLocalInterface
     * returns the implementing object itself, so calls skip parceling entirely. Otherwise a new
     * ProfileServiceProxy is built around the binder on each call.
     */
    public static IProfileServiceCall asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface localInterface = iBinder.queryLocalInterface("com.huawei.profile.service.IProfileServiceCall");
        if (localInterface == null || !(localInterface instanceof IProfileServiceCall)) {
            return new ProfileServiceProxy(iBinder);
        }
        return (IProfileServiceCall) localInterface;
    }

    @Override
    public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
        // Starts as null because case 44 assigns it only when the caller sent a non-null binder.
        // The other listener variables are assigned on every path of their own cases.
        PutDeviceExListener putDeviceExListener = null;
        GetDeviceInfoListener getDeviceInfoListener;
        int intResult;
        // Shared result holders: stringResult is used by cases 13, 42 and 43, and intResult only
        // by case 14.
        String stringResult;
        // Every numbered case follows one pattern: enforceInterface, argument reads, the service
        // call, writeNoException, then the result, and finally return true to report the code as
        // handled. enforceInterface throws a SecurityException if the request does not begin with
        // this interface's descriptor, so no argument is read from a foreign parcel.
        switch (code) {
            case 1:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Arguments are read inline, and Java evaluates them left to right, so textual
                // order is wire order. Here that is a string, then an int presence flag, then a
                // DeviceProfile only if the flag was non-zero. Reordering parameters or reads
                // would misalign every field that follows.
                boolean putDeviceProfileResult = putDeviceProfile(parcel.readString(), parcel.readInt() != 0 ? (DeviceProfile) DeviceProfile.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                // Booleans travel as ints: true is written as 1 and false as 0. Incoming booleans
                // are read back with != 0, so any non-zero int counts as true.
                reply.writeInt(putDeviceProfileResult ? 1 : 0);
                return true;
            case 2:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                String packageName = parcel.readString();
                String deviceId = parcel.readString();
                // The profile is optional on the wire: a zero flag leaves serviceProfile null, the
                // parcel continues directly with the next field, and the subclass receives null.
                ServiceProfile serviceProfile = parcel.readInt() != 0 ? (ServiceProfile) ServiceProfile.CREATOR.createFromParcel(parcel) : null;
                boolean putServiceProfileResult = putServiceProfile(packageName, deviceId, serviceProfile);
                reply.writeNoException();
                reply.writeInt(putServiceProfileResult ? 1 : 0);
                return true;
            case 3:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Three strings come before the presence flag of the characteristic profile, so
                // the three reads must stay ahead of readInt in this argument list.
                boolean putServiceCharacteristicProfileResult = putServiceCharacteristicProfile(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt() != 0 ? (ServiceCharacteristicProfile) ServiceCharacteristicProfile.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                reply.writeInt(putServiceCharacteristicProfileResult ? 1 : 0);
                return true;
            case 4:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // The boolean flag follows the package string and precedes the int. The int is
                // passed through as read, with no range check in this class.
                ObjectContainer getDeviceProfilesResult = getDeviceProfiles(parcel.readString(), parcel.readInt() != 0, parcel.readInt());
                reply.writeNoException();
                // Object results carry a presence marker: 1 followed by the object's own parcel
                // data, or a lone 0 for null. This lets the reader tell a null result apart from
                // an empty object.
                if (getDeviceProfilesResult != null) {
                    reply.writeInt(1);
                    // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the object as
                    // being written as a return value rather than as an argument.
                    getDeviceProfilesResult.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 5:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Same layout as case 4 with a second string read before the boolean and the int.
                ObjectContainer getDeviceProfileResult = getDeviceProfile(parcel.readString(), parcel.readString(), parcel.readInt() != 0, parcel.readInt());
                reply.writeNoException();
                if (getDeviceProfileResult != null) {
                    reply.writeInt(1);
                    getDeviceProfileResult.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 6:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Reads two strings, a boolean and an int, like case 5, but dispatches to
                // getServiceProfiles; the reply uses the same 1/0 marker scheme for the
                // ObjectContainer.
                ObjectContainer getServiceProfilesResult = getServiceProfiles(parcel.readString(), parcel.readString(), parcel.readInt() != 0, parcel.readInt());
                reply.writeNoException();
                if (getServiceProfilesResult != null) {
                    reply.writeInt(1);
                    getServiceProfilesResult.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 7:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Same argument layout as cases 5 and 6, with getServiceCharacteristicProfiles as
                // the target method.
                ObjectContainer getServiceCharacteristicProfilesResult = getServiceCharacteristicProfiles(parcel.readString(), parcel.readString(), parcel.readInt() != 0, parcel.readInt());
                reply.writeNoException();
                if (getServiceCharacteristicProfilesResult != null) {
                    reply.writeInt(1);
                    getServiceCharacteristicProfilesResult.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 8:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Unlike cases 4 to 7, this call reads three strings and returns a
                // ServiceCharacteristicProfile directly rather than an ObjectContainer, though the
                // reply marker scheme is the same.
                ServiceCharacteristicProfile getServiceCharacteristicProfileResult = getServiceCharacteristicProfile(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt() != 0, parcel.readInt());
                reply.writeNoException();
                if (getServiceCharacteristicProfileResult != null) {
                    reply.writeInt(1);
                    getServiceCharacteristicProfileResult.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 9:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Deletes take only strings, so no presence flags are read. The outcome is written
                // as 1 or 0.
                boolean deleteDeviceProfileResult = deleteDeviceProfile(parcel.readString(), parcel.readString());
                reply.writeNoException();
                reply.writeInt(deleteDeviceProfileResult ? 1 : 0);
                return true;
            case 10:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                boolean deleteServiceProfileResult = deleteServiceProfile(parcel.readString(), parcel.readString(), parcel.readString());
                reply.writeNoException();
                reply.writeInt(deleteServiceProfileResult ? 1 : 0);
                return true;
            case 11:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Four strings are read here, one more than the delete in case 10, and passed in
                // the same order they arrive.
                boolean deleteServiceCharacteristicProfileResult = deleteServiceCharacteristicProfile(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString());
                reply.writeNoException();
                reply.writeInt(deleteServiceCharacteristicProfileResult ? 1 : 0);
                return true;
            case 12:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // The count goes back as a bare int with no presence marker, so this reply is
                // exactly the no-exception header plus one int.
                int getDeviceCountResult = getDeviceCount(parcel.readString(), parcel.readInt() != 0);
                reply.writeNoException();
                reply.writeInt(getDeviceCountResult);
                return true;
            case 13:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // writeString can also carry null, so a string result needs no separate presence
                // flag.
                stringResult = getVersionName();
                reply.writeNoException();
                reply.writeString(stringResult);
                return true;
            case 14:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // The version code is returned as a plain int, like the device count in case 12.
                intResult = getVersionCode();
                reply.writeNoException();
                reply.writeInt(intResult);
                return true;
            case 15:
                String infoDeviceId;
                // The fields are read in this order: package name, boolean, device id, then the
                // listener. The listener is a strong binder reference rather than a parcelable, so
                // it has no presence flag and reads as null when none was sent.
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                String infoPackageName = parcel.readString();
                boolean infoFlag = parcel.readInt() != 0;
                infoDeviceId = parcel.readString();
                IBinder infoListenerBinder = parcel.readStrongBinder();
                if (infoListenerBinder != null) {
                    // A listener object living in this process is returned by queryLocalInterface
                    // and used directly. Otherwise GetDeviceInfoListenerProxy is built around the
                    // binder.
                    IInterface infoListenerInterface = infoListenerBinder.queryLocalInterface("com.huawei.profile.service.GetDeviceInfoListener");
                    if (infoListenerInterface == null || !(infoListenerInterface instanceof GetDeviceInfoListener)) {
                        getDeviceInfoListener = new GetDeviceInfoListenerProxy(infoListenerBinder);
                    } else {
                        getDeviceInfoListener = (GetDeviceInfoListener) infoListenerInterface;
                    }
                } else {
                    // A missing listener is passed on as null; what getDeviceInfo does with that
                    // is up to the subclass.
                    getDeviceInfoListener = null;
                }
                boolean getDeviceInfoResult = getDeviceInfo(infoPackageName, infoFlag, infoDeviceId, getDeviceInfoListener);
                reply.writeNoException();
                reply.writeInt(getDeviceInfoResult ? 1 : 0);
                return true;
            case 16:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Two string lists are read with createStringArrayList, which yields null when the
                // sender wrote a null list. Here the listener binder is converted by
                // ListenerHelper.asInterface instead of the inline lookup used in case 15.
                boolean getDeviceInfoListResult = getDeviceInfoList(parcel.readString(), parcel.readInt() != 0, parcel.readString(), parcel.createStringArrayList(), parcel.createStringArrayList(), ListenerHelper.asInterface(parcel.readStrongBinder()));
                reply.writeNoException();
                reply.writeInt(getDeviceInfoListResult ? 1 : 0);
                return true;
            case 17:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // One string and two string lists are read, and the DeviceProfileEx result gets
                // the same 1/0 marker as other object results.
                DeviceProfileEx getDeviceProfileExResult = getDeviceProfileEx(parcel.readString(), parcel.createStringArrayList(), parcel.createStringArrayList());
                reply.writeNoException();
                if (getDeviceProfileExResult != null) {
                    reply.writeInt(1);
                    getDeviceProfileExResult.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 18:
                SyncMode syncMode;
                SyncDeviceInfoListener syncDeviceInfoListener;
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                String syncPackageName = parcel.readString();
                String syncDeviceId = parcel.readString();
                // The sync mode is an optional parcelable: a zero flag means it was not sent and
                // null is passed on.
                if (parcel.readInt() != 0) {
                    syncMode = (SyncMode) SyncMode.CREATOR.createFromParcel(parcel);
                } else {
                    syncMode = null;
                }
                IBinder syncListenerBinder = parcel.readStrongBinder();
                if (syncListenerBinder == null) {
                    syncDeviceInfoListener = null;
                } else {
                    // A listener in the same process is used as is. A remote or non-matching one
                    // is wrapped in SyncDeviceInfoListenerProxy.
                    IInterface syncListenerInterface = syncListenerBinder.queryLocalInterface("com.huawei.profile.service.SyncDeviceInfoListener");
                    if (syncListenerInterface == null || !(syncListenerInterface instanceof SyncDeviceInfoListener)) {
                        syncDeviceInfoListener = new SyncDeviceInfoListenerProxy(syncListenerBinder);
                    } else {
                        syncDeviceInfoListener = (SyncDeviceInfoListener) syncListenerInterface;
                    }
                }
                // The optional Bundle is read last, after the listener binder, because it is the
                // final argument. Reading it earlier would consume the binder slot.
                boolean syncDeviceInfoResult = syncDeviceInfo(syncPackageName, syncDeviceId, syncMode, syncDeviceInfoListener, parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                reply.writeInt(syncDeviceInfoResult ? 1 : 0);
                return true;
            case 19:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Reads a package string, a device id string and a list of key strings, and
                // returns the container with a presence marker.
                ObjectContainer getDeviceProfileByKeysResult = getDeviceProfileByKeys(parcel.readString(), parcel.readString(), parcel.createStringArrayList());
                reply.writeNoException();
                if (getDeviceProfileByKeysResult != null) {
                    reply.writeInt(1);
                    getDeviceProfileByKeysResult.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 20:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Same wire layout as case 1, a string plus an optional DeviceProfile, but it
                // dispatches to updateDeviceProfile.
                boolean updateDeviceProfileResult = updateDeviceProfile(parcel.readString(), parcel.readInt() != 0 ? (DeviceProfile) DeviceProfile.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                reply.writeInt(updateDeviceProfileResult ? 1 : 0);
                return true;
            case 21:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Same three-string layout as case 10 under a different code and target method.
                boolean removeServiceProfileResult = removeServiceProfile(parcel.readString(), parcel.readString(), parcel.readString());
                reply.writeNoException();
                reply.writeInt(removeServiceProfileResult ? 1 : 0);
                return true;
            case 22:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // The list is rebuilt with SubscribeInfo.CREATOR, using the SubscribeInfo imported
                // from the profile package, not the deviceinfo one used by cases 34 and 35. The
                // optional Bundle follows the list.
                Bundle subscribeResult = subscribe(parcel.readString(), parcel.createTypedArrayList(SubscribeInfo.CREATOR), parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                if (subscribeResult != null) {
                    reply.writeInt(1);
                    subscribeResult.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 23:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Mirrors case 22 in layout and reply format, dispatching to unsubscribe.
                Bundle unsubscribeResult = unsubscribe(parcel.readString(), parcel.createTypedArrayList(SubscribeInfo.CREATOR), parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                if (unsubscribeResult != null) {
                    reply.writeInt(1);
                    unsubscribeResult.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 24:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Reads a string, an id list, a boolean, an int and then an optional Bundle. The
                // List result is written with writeTypedList, which writes -1 for a null list and
                // otherwise the size and then each element with its own presence marker, so no
                // outer 1/0 flag is written.
                List getDeviceProfilesByIdsResult = getDeviceProfilesByIds(parcel.readString(), parcel.createStringArrayList(), parcel.readInt() != 0, parcel.readInt(), parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                reply.writeTypedList(getDeviceProfilesByIdsResult);
                return true;
            case 25:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                List getServiceProfilesByIdsResult = getServiceProfilesByIds(parcel.readString(), parcel.createStringArrayList(), parcel.readInt() != 0, parcel.readInt(), parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                // The list of service profiles is written with writeTypedList, just like the
                // device profiles in case 24.
                reply.writeTypedList(getServiceProfilesByIdsResult);
                return true;
            case 26:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Reads a string, a boolean, another string, the listener binder via
                // ListenerHelper.asInterface and an optional Bundle, in that order.
                boolean getDeviceInfoListWithExtraResult = getDeviceInfoListWithExtra(parcel.readString(), parcel.readInt() != 0, parcel.readString(), ListenerHelper.asInterface(parcel.readStrongBinder()), parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                reply.writeInt(getDeviceInfoListWithExtraResult ? 1 : 0);
                return true;
            case 27:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // A package string and a boolean are all this call takes; the outcome goes back as
                // 1 or 0.
                boolean setEnabledResult = setEnabled(parcel.readString(), parcel.readInt() != 0);
                reply.writeNoException();
                reply.writeInt(setEnabledResult ? 1 : 0);
                return true;
            case 28:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Batch write: a DeviceProfile list rebuilt with DeviceProfile.CREATOR, then an
                // int, then an optional Bundle. The result is a Bundle that is marked 1 or 0.
                Bundle putDeviceProfilesResult = putDeviceProfiles(parcel.readString(), parcel.createTypedArrayList(DeviceProfile.CREATOR), parcel.readInt(), parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                if (putDeviceProfilesResult != null) {
                    reply.writeInt(1);
                    putDeviceProfilesResult.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 29:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Reads a string, an int and an optional Bundle, and returns a Bundle with a
                // presence marker.
                Bundle getDeviceDataResult = getDeviceData(parcel.readString(), parcel.readInt(), parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                if (getDeviceDataResult != null) {
                    reply.writeInt(1);
                    getDeviceDataResult.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 30:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Batch delete takes a string list of ids rather than profile objects, followed by
                // an int and an optional Bundle.
                Bundle deleteDeviceProfilesResult = deleteDeviceProfiles(parcel.readString(), parcel.createStringArrayList(), parcel.readInt(), parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                if (deleteDeviceProfilesResult != null) {
                    reply.writeInt(1);
                    deleteDeviceProfilesResult.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 31:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Same arguments as case 29, but the result is a List written with writeTypedList
                // instead of a marked Bundle.
                List getDeviceDataListResult = getDeviceDataList(parcel.readString(), parcel.readInt(), parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                reply.writeTypedList(getDeviceDataListResult);
                return true;
            case 32:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Same layout as case 29, dispatching to getServiceData.
                Bundle getServiceDataResult = getServiceData(parcel.readString(), parcel.readInt(), parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                if (getServiceDataResult != null) {
                    reply.writeInt(1);
                    getServiceDataResult.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 33:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Same layout as case 29, dispatching to getCharacteristicData.
                Bundle getCharacteristicDataResult = getCharacteristicData(parcel.readString(), parcel.readInt(), parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                if (getCharacteristicDataResult != null) {
                    reply.writeInt(1);
                    getCharacteristicDataResult.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 34:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Uses the SubscribeInfo class from the subscription.deviceinfo package, written
                // with its full name because the simple name is already taken by the import. The
                // two optional parcelables after the list each carry their own flag, the
                // ComponentName first and then the Bundle.
                Bundle subscribeDeviceInfoResult = subscribeDeviceInfo(parcel.readString(), parcel.createTypedArrayList(com.huawei.profile.subscription.deviceinfo.SubscribeInfo.CREATOR), parcel.readInt() != 0 ? (ComponentName) ComponentName.CREATOR.createFromParcel(parcel) : null, parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                if (subscribeDeviceInfoResult != null) {
                    reply.writeInt(1);
                    subscribeDeviceInfoResult.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 35:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Same layout as case 34 for the reverse operation.
                Bundle unsubscribeDeviceInfoResult = unsubscribeDeviceInfo(parcel.readString(), parcel.createTypedArrayList(com.huawei.profile.subscription.deviceinfo.SubscribeInfo.CREATOR), parcel.readInt() != 0 ? (ComponentName) ComponentName.CREATOR.createFromParcel(parcel) : null, parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                if (unsubscribeDeviceInfoResult != null) {
                    reply.writeInt(1);
                    unsubscribeDeviceInfoResult.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 36:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Returns a List through writeTypedList after reading a string, a boolean, an int
                // and an optional Bundle.
                List getDeviceProfileListResult = getDeviceProfileList(parcel.readString(), parcel.readInt() != 0, parcel.readInt(), parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                reply.writeTypedList(getDeviceProfileListResult);
                return true;
            case 37:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Like case 5, with an optional Bundle appended, and the result is a Bundle rather
                // than an ObjectContainer.
                Bundle getDeviceProfileBundleResult = getDeviceProfileBundle(parcel.readString(), parcel.readString(), parcel.readInt() != 0, parcel.readInt(), parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                if (getDeviceProfileBundleResult != null) {
                    reply.writeInt(1);
                    getDeviceProfileBundleResult.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 38:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Extends the case 8 layout with an optional trailing Bundle; the reply format is
                // unchanged.
                ServiceCharacteristicProfile getServiceCharacteristicProfileWithExtraResult = getServiceCharacteristicProfileWithExtra(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt() != 0, parcel.readInt(), parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                if (getServiceCharacteristicProfileWithExtraResult != null) {
                    reply.writeInt(1);
                    getServiceCharacteristicProfileWithExtraResult.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 39:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // The boolean is read after the key list and before the optional Bundle.
                Bundle getProfileDataByKeysResult = getProfileDataByKeys(parcel.readString(), parcel.readString(), parcel.createStringArrayList(), parcel.readInt() != 0, parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                if (getProfileDataByKeysResult != null) {
                    reply.writeInt(1);
                    getProfileDataByKeysResult.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 40:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Same layout as case 28, a DeviceProfile list, an int and an optional Bundle,
                // dispatching to updateDeviceProfiles.
                Bundle updateDeviceProfilesResult = updateDeviceProfiles(parcel.readString(), parcel.createTypedArrayList(DeviceProfile.CREATOR), parcel.readInt(), parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                if (updateDeviceProfilesResult != null) {
                    reply.writeInt(1);
                    updateDeviceProfilesResult.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 41:
                SyncMode syncExMode;
                SyncCallback syncCallback;
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                String syncExPackageName = parcel.readString();
                // Unlike case 18, this variant takes a list of device ids rather than a single id.
                ArrayList<String> syncExDeviceIds = parcel.createStringArrayList();
                if (parcel.readInt() != 0) {
                    syncExMode = (SyncMode) SyncMode.CREATOR.createFromParcel(parcel);
                } else {
                    syncExMode = null;
                }
                IBinder syncExListenerBinder = parcel.readStrongBinder();
                if (syncExListenerBinder == null) {
                    syncCallback = null;
                } else {
                    // The local object is looked up under the SyncDeviceInfoExListener descriptor
                    // and used only if it implements SyncCallback. In any other case, including a
                    // remote binder, a SyncDeviceInfoExListenerProxy is built.
                    IInterface syncExListenerInterface = syncExListenerBinder.queryLocalInterface("com.huawei.profile.service.SyncDeviceInfoExListener");
                    if (syncExListenerInterface == null || !(syncExListenerInterface instanceof SyncCallback)) {
                        syncCallback = new SyncDeviceInfoExListenerProxy(syncExListenerBinder);
                    } else {
                        syncCallback = (SyncCallback) syncExListenerInterface;
                    }
                }
                // The optional Bundle again comes after the listener binder, matching its position
                // as the last argument.
                boolean syncDeviceInfoExResult = syncDeviceInfoEx(syncExPackageName, syncExDeviceIds, syncExMode, syncCallback, parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                reply.writeInt(syncDeviceInfoExResult ? 1 : 0);
                return true;
            case 42:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // The list is rebuilt with EventInfo.CREATOR, followed by an optional
                // ComponentName and then a plain string. The string result goes back through
                // writeString and reuses stringResult.
                stringResult = subscribeEvents(parcel.readString(), parcel.createTypedArrayList(EventInfo.CREATOR), parcel.readInt() != 0 ? (ComponentName) ComponentName.CREATOR.createFromParcel(parcel) : null, parcel.readString());
                reply.writeNoException();
                reply.writeString(stringResult);
                return true;
            case 43:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Same layout as case 42, dispatching to unsubscribeEvents.
                stringResult = unsubscribeEvents(parcel.readString(), parcel.createTypedArrayList(EventInfo.CREATOR), parcel.readInt() != 0 ? (ComponentName) ComponentName.CREATOR.createFromParcel(parcel) : null, parcel.readString());
                reply.writeNoException();
                reply.writeString(stringResult);
                return true;
            case 44:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                String streamPackageName = parcel.readString();
                // The stream payload is optional: a zero flag leaves streamData null before the
                // listener binder is read.
                StreamData streamData = parcel.readInt() != 0 ? (StreamData) StreamData.CREATOR.createFromParcel(parcel) : null;
                IBinder putListenerBinder = parcel.readStrongBinder();
                // With a null binder nothing is assigned here, so putDeviceEx receives the null
                // set at the top of the method.
                if (putListenerBinder != null) {
                    IInterface putListenerInterface = putListenerBinder.queryLocalInterface("com.huawei.profile.service.PutDeviceExListener");
                    if (putListenerInterface == null || !(putListenerInterface instanceof PutDeviceExListener)) {
                        putDeviceExListener = new PutDeviceExListenerProxy(putListenerBinder);
                    } else {
                        putDeviceExListener = (PutDeviceExListener) putListenerInterface;
                    }
                }
                boolean putDeviceExResult = putDeviceEx(streamPackageName, streamData, putDeviceExListener);
                reply.writeNoException();
                reply.writeInt(putDeviceExResult ? 1 : 0);
                return true;
            case 45:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Same as case 4 with an optional Bundle after the int.
                ObjectContainer getDeviceProfilesWithExtraResult = getDeviceProfilesWithExtra(parcel.readString(), parcel.readInt() != 0, parcel.readInt(), parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                if (getDeviceProfilesWithExtraResult != null) {
                    reply.writeInt(1);
                    getDeviceProfilesWithExtraResult.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 46:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Each of the two optional parcelables has its own presence flag: the
                // DeviceProfile is read first, then the Bundle.
                boolean putDeviceProfileWithExtraResult = putDeviceProfileWithExtra(parcel.readString(), parcel.readInt() != 0 ? (DeviceProfile) DeviceProfile.CREATOR.createFromParcel(parcel) : null, parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                reply.writeInt(putDeviceProfileWithExtraResult ? 1 : 0);
                return true;
            case 47:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Two strings, then an optional ServiceProfile and an optional Bundle, each with
                // its own flag.
                boolean putServiceProfileWithExtraResult = putServiceProfileWithExtra(parcel.readString(), parcel.readString(), parcel.readInt() != 0 ? (ServiceProfile) ServiceProfile.CREATOR.createFromParcel(parcel) : null, parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                reply.writeInt(putServiceProfileWithExtraResult ? 1 : 0);
                return true;
            case 48:
                parcel.enforceInterface("com.huawei.profile.service.IProfileServiceCall");
                // Three strings come before the optional characteristic profile and the optional
                // Bundle, extending the case 3 layout.
                boolean putServiceCharacteristicProfileWithExtraResult = putServiceCharacteristicProfileWithExtra(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt() != 0 ? (ServiceCharacteristicProfile) ServiceCharacteristicProfile.CREATOR.createFromParcel(parcel) : null, parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                reply.writeInt(putServiceCharacteristicProfileWithExtraResult ? 1 : 0);
                return true;
            // This code is answered without enforceInterface and without a no-exception header:
            // the reply holds only the descriptor string, so a caller can learn which interface
            // this binder serves.
            case 1598968902:
                reply.writeString("com.huawei.profile.service.IProfileServiceCall");
                return true;
            default:
                // Codes not handled here are passed to Binder.onTransact.
                return super.onTransact(code, parcel, reply, flags);
        }
    }

    /**
     * Returns null; this class supplies no default implementation.
     */
    public static IProfileServiceCall getDefaultImpl() {
        return null;
    }
}
