/*
 * Handles messages for the player service on a given looper, holding the service only through a
 * WeakReference so pending messages do not keep it alive. Message 0 stops the service once; any
 * other code is logged.
 */
package com.huawei.android.airsharing.kitadapter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

final class ServiceMessageHandler extends Handler {
    private WeakReference serviceRef;

    ServiceMessageHandler(WeakReference weakReference, Looper looper) {
        super(looper);
        this.serviceRef = weakReference;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                if (this.serviceRef.get() != null) {
                    KitPlayerService service = (KitPlayerService) this.serviceRef.get();
                    // The referent can be collected between the two get calls, so the second
                    // result is checked again.
                    if (service == null) {
                        Log.e("KitPlayerService", "get KitPlayerService is null from WeakReference");
                        return;
                    }
                    service.stopSelf();
                    // Clearing the reference turns any later message 0 into a no-op.
                    this.serviceRef.clear();
                    return;
                }
                return;
            default:
                Log.e("KitPlayerService", "handle error message");
                return;
        }
    }
}
