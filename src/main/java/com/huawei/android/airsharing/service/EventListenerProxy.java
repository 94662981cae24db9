/*
 * Wraps a ClientCallback and forwards each EventListener callback to it, catching and logging any
 * exception so a failing client does not pass errors back to the caller. Errors are logged only by
 * a coarse exception name. Proxies hash and compare by the wrapped listener's id, so two proxies
 * around callbacks with the same id count as the same listener, for example when stored in a set.
 */
package com.huawei.android.airsharing.service;

import android.os.RemoteException;

import com.huawei.android.airsharing.api.Event;
import com.huawei.android.airsharing.api.EventListener;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.client.ClientCallback;
import com.huawei.android.airsharing.looper.Logger;

/**
 * EventListener Proxy, catches the exceptions thrown by the client listener
 */
public final class EventListenerProxy implements EventListener {

    private static Logger sLog = Logger.getInstance();

    /**
     * May be null. In that case onEvent returns false without calling anything, and the other
     * callbacks fail with a NullPointerException that is caught and logged as UnknownException.
     */
    private ClientCallback listener = null;

    /**
     * This is the constructor of the <code>EventListenerProxy</code> class.
     *
     * @param listener the AIDL listener
     */
    public EventListenerProxy(ClientCallback listener) {
        this.listener = listener;
    }

    @Override
    public boolean onEvent(int event, String reason) {
        // Stays false when there is no listener or when the client call throws.
        boolean ret = false;
        try {
            if (listener != null) {
                ret = listener.onEvent(event, reason);
            }
        } catch (Exception e) {
            sLog.e("EventListenerProxy", "onEvent get a " + exceptionName(e));
        }
        return ret;
    }

    @Override
    public void onProjectionDeviceUpdate(int type, ProjectionDevice device) {
        try {
            // There is no null check here: a null listener makes this call throw, and the catch
            // below logs the error.
            listener.onProjectionDeviceUpdate(type, device);
        } catch (Exception e) {
            sLog.e("EventListenerProxy", "onProjectionDeviceUpdate get a " + exceptionName(e));
        }
    }

    @Override
    public void onEventHandle(Event event) {
        try {
            listener.onEventHandle(event);
        } catch (Exception e) {
            sLog.e("EventListenerProxy", "onEventHandle error " + exceptionName(e));
        }
    }

    @Override
    public void onDisplayUpdate(int resultCode, String devId, String cmd, int displayId) {
        try {
            listener.onDisplayUpdate(resultCode, devId, cmd, displayId);
        } catch (Exception e) {
            sLog.e("EventListenerProxy", "onDisplayUpdate get a " + exceptionName(e));
        }
    }

    @Override
    public void onMirrorUpdate(int result, String devId, String cmd, int display, boolean needAudio) {
        try {
            listener.onMirrorUpdate(result, devId, cmd, display, needAudio);
        } catch (Exception e) {
            sLog.e("EventListenerProxy", "onMirrorUpdate get a " + exceptionName(e));
        }
    }

    /**
     * overwrite this method, cause equal method was overwrited
     */
    @Override
    public int hashCode() {
        // The value returned is 31 plus the listener id, because the result of hashCode is
        // replaced by getId. For example, id 5 gives 36, and a null listener gives 31.
        final int prime = 31;
        int result = 0;
        try {
            if (listener != null) {
                result = listener.hashCode();
                result = listener.getId();
            }
            result = prime + result;
        } catch (Exception e) {
            result = prime + result;
            sLog.e("EventListenerProxy", "hashCode get a " + exceptionName(e));
        }
        return result;
    }

    /**
     * overwrite equal method, for the listener
     */
    @Override
    public boolean equals(Object listener) {
        if (this == listener) {
            return true;
        }
        if (listener == null) {
            return false;
        }
        if (this.getClass() != listener.getClass()) {
            return false;
        }
        EventListenerProxy proxy = (EventListenerProxy) listener;
        // Two proxies whose listeners are both null are equal, which matches hashCode returning 31
        // for both.
        if (this.listener == null) {
            if (proxy.listener != null) {
                return false;
            }
        } else {
            try {
                // Equality is by listener id. If getId throws, or the other proxy's listener is
                // null, the error is logged and the proxies count as unequal.
                if (this.listener.getId() != proxy.listener.getId()) {
                    return false;
                }
            } catch (Exception e) {
                sLog.e("EventListenerProxy", "equal get a " + exceptionName(e));
                return false;
            }
        }

        return true;
    }

    /**
     * Any exception other than the two named types is reported as UnknownException.
     */
    private static String exceptionName(Exception exp) {
        if (exp instanceof RemoteException) {
            return "RemoteException";
        } else if (exp instanceof IllegalStateException) {
            return "IllegalStateException";
        } else {
            return "UnknownException";
        }
    }
}
