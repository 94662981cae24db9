package com.huawei.systemserver.networkengine;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the phone vendor's multipath engine binder stub (system server). Only an engine in
 * this process can be used; its remote protocol is not known here, so a remote or missing binder
 * gives null (no engine).
 */
public final class MultipathEngineStub {
    static final String DESCRIPTOR = "com.huawei.systemserver.networkengine.IHiMPEngineManager";

    private MultipathEngineStub() {
    }

    public static IMultipathEngine asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        return (local instanceof IMultipathEngine) ? (IMultipathEngine) local : null;
    }
}
