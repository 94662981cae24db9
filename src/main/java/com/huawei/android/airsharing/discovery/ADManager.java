package com.huawei.android.airsharing.discovery;

import com.huawei.android.airsharing.util.UtilMethod;

/**
 * airsharing new descover method class.
 */
public final class ADManager {
    static {
        // Runs once, when the class is first initialized, so every native method below is bound to
        // this library before any caller can reach it. The class holds only static entry points.
        UtilMethod.loadLibrary("discover_kernel_sdk");
    }

    /**
     * Instantiates a new aD manager.
     */
    private ADManager() {
    }

    /**
     * Native register server.
     * 
     * @param regServer
     *            the reg server
     * @return the int
     */
    public static native int nativeRegisterServer(RegServer regServer);

    /**
     * Native unregister server.
     * 
     * @param regServer
     *            the reg server
     * @return the int
     */
    public static native int nativeUnRegisterServer(RegServer regServer);

    /**
     * Native register discover.
     * 
     * @param discListener
     *            the disc listener
     * @return the int
     */
    public static native int nativeRegisterDiscover(IDiscoveryListener discListener);

    /**
     * Native unregister discover.
     * 
     * @param discListener
     *            the disc listener
     * @return the int
     */
    public static native int nativeUnRegisterDiscover(IDiscoveryListener discListener);

    /**
     * Native get discover servers.
     * 
     * @return the disc server[]
     */
    public static native DiscServer[] nativeGetDiscoverServers();

    /**
     * Native start.
     * 
     * @return the int
     */
    public static native int nativeStart();

    /**
     * Native stop.
     */
    public static native void nativeStop();

}
