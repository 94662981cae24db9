/*
 * Bound service that gives each client a binder wrapping a new SensorManager, with open and close
 * passed straight through. Every event from that manager is rebroadcast as an ACTION_TYPE_SENSOR
 * intent that carries only the event id and reaches only receivers holding WAKE_LOCK. On unbind
 * the listener is detached first, then the manager is closed and the binder discarded.
 */
package com.huawei.android.airsharing.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.android.airsharing.api.IEventListener;
import com.huawei.android.airsharing.client.IAidlHwSenserManager;
import com.huawei.android.airsharing.util.IICLOG;

public class SensorService extends Service {
    private static final IICLOG mLog = IICLOG.getInstance();
    private static final String TAG = SensorService.class.getSimpleName();

    public class HwSenserManager extends IAidlHwSenserManager.Stub {
        private SensorManager mSensorManager;

        private IEventListener mIHwListener = new IEventListener() {
            @Override
            public boolean onEvent(int eventId, String type) {
                mLog.d(TAG, "HwSenserService onEvent eventId = " + eventId + ",type = " + type);
                // The type string is not forwarded; receivers only see EXTRA_EVENT_ID.
                Intent intent = new Intent();
                intent.setAction("ACTION_TYPE_SENSOR");
                intent.putExtra("EXTRA_EVENT_ID", eventId);
                sendBroadcast(intent, "android.permission.WAKE_LOCK");
                return true;
            }
        };

        public HwSenserManager(Context context) {
            mSensorManager = new SensorManager(context);
            mSensorManager.setHwSharingListener(mIHwListener);
        }

        @Override
        public boolean close() throws RemoteException {
            mLog.d(TAG, "HwSenserService close sync");
            // Returns false if the manager is absent; otherwise it returns the result of
            // SensorManager.close, which is always true.
            if (mSensorManager != null) {
                return mSensorManager.close();
            } else {
                return false;
            }
        }

        @Override
        public boolean open(int flag) throws RemoteException {
            mLog.d(TAG, "HwSenserService open sync");
            if (mSensorManager != null) {
                return mSensorManager.open(flag);
            } else {
                return false;
            }
        }

        public void clearListener() {
            mSensorManager.clsHwSharingListener(mIHwListener);
            mIHwListener = null;
        }
    }

    private HwSenserManager mHwSenserManager;

    public IBinder onBind(Intent intent) {
        // Each bind creates a fresh binder and SensorManager, replacing the previous one.
        mHwSenserManager = new HwSenserManager(SensorService.this);
        return mHwSenserManager;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mHwSenserManager.clearListener();
        try {
            // Closing releases the sensor and phone utilities and resets the pause state.
            mHwSenserManager.close();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        mHwSenserManager = null;
        return super.onUnbind(intent);
    }
}
