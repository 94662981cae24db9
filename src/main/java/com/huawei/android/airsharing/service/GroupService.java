/*
 * Android bound service that exposes an IGroupManager to clients over AIDL and rebroadcasts its
 * events as Intents. On each bind, a new HwGroupManagerBinder builds its own group manager from
 * AirSharingFactory, registers a GroupServiceListener, and calls init. onUnbind reverses this with
 * deinit and listener removal. Scan and connect requests run on new threads so the AIDL call
 * returns at once, and their outcomes reach clients later as broadcasts. Each event is sent as
 * action ACTION_TYPE_NETWORK with id and type extras, and only receivers holding the WAKE_LOCK
 * permission get it.
 */
package com.huawei.android.airsharing.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.android.airsharing.api.AirSharingFactory;
import com.huawei.android.airsharing.api.HwGroup;
import com.huawei.android.airsharing.api.IEventListener;
import com.huawei.android.airsharing.api.IGroupManager;
import com.huawei.android.airsharing.client.IAidlHwGroupManager;
import com.huawei.android.airsharing.util.IICLOG;

import java.util.List;

public class GroupService extends Service {
    private static final String TAG = GroupService.class.getSimpleName();

    private static final IICLOG mLog = IICLOG.getInstance();

    /**
     * Replaced on every onBind and set to null when init fails or on unbind.
     */
    private HwGroupManagerBinder mIHwGroupManagerBinder;

    @Override
    public IBinder onBind(Intent intent) {
        mLog.d(TAG, "---> onBind");
        mIHwGroupManagerBinder = new HwGroupManagerBinder(this);
        try {
            // If init returns false, the service returns a null binder, so the client receives no
            // interface.
            boolean ret = mIHwGroupManagerBinder.init();
            if (!ret) {
                mIHwGroupManagerBinder = null;
                return null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
        return mIHwGroupManagerBinder;
    }

    @Override
    public void onCreate() {
        mLog.d(TAG, "---> onCreate");
        super.onCreate();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mLog.d(TAG, "---> onUnbind mIHwGroupManagerBinder = " + mIHwGroupManagerBinder);
        // Null when the bind's init failed, so there is nothing to release.
        if (mIHwGroupManagerBinder == null) {
            return super.onUnbind(intent);
        }
        try {
            // deinit is attempted first. Even if it throws, the listener is still removed and the
            // binder reference dropped.
            mIHwGroupManagerBinder.deinit();
        } catch (RemoteException e) {
            mLog.e(TAG, "  onUnbind failed");
            e.printStackTrace();
        }
        mIHwGroupManagerBinder.clearListener();
        mIHwGroupManagerBinder = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        mLog.d(TAG, "---> onDestroy");
        super.onDestroy();
    }

    private class HwGroupManagerBinder extends IAidlHwGroupManager.Stub {
        private IGroupManager mGroupManager;

        private GroupServiceListener listener;

        public HwGroupManagerBinder(Context context) {
            mLog.d(TAG, "---------> HwGroupManagerBinder()");
            // Each binder owns a separate manager from the factory. The listener is attached
            // before init is called.
            mGroupManager = new AirSharingFactory(context).buildHwGroupManager();
            listener = new GroupServiceListener();
            mGroupManager.setHwSharingListener(listener);
        }

        @Override
        public boolean init() throws RemoteException {
            mLog.d(TAG, "---------> init()");
            return mGroupManager.init();
        }

        @Override
        public void deinit() throws RemoteException {
            mLog.d(TAG, "--------->  deinit() ");
            mGroupManager.deinit();
        }

        @Override
        public void inviteInstaller(String apkPath) throws RemoteException {
            mLog.d(TAG, "--------->  inviteInstaller (" + apkPath + ")");
            mGroupManager.inviteInstaller(apkPath);
        }

        @Override
        public boolean buildGroup(String grouptype, String pwd) throws RemoteException {
            mLog.d(TAG, "--------->  buildGroup (" + grouptype + ")");
            return mGroupManager.buildGroup(grouptype, pwd);
        }

        @Override
        public boolean closeGroup(boolean needRecover) throws RemoteException {
            mLog.d(TAG, "--------->  closeGroup");
            return mGroupManager.closeGroup(needRecover);
        }

        @Override
        public List<HwGroup> getGroupList() throws RemoteException {
            mLog.d(TAG, "--------->  getGroupList");
            return mGroupManager.getGroupList();
        }

        @Override
        public void scanGroups(final String grouptype) throws RemoteException {
            mLog.d(TAG, "--------->  scanGroups(" + grouptype + ")");
            // Each request starts a new thread and returns before scanning finishes. Any failure
            // inside the thread never reaches the caller.
            new Thread() {
                @Override
                public void run() {
                    mGroupManager.scanGroups(grouptype);
                }
            }.start();
            mLog.d(TAG, "--------->  scanGroups out");
        }

        @Override
        public void connectToGroup(final HwGroup group, final String pwd)
                throws RemoteException {
            mLog.d(TAG, "--------->  connectToGroup (" + group + ")");
            // Runs on its own thread, as scanGroups does. The final parameters make group and pwd
            // visible to it.
            new Thread() {
                @Override
                public void run() {
                    mLog.i(TAG, "run  connectToGroup ");
                    mGroupManager.connectToGroup(group, pwd);
                }
            }.start();
            mLog.d(TAG, "--------->  connectToGroup out");
        }

        @Override
        public void cancelConnect() throws RemoteException {
            mLog.d(TAG, "--------->  cancelConnect");
            mGroupManager.cancelConnect();
        }

        @Override
        public void disconnect() throws RemoteException {
            mLog.d(TAG, "--------->  disconnect");
            mGroupManager.disconnect();
        }

        @Override
        public String getNetworkName() throws RemoteException {
            // The value logged and the value returned come from two separate calls.
            mLog.d(TAG, "--------->  getNetworkName = " + mGroupManager.getNetworkName());
            return mGroupManager.getNetworkName();
        }

        @Override
        public void forgetNetwork(String ssid) throws RemoteException {
            mGroupManager.forgetNetwork(ssid);
        }

        /**
         * Detaches the event listener from the manager, so events stop being broadcast for this
         * binder.
         */
        public void clearListener() {
            mGroupManager.clsHwSharingListener(listener);
            listener = null;
        }

    }// end class

    /**
     * Turns each manager event into a permission-restricted broadcast.
     */
    class GroupServiceListener implements IEventListener {
        public GroupServiceListener() {
        }

        @Override
        public boolean onEvent(int eventId, String type) {
            mLog.e(TAG, "---> eventId = " + eventId + " , type = " + type);
            Intent intent = new Intent();
            intent.setAction("ACTION_TYPE_NETWORK");
            intent.putExtra("EXTRA_EVENT_ID", eventId);
            intent.putExtra("EXTRA_EVENT_TYPE", type);
            // The broadcast needs receivers to hold WAKE_LOCK. The method always reports false,
            // and GroupManager ignores that result.
            sendBroadcast(intent, "android.permission.WAKE_LOCK");
            return false;
        }
    }

}
