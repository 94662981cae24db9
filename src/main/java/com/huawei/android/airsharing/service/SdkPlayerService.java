/*
 * Client-facing service that returns an SdkAidlHwAuthenManager binder and, when created, binds to
 * PlayerService in the same package. When that connection comes up, the raw binder is handed to
 * the auth manager, threads waiting on its waitLock are woken, and an IAidlHwPlayerManager proxy
 * is stored under bindLock with a death recipient linked to it. When all clients have unbound, it
 * unbinds from PlayerService, unlinks the death recipient and stops itself.
 */
package com.huawei.android.airsharing.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.android.airsharing.authority.AuthorityChecker;
import com.huawei.android.airsharing.client.AidlHwPlayerManagerStub;
import com.huawei.android.airsharing.client.IAidlHwPlayerManager;
import com.huawei.android.airsharing.looper.Logger;

import java.util.NoSuchElementException;

public class SdkPlayerService extends Service {
    static Logger logger = Logger.getInstance();

    /**
     * Guards playerBinder and its death-recipient link across the connection callbacks and unbind.
     */
    final Object bindLock = new Object();

    SdkAidlHwAuthenManager binder = null;

    IAidlHwPlayerManager playerBinder = null;

    IBinder.DeathRecipient deathRecipient = new PlayerServiceDeathRecipient(this, (byte) 0);

    @Override
    public IBinder onBind(Intent intent) {
        logger.d("SdkPlayerService", "on bind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logger.d("SdkPlayerService", "onUnbind");
        // This runs once every client has unbound. The link to PlayerService is released before
        // the service stops itself.
        unbindHwPlayerService();
        stopSelf();
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        logger.d("SdkPlayerService", "onCreate");
        super.onCreate();
        // binder is assigned right after bindService, but onServiceConnected is delivered later on
        // the main thread, so binder is already set when that callback uses it.
        bindHwPlayerService();
        binder = new SdkAidlHwAuthenManager(this);

        // This call is paired with releaseMainClient in onDestroy.
        AuthorityChecker.getInstance(this).acquireMainClient();
    }

    @Override
    public void onDestroy() {
        logger.d("SdkPlayerService", "on Destroy");
        AuthorityChecker.getInstance(this).releaseMainClient();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.d("SdkPlayerService", "onStartCommand in");
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        logger.w("SdkPlayerService", "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        logger.d("SdkPlayerService", "onLowMemory()");
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
        logger.d("SdkPlayerService", "onRebind in");
        super.onRebind(intent);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SdkPlayerService.logger.d("SdkPlayerService", "bind PlayerService onServiceConnected");
            SdkPlayerService.this.binder.setPlayerServiceBinder(service);
            // waitLock is static, so the class reference and the instance reference name the same
            // monitor, which notifyAll requires the thread to hold.
            synchronized (SdkAidlHwAuthenManager.waitLock) {
                SdkPlayerService.this.binder.waitLock.notifyAll();
            }

            synchronized (SdkPlayerService.this.bindLock) {
                SdkPlayerService.this.playerBinder = AidlHwPlayerManagerStub.asInterface(service);
                SdkPlayerService.logger.d("SdkPlayerService", "linkToDeath:service=" + service);
                // A null service skips linking. If linkToDeath throws because the binder is
                // already dead, the failure is only logged and playerBinder stays set.
                if (service != null) {
                    try {
                        service.linkToDeath(SdkPlayerService.this.deathRecipient, 0);
                    }
                    catch (RemoteException e) {
                        SdkPlayerService.logger.e("SdkPlayerService", "linkToDeath service fail.");
                    }
                }

                SdkPlayerService.logger.d("SdkPlayerService",
                        "in onServiceConnected " + String.valueOf(SdkPlayerService.this.playerBinder));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            SdkPlayerService.logger.d("SdkPlayerService", "bind PlayerService onServiceDisconnected");
            SdkPlayerService.this.binder.setPlayerServiceBinder(null);
            synchronized (SdkPlayerService.this.bindLock) {
                SdkPlayerService.this.playerBinder = null;
            }
        }
    };

    /**
     * This method is used to bind the Player Service.
     *
     * @return bindServiceResult
     */
    private boolean bindHwPlayerService() {
        logger.d("SdkPlayerService", "bindHwPlayerService in");

        boolean bindServiceResult = false;
        String packageName = getPackageName();
        try {
            Intent intent = new Intent();
            // The explicit component limits the bind to PlayerService in this package.
            // BIND_AUTO_CREATE creates that service if it is not running.
            intent.setComponent(new ComponentName(packageName, "com.huawei.android.airsharing.service.PlayerService"));
            bindServiceResult = bindService(intent, this.serviceConnection,
                    BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        catch (IllegalArgumentException e) {
            // Bind failures are logged, and the method then returns false.
            logger.w("SdkPlayerService", "bindService throw IllegalArgumentException");
        }
        catch (SecurityException e) {
            logger.w("SdkPlayerService", "bindService throw SecurityException");
        }
        logger.d("SdkPlayerService", "bindHwPlayerService out bindServiceResult = " + bindServiceResult);
        return bindServiceResult;
    }

    private void unbindHwPlayerService() {
        logger.d("SdkPlayerService", "unbindHwPlayerService in");
        try {
            if (this.serviceConnection == null) {
                return;
            }
            // If this service was not bound, unbindService throws IllegalArgumentException, and
            // the unlink and the clearing of playerBinder below are skipped.
            unbindService(this.serviceConnection);
            unlinkDeathRecipient();
            synchronized (this.bindLock) {
                this.playerBinder = null;
            }

        }
        catch (IllegalArgumentException localIllegalArgumentException) {
            logger.w("SdkPlayerService", "unbind throw IllegalArgumentException");
        }
    }

    final void unlinkDeathRecipient() {
        logger.d("SdkPlayerService", "unlinkToDeath");
        synchronized (this.bindLock) {
            try {
                // unlinkToDeath throws NoSuchElementException when the recipient was never linked,
                // for example after a failed linkToDeath. That exception is only logged.
                if ((this.playerBinder != null) && (this.playerBinder.asBinder() != null)) {
                    this.playerBinder.asBinder().unlinkToDeath(this.deathRecipient, 0);
                }
            }
            catch (NoSuchElementException localNoSuchElementException) {
                logger.e("SdkPlayerService", "unlinkToDeath service fail.");
            }
        }
    }
}
