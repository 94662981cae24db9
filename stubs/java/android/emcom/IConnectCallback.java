package android.emcom;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the phone vendor's device connection-state callback (a framework binder interface)
 * that the onehop service takes with registerDeviceStateManagerCb.
 */
public interface IConnectCallback extends IInterface {
    abstract class Stub extends Binder implements IConnectCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
