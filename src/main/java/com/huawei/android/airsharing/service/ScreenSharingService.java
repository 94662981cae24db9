/*
 * Exposes screen-sharing control to bound clients through an AIDL binder that forwards each call
 * to two helpers. A screen-sharing manager handles servers, connections and subscriptions, and a
 * UIBC manager handles source and sink control. Events from the screen-sharing manager come back
 * through one listener, which either starts the player through its callback or rebroadcasts the
 * event as an intent. onBind builds a fresh binder and runs init on both helpers, returning no
 * binder if that fails. onUnbind detaches the listener, then unsubscribes, stops the server, stops
 * UIBC and deinitializes, in that order. The player callback arrives later through
 * setPlayerCallback, so player-bound events and orientation updates are dropped until then.
 */
package com.huawei.android.airsharing.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;

import com.huawei.android.airsharing.api.HwServer;
import com.huawei.android.airsharing.api.IEventListener;
import com.huawei.android.airsharing.client.IAidlHwScreenSharingManager;
import com.huawei.android.airsharing.uibc.UIBCSharingManager;
import com.huawei.android.airsharing.util.IICLOG;

import java.util.List;

public class ScreenSharingService extends Service {
    private static final IICLOG mLog = IICLOG.getInstance();
    private static final String TAG = ScreenSharingService.class.getSimpleName();

