package com.huawei.android.pgmng.plug;

import android.content.Context;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the phone vendor's power kit (framework SDK). Here no power manager takes resources
 * away, so the kit only keeps the grants: a resource use is granted until its timeout, and giving
 * it back succeeds when it is held.
 */
public final class PowerKit {
    private static final PowerKit INSTANCE = new PowerKit();

    private final Map<String, Long> grantedUntil = new HashMap<>();

    private PowerKit() {
    }

    public static PowerKit getInstance() {
        return INSTANCE;
    }

    public synchronized boolean applyForResourceUse(Context context, String pkg, int resourceMask,
            long timeoutMs, String reason) throws RemoteException {
        grantedUntil.put(pkg + "/" + resourceMask, SystemClock.elapsedRealtime() + timeoutMs);
        return true;
    }

    public synchronized boolean unapplyForResourceUse(Context context, String pkg, int resourceMask)
            throws RemoteException {
        Long until = grantedUntil.remove(pkg + "/" + resourceMask);
        return until != null && until > SystemClock.elapsedRealtime();
    }
}
