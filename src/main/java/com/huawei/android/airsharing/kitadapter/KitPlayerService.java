/*
 * Hosts the kit-facing player binder and keeps a connection to the in-package player service that
 * backs it. onCreate binds that service, starts a handler thread whose looper drives the
 * KitAidlPlayerManager, and wraps the manager in the binder that onBind returns.
 * PlayerServiceConnection stores the remote interface in aidlPlayer and passes it to the manager,
 * and onUnbind drops the connection. The lock guards aidlPlayer across the connection callbacks,
 * unbinding and death-recipient unlinking.
 */
package com.huawei.android.airsharing.kitadapter;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.HandlerThread;
import android.os.IBinder;

import com.huawei.android.airsharing.authority.AuthorityChecker;
import com.huawei.android.airsharing.client.IAidlHwPlayerManager;
import com.huawei.android.airsharing.looper.Logger;

import java.lang.ref.WeakReference;

public class KitPlayerService extends Service {

    /**
     * Shared with PlayerServiceConnection; every access to aidlPlayer in these classes holds it.
     */
    final Object lock = new Object();

    private ServiceConnection serviceConnection;
    Logger sLog = Logger.getInstance();
    KitAidlPlayerManager playerManager = null;
    private KitPlayerBinder binder = null;
    IAidlHwPlayerManager aidlPlayer = null;
    IBinder.DeathRecipient deathRecipient;
    private HandlerThread handlerThread;

    private static final String TAG = "KitPlayerService";

    public KitPlayerService() {
        this.serviceConnection = new PlayerServiceConnection(this);
        this.deathRecipient = new PlayerServiceDeathRecipient(this, (byte)0);
    }

    @Override
    public void onCreate() {
        sLog.d(TAG, "onCreate");
        super.onCreate();
        // Binding starts before playerManager exists, but the connection callback is delivered on
        // the main thread, which is still inside onCreate, so the manager is set by the time the
        // callback runs.
        bindPlayerService();

        handlerThread = new HandlerThread("KitPlayerService handler");
        handlerThread.start();
        ServiceMessageHandler handler = new ServiceMessageHandler(new WeakReference<>(this), handlerThread.getLooper());
        // The handler holds the service only through a weak reference, so queued messages do not
        // keep a destroyed service reachable.
        playerManager = new KitAidlPlayerManager(handler);

        binder = new KitPlayerBinder(this, playerManager);

        // Paired with releaseAsyncClient in onDestroy; the two calls must stay balanced.
        AuthorityChecker.getInstance(this).acquireAsyncClient();
    }

    @Override
    public IBinder onBind(Intent intent) {
        sLog.d(TAG, "on bind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        sLog.d(TAG, "onUnbind");
        unbindHwPlayerService();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        sLog.d(TAG, "on Destroy");
        // quitSafely lets messages that are already due be handled before the looper stops.
        handlerThread.quitSafely();
        AuthorityChecker.getInstance(this).releaseAsyncClient();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sLog.d(TAG, "onStartCommand in");
        // No restart is requested if the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        sLog.w(TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        sLog.d(TAG, "onLowMemory()");
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
        sLog.d(TAG, "onRebind in");
        super.onRebind(intent);
    }

    private boolean bindPlayerService() {
        sLog.d(TAG, "bindHwPlayerService in");
        boolean bindServiceResult = false;
        final String pkgName = getPackageName();

        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(pkgName,
                "com.huawei.android.airsharing.service.PlayerService"));
            // The result is false when binding is refused or an exception is caught; onCreate
            // ignores it and relies on the connection callback instead.
            bindServiceResult = bindService(intent, serviceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } catch (IllegalArgumentException e) {
            sLog.w(TAG, "bindService throw IllegalArgumentException");
        } catch (SecurityException e2) {
            sLog.w(TAG, "bindService throw SecurityException");
        }

        sLog.d(TAG, "bindHwPlayerService out bindServiceResult = " + bindServiceResult);
        return bindServiceResult;
    }

    private void unbindHwPlayerService() {
        sLog.d(TAG, "unbindHwPlayerService in");

        try {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
                // Unlinking must come before aidlPlayer is cleared, because unlinkDeathRecipient
                // reaches the binder through that field.
                unlinkDeathRecipient();

                synchronized (lock) {
                    aidlPlayer = null;
                }
            }
        } catch (IllegalArgumentException e) {
            sLog.w(TAG, "unbind throw IllegalArgumentException");
        }
    }

    final void unlinkDeathRecipient() {
        sLog.d(TAG, "unlinkToDeath");
        synchronized (lock) {
            if ((aidlPlayer != null) && (aidlPlayer.asBinder() != null)) {
                aidlPlayer.asBinder().unlinkToDeath(deathRecipient, 0);
            }
        }
    }
}