    /**
     * Binder handed to clients; it also implements the player handler interface so it can be given
     * a player callback. Each method null-checks its helper and falls back to a fixed default
     * result instead of throwing.
     */
    public class AidlHwScreenSharingManager extends IAidlHwScreenSharingManager.Stub
            implements ScreenPlayerActivity.IPlayerHandler {
        /**
         * Null until setPlayerCallback runs; every use is null-checked, so events 310 and 312 are
         * silently dropped, not broadcast, while it is unset.
         */
        private ScreenPlayerActivity.IPlayerEventCallback mIPlayerEventCallback;
        private UIBCSharingManager mUIBCSharingManager;
        private ScreenSharingManager mScreenSharingManager;

        /**
         * Kept so clearListener can pass the same instance back to the screen-sharing manager for
         * removal.
         */
        private IEventListener mIHwListener;

        public AidlHwScreenSharingManager(Context ctx) {
            mIHwListener = new IEventListener() {
                @Override
                public boolean onEvent(int eventId, String type) {
                    mLog.d(TAG, "HwScreenSharingService onEvent eventId = " + eventId + ",type = " + type);
                    // Events 310 and 312 start the local player; everything else is broadcast.
                    if (eventId == 310) {
                        if (mIPlayerEventCallback != null) {
                            mIPlayerEventCallback.startPlayer(310);
                        }
                    } else if (eventId == 312) {
                        if (mIPlayerEventCallback != null) {
                            mIPlayerEventCallback.startPlayer(312);
                        }
                    } else {
                        // Every other id goes out as an ACTION_TYPE_SCREEN broadcast carrying both
                        // the id and the type string.
                        sendBroadCast2Manager(eventId, type);
                    }
                    // Always reports the event as handled, whichever branch ran.
                    return true;
                }
            };

            mLog.d(TAG, "HwScreenSharingService AidlHwScreenSharingManager gouzao");
            mUIBCSharingManager = new UIBCSharingManager(ctx);

            // Obtained through getInstance, unlike the UIBC manager, which is built new for each
            // binder.
            mScreenSharingManager = ScreenSharingManager.getInstance(ctx);
            mScreenSharingManager.setHwSharingListener(mIHwListener);
        }

        @Override
        public boolean init()
                throws RemoteException {
            mLog.d(TAG, "HwScreenSharingService init sync");
            // Both helpers are initialized even if the first fails, and then both results must be
            // true; for example UIBC true and screen sharing false gives false, which makes onBind
            // discard this binder.
            boolean ret1 = false;
            boolean ret = false;
            if (mUIBCSharingManager != null) {
                ret1 = mUIBCSharingManager.init();
            }
            if (mScreenSharingManager != null) {
                ret = mScreenSharingManager.init();
            }

            return ret && ret1;
        }

        @Override
        public boolean startServer(String strFriendName,
                                   String strKey) throws RemoteException {
            mLog.d(TAG, "HwScreenSharingService startServer sync");
            boolean ret = false;
            if (mScreenSharingManager != null) {
                ret = mScreenSharingManager.startServer(strFriendName, strKey);
            }

            return ret;
        }

        @Override
        public boolean stopServer() throws RemoteException {
            mLog.d(TAG, "HwScreenSharingService stopServer sync");
            boolean ret = false;
            if (mScreenSharingManager != null) {
                ret = mScreenSharingManager.stopServer();
            }
            return ret;
        }

        @Override
        public void disconnect() throws RemoteException {
            mLog.d(TAG, "HwScreenSharingService disconnect sync");
            if (mScreenSharingManager != null) {
                mScreenSharingManager.disconnect();
            }
        }

        @Override
        public List<HwServer> getServerList()
                throws RemoteException {
            mLog.d(TAG, "HwScreenSharingService getServerList sync");
            // Stays null when the screen-sharing manager is absent, so callers must accept a null
            // list.
            List<HwServer> list = null;
            if (mScreenSharingManager != null) {
                list = mScreenSharingManager.getServerList();
            }
            return list;
        }

        @Override
        public int getClientCount(int nType) throws RemoteException {
            mLog.d(TAG, "HwScreenSharingService getClientCount sync");
            // Reported as 0 clients when there is no screen-sharing manager.
            int count = 0;
            if (mScreenSharingManager != null) {
                count = mScreenSharingManager.getClientCount(nType);
            }

            return count;
        }

        @Override
        public int startUIBC() throws RemoteException {
            mLog.d(TAG, "HwScreenSharingService startUIBC sync");
            if (mUIBCSharingManager != null) {
                mUIBCSharingManager.startSourceUtil();
            }

            // Always 0; the helper's own outcome is not reported.
            return 0;
        }

        @Override
        public int stopUIBC() throws RemoteException {
            mLog.d(TAG, "HwScreenSharingService stopUIBC sync");
            if (mUIBCSharingManager != null) {
                mUIBCSharingManager.stopSourceUtil();
            }

            return 0;
        }

        @Override
        public int resume() throws RemoteException {
            mLog.d(TAG, "HwScreenSharingService resume sync");
            // UIBC resumes before screen sharing; pause below uses the same order.
            if (mUIBCSharingManager != null) {
                mUIBCSharingManager.resume();
            }

            if (mScreenSharingManager != null) {
                mScreenSharingManager.resume();
            }

            return 0;
        }

        @Override
        public int pause() throws RemoteException {
            mLog.d(TAG, "HwScreenSharingService pause sync");
            if (mUIBCSharingManager != null) {
                mUIBCSharingManager.pause();
            }

            if (mScreenSharingManager != null) {
                mScreenSharingManager.pause();
            }

            return 0;
        }

        @Override
        public void deInit() throws RemoteException {
            mLog.d(TAG, "HwScreenSharingService deInit sync");
            // Tears down UIBC first, then screen sharing; onUnbind calls this last, after stopping
            // the server and UIBC.
            if (mUIBCSharingManager != null) {
                mUIBCSharingManager.deInit();
            }

            if (mScreenSharingManager != null) {
                mScreenSharingManager.deInit();
            }
        }

        @Override
        public int connectToServer(HwServer server) throws RemoteException {
            mLog.d(TAG, "HwScreenSharingService connectToServer sync");
            // -1 is returned unchanged when there is no screen-sharing manager; otherwise the
            // manager's code is passed through.
            int ret = -1;
            if (mScreenSharingManager != null) {
                ret = mScreenSharingManager.connectToServer(server);

                if (mIPlayerEventCallback != null) {
                    // Only a result of 0 selects orientation 0, and any other code, such as -1,
                    // selects 1; the whole step is skipped if no player callback is set.
                    if (ret == 0) {
                        mIPlayerEventCallback.setOrientation(0);
                    } else {
                        mIPlayerEventCallback.setOrientation(1);
                    }
                }

            } else {
                mLog.e(TAG, "RemoteException");
            }
            return ret;
        }

        @Override
        public void setView(View view) {
            mLog.d(TAG, "HwScreenSharingService clsHwSharingListener sync");
            if (mUIBCSharingManager != null) {
                mUIBCSharingManager.setView(view);
            }
        }

        @Override
        public void subscribServers(String packageName) throws RemoteException {
            mLog.d(TAG, "HwScreenSharingService subscribServers sync");
            // Does not subscribe by itself: it launches the player activity and passes the package
            // name as EXTRA_STR_SERVER_TYPE.
            Intent startIntent = new Intent();
            startIntent.setClass(ScreenSharingService.this, ScreenPlayerActivity.class);
            startIntent.putExtra("EXTRA_STR_SERVER_TYPE", packageName);
            // A Service context has no task of its own, so Android requires FLAG_ACTIVITY_NEW_TASK
            // to start an activity from it.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startIntent);
        }

        @Override
        public void unsubscribServers() throws RemoteException {
            mLog.d(TAG, "HwScreenSharingService unsubscribServers sync");
            // Undoes a subscription in three steps: screen-sharing unsubscribe, UIBC sink stop,
            // then player stop; the player step runs only if a callback was registered.
            if (mScreenSharingManager != null) {
                mLog.d(TAG, "HwScreenSharingService unsubscribServers sync");
                mScreenSharingManager.unsubscribServers();
            }
            if (mUIBCSharingManager != null) {
                mUIBCSharingManager.stopSinkUtil();
            }

            if (mIPlayerEventCallback != null) {
                mIPlayerEventCallback.stopPlayer();
            }
        }

        /**
         * Unregisters the event listener from the screen-sharing manager and drops the reference;
         * onBind and onUnbind call it before discarding this binder.
         */
        public void clearListener() {
            mScreenSharingManager.clsHwSharingListener(mIHwListener);
            mIHwListener = null;
        }

        @Override
        public void setPlayerCallback(ScreenPlayerActivity.IPlayerEventCallback playerCallback) {
            mLog.d(TAG, "HwScreenSharingService setPlayerCallback sync");
            mIPlayerEventCallback = playerCallback;
        }

        @Override
        public void subscrible(String packageName) {
            mLog.d(TAG, "HwScreenSharingService subscrible sync" + " packageName = " + packageName);
            if (mScreenSharingManager != null) {
                mScreenSharingManager.subscribServers(packageName);
            }

            if (mUIBCSharingManager != null) {
                mUIBCSharingManager.startSinkUtil();
            }
        }

        @Override
        public void exitApp() {
            mLog.d(TAG, "HwScreenSharingService exitApp ");
            // Reported to receivers through the same broadcast path as forwarded events, with id
            // 80.
            sendBroadCast2Manager(80, "NOTIFY_CLIENT_ACTIVITY_FINISHED");
        }

        @Override
        public void setNumLimited(int num) throws RemoteException {
            mLog.d(TAG, "HwScreenSharingService setNumLimited num = " + num);
            if (mScreenSharingManager != null) {
                mScreenSharingManager.setNumLimited(num);
            }
        }

        @Override
        public void configWebShare(String filePath) throws RemoteException {
            mLog.d(TAG, "HwScreenSharingService startCopy apkName = " + filePath);
            if (mScreenSharingManager != null) {
                mScreenSharingManager.configWebShare(filePath);
            }
        }

        @Override
        public void updateVersion(String url) throws RemoteException {
            mLog.d(TAG, "HwScreenSharingService updateVersion url = " + url);
            if (mScreenSharingManager != null) {
                mScreenSharingManager.updateVersion(url);
            }
        }
    }

