/*
 * Receives the connect and disconnect callbacks for the player service binding and forwards the
 * remote interface to the owning KitPlayerService, writing its fields under the service's lock.
 */
package com.huawei.android.airsharing.kitadapter;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.android.airsharing.client.AidlHwPlayerManagerStub;

final class PlayerServiceConnection implements ServiceConnection {
    private KitPlayerService service;

    PlayerServiceConnection(KitPlayerService service) {
        this.service = service;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        service.sLog.d("KitPlayerService", "bind PlayerService onServiceConnected");
        synchronized (service.lock) {
            // The death recipient is linked before the manager is given the interface; a failed
            // link is only logged, and the interface is still passed on.
            service.aidlPlayer = AidlHwPlayerManagerStub.asInterface(binder);
            service.sLog.d("KitPlayerService", "linkToDeath:service=" + binder);
            if (binder != null) {
                try {
                    binder.linkToDeath(service.deathRecipient, 0);
                } catch (RemoteException e) {
                    service.sLog.e("KitPlayerService", "linkToDeath service fail.");
                }
			}
            service.sLog.d("KitPlayerService", "in onServiceConnected " + service.aidlPlayer);

            // The manager is only handed a non-null interface; otherwise it is left untouched and
            // the failure is logged.
            if ((service.aidlPlayer != null) && (service.playerManager != null)) {
				service.playerManager.setAidlPlayerManager(service.aidlPlayer);
				service.sLog.d("KitPlayerService", "onServiceConnected mKitAidlPlayerManager set aidlHwPlayerManager");
            } else {
				service.sLog.e("KitPlayerService", "mKitAidlPlayerManager or mAidlHwPlayerManager is null");
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        service.sLog.d("KitPlayerService", "bind PlayerService onServiceDisconnected");
        synchronized (service.lock) {
            // Clearing the service field and the manager's copy under the same lock keeps the two
            // in step with the connection.
            service.aidlPlayer = null;
            if (service.playerManager != null) {
				service.playerManager.clearAidlPlayerManager();
				service.sLog.d("KitPlayerService", "onServiceDisconnected mKitAidlPlayerManager clear aidlHwPlayerManager");
			}
        }
    }
}
