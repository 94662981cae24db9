package android.emcom;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for the phone vendor's onehop service callback (a framework binder interface): device
 * lists, received data and connection states of a registered module.
 */
public interface IOnehopCallback extends IInterface {
    void onOnehopDeviceListChanged(List<OnehopDeviceInfo> list) throws RemoteException;

    void onOnehopDataReceived(String deviceId, int deviceType, byte[] data, int length, String extInfo)
            throws RemoteException;

    void onOnehopSendStateUpdated(String state) throws RemoteException;

    void onOnehopDeviceConnectStateChanged(String state) throws RemoteException;

    String onOnehopCommonCallback(String info) throws RemoteException;

    abstract class Stub extends Binder implements IOnehopCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