    /**
     * Replaced on every onBind, and set to null in onUnbind or when init fails.
     */
    private AidlHwScreenSharingManager mAidlHwScreenSharingManager;

    public IBinder onBind(Intent intent) {
        AidlHwScreenSharingManager ret = null;
        mLog.d(TAG, "---> onBind");
        // Each bind builds a new binder, and with it a new UIBC manager, while the screen-sharing
        // manager comes from getInstance.
        mAidlHwScreenSharingManager = new AidlHwScreenSharingManager(ScreenSharingService.this);
        try {
            boolean bRet = mAidlHwScreenSharingManager.init();
            // On init failure the listener is detached and the field is cleared, so null is
            // returned as the binder.
            if (!bRet) {
                mAidlHwScreenSharingManager.clearListener();
                mAidlHwScreenSharingManager = null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            // ret is still null here, so a RemoteException from init also yields no binder.
            return ret;
        }
        ret = mAidlHwScreenSharingManager;
        return ret;
    }

    @Override
    public void onRebind(Intent intent) {
        mLog.d(TAG, "HwScreenSharingService onBind onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Nothing to tear down if init failed or no bind happened.
        if (mAidlHwScreenSharingManager == null) {
            return super.onUnbind(intent);
        }
        // The listener is detached first, ahead of all the teardown calls below.
        mAidlHwScreenSharingManager.clearListener();
        // A RemoteException skips the remaining teardown steps; the binder field is still cleared
        // afterwards.
        try {
            mAidlHwScreenSharingManager.unsubscribServers();
            mAidlHwScreenSharingManager.stopServer();
            mAidlHwScreenSharingManager.stopUIBC();
            mAidlHwScreenSharingManager.deInit();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        mAidlHwScreenSharingManager = null;
        return super.onUnbind(intent);
    }

    /**
     * Sends the event as an ACTION_TYPE_SCREEN intent with EXTRA_EVENT_TYPE and EXTRA_EVENT_ID;
     * only receivers holding the WAKE_LOCK permission get it.
     */
    private void sendBroadCast2Manager(int eventId, String type) {
        Intent intent = new Intent();
        intent.setAction("ACTION_TYPE_SCREEN");
        intent.putExtra("EXTRA_EVENT_TYPE", type);
        intent.putExtra("EXTRA_EVENT_ID", eventId);
        sendBroadcast(intent, "android.permission.WAKE_LOCK");
    }
}
