/*
 * Wraps a kit-side IAidlHwSharingListener so it can be registered with the Android-side player
 * service. Events, ids and device updates are passed through, and Event and ProjectionDevice
 * objects are converted to kit types by KitConverterFactory.
 */
package com.huawei.android.airsharing.kitadapter;

import android.os.RemoteException;

import com.huawei.airsharing.aidl.IAidlHwSharingListener;
import com.huawei.android.airsharing.aidl.HwSharingListenerStub;
import com.huawei.android.airsharing.api.Event;
import com.huawei.android.airsharing.api.ProjectionDevice;

public final class HwSharingListenerAdapter extends HwSharingListenerStub {
    private IAidlHwSharingListener listener;

    public HwSharingListenerAdapter(IAidlHwSharingListener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean onEvent(int what, String message) throws RemoteException {
        return this.listener.onEvent(what, message);
    }

    @Override
    public final int getId() throws RemoteException {
        // KitAidlPlayerManager builds a new wrapper for both register and unregister, so two
        // wrappers of the same listener share only this forwarded id.
        return this.listener.getId();
    }

    @Override
    public final void onDisplayUpdate(int status, String message, String ip, int port) throws RemoteException {
    }

    @Override
    public final void onMirrorUpdate(int status, String message, String ip, int port, boolean enabled) throws RemoteException {
    }

    @Override
    public final void onProjectionDeviceUpdate(int param, ProjectionDevice device) throws RemoteException {
        this.listener.onProjectionDeviceUpdate(param, KitConverterFactory.toKitProjectionDevice(device));
    }

    @Override
    public final void onEventHandle(Event event) throws RemoteException {
        this.listener.onEventHandle(KitConverterFactory.toKitEvent(event));
    }
}
