/*
 * Bound service that hosts the player. onCreate builds a PlayerManager, a PlayerServiceHandler, a
 * worker HandlerThread driving a DiagnosisMessageHandler, and the AidlPlayerManager binder that
 * onBind returns. Shared state is kept in static, package-visible fields, and mServerHandler is
 * accessed under LOCK. Each unbind schedules message 1 (stop) five minutes later, and a later bind
 * cancels messages 1 and 8, so the service stops only after that idle period. onCreate posts
 * message 1 and onDestroy posts message 2 to the diagnosis handler. onDestroy releases the
 * manager, handler and receiver only when shouldStopService returns true.
 */
package com.huawei.android.airsharing.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.huawei.android.airsharing.api.HwServer;
import com.huawei.android.airsharing.authority.AuthorityChecker;
import com.huawei.android.airsharing.looper.Logger;

/**
 * Player Service
 */
public class PlayerService extends Service {
    static Logger sLog = Logger.getInstance();

    static PlayerServiceHandler mServerHandler;

    static PlayerManager mManager;

    /**
     * Start flag
     */
    static boolean mServiceStarted = false;

    /**
     * Changing language flag
     */
    static boolean mLanguageChanging = false;

    /**
     * Held whenever mServerHandler is created, used or cleared, so a bind or unbind cannot act on
     * a handler that onDestroy is nulling.
     */
    static final Object LOCK = new Object();

    /**
     * While this is null, handleLocaleChange ignores locale broadcasts.
     */
    static String mCurrentLocale = null;

    static boolean mIsBound = false;

    static boolean mIsStopping = false;

    private AidlPlayerManager mPlayerManager;

    private LocaleReceiver mLocaleReceiver = null;

    private static HandlerThread mThreadHandler = null;

    private static DiagnosisMessageHandler mEventHandler;

    @Override
    public IBinder onBind(Intent intent) {
        sLog.i("PlayerService", "onBind in");

        synchronized (LOCK) {
            // cancel the pending stop, the service is stopped 5 mins after
            // the last unbind.
            if (mServerHandler != null) {
                mServerHandler.removeMessages(1);

                mServerHandler.removeMessages(8);
            } else {
                sLog.e("PlayerService", "onBind in, but mServerHandler is null, unable to remove Messages");
            }
        }
        return mPlayerManager;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        sLog.i("PlayerService", "onUnbind in");
        synchronized (LOCK) {
            // when the AidlPlayer unbind the service,send message to stop the service.
            if (mServerHandler != null) {
                // 300000 ms is five minutes. Each unbind queues its own delayed message, and the
                // next onBind removes all of them.
                mServerHandler.sendEmptyMessageDelayed(1, 300000L);
            } else {
                sLog.e("PlayerService", "onUnbind in, but mServerHandler is null, unable to send MSG_STOP_SERVICE");
            }
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        sLog.d("PlayerService", "onCreate in");

        synchronized (LOCK) {
            // The order matters. The server handler must exist before setEventHandler and
            // AidlPlayerManager receive it. The thread must be started before getLooper is called,
            // because HandlerThread returns a null looper until it runs.
            mManager = new PlayerManager(getApplicationContext());
            mServerHandler = new PlayerServiceHandler(this);
            mThreadHandler = new HandlerThread("PlayerSerivceThread");
            mThreadHandler.start();
            mEventHandler = new DiagnosisMessageHandler(this, mThreadHandler.getLooper());
            mManager.setEventHandler(mServerHandler);
            mPlayerManager = new AidlPlayerManager(getApplicationContext(), mManager, mServerHandler);
        }

        super.onCreate();

        // The receiver is unregistered in onDestroy only on the shouldStopService path.
        if (null == mLocaleReceiver) {
            mLocaleReceiver = new LocaleReceiver(PlayerService.this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);
            registerReceiver(mLocaleReceiver, filter);
        }

        // This call is paired with releaseBindClient in onDestroy, which runs whether or not
        // resources are released.
        AuthorityChecker.getInstance(this).acquireBindClient();
        sendMessage(1);
    }

    @Override
    public void onDestroy() {
        sLog.i("PlayerService", "onDestroy in");
        // When this returns false, the manager, server handler and locale receiver are kept, and
        // super.onDestroy is not called.
        if (shouldStopService()) {
            sLog.i("PlayerService", "onDestroy in 2");
            mPlayerManager = null;
            mManager.deinit();
            synchronized (LOCK) {
                if (mServerHandler != null) {
                    mServerHandler.removeCallbacksAndMessages(null);
                    mServerHandler = null;
                } else {
                    sLog.e("PlayerService", "onDestroy in, but mServerHandler is null");
                }
            }

            if (mLocaleReceiver != null) {
                unregisterReceiver(mLocaleReceiver);
                mLocaleReceiver = null;
            }

            super.onDestroy();
        }
        // reset the start flag
        mServiceStarted = false;
        AuthorityChecker.getInstance(this).releaseBindClient();

        // quitSafely still delivers messages that are already due, so message 2 is handled before
        // the worker thread ends.
        sendMessage(2);
        mThreadHandler.quitSafely();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sLog.d("PlayerService", "onStartCommand in");

        // when android system is low memory,it will kill the service,but not
        // will re-create the service automatic.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // If getPlayerCore returns null, the service is not stopped here.
        if (mManager.getPlayerCore() != null) {
            // Stop ourselves when nothing is being cast.
            if (!mManager.getPlayerCore().isCasting()) {
                sLog.d("PlayerService", "onTaskRemoved, is not casting,stopself");
                stopSelf();
            }
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        sLog.d("PlayerService", "onLowMemory()");

        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
        sLog.d("PlayerService", "onRebind in");
        super.onRebind(intent);
    }

    /**
     * Whether the service resources should be released on destroy.
     */
    static boolean shouldStopService() {
        // Returns true when there is no rendering server, or when the server's point is 3 and
        // isCastToHwTv is false. Every other case returns false and keeps the resources.
        HwServer server = mManager.getRenderingServer();
        if (server == null) {
            return true;
        }

        if ((server.getPoint() == 3) && (!mManager.isCastToHwTv())) {
            return true;
        }
        return false;
    }

    private static void sendMessage(int msg) {
        // mEventHandler is created only in onCreate, so this method must not be called before
        // onCreate has run.
        Message tmpMsg = mEventHandler.obtainMessage();
        tmpMsg.what = msg;
        mEventHandler.sendMessage(tmpMsg);
    }

    /**
     * Asks the server handler to handle a locale change while the service runs.
     */
    static void handleLocaleChange(PlayerService service) {
        // The locale change is handled only after a locale has been recorded and the service has
        // started. mLanguageChanging is set before message 7 is posted, so the flag is already
        // true when that message is handled.
        if (mCurrentLocale != null && mServiceStarted) {
            synchronized (LOCK) {
                if (mServerHandler != null) {
                    mLanguageChanging = true;
                    Message tmpMsg = mServerHandler.obtainMessage();
                    tmpMsg.what = 7;
                    mServerHandler.sendMessage(tmpMsg);
                } else {
                    sLog.e("PlayerService",
                            "recv LocaleChangeEvent, but mServerHandler is null, unable to send MSG_LANGEUAGE_CHANGE event");
                }
            }
        }
    }
}
