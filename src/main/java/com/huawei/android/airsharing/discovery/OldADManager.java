package com.huawei.android.airsharing.discovery;

import com.huawei.android.airsharing.util.UtilMethod;

/**
 * @brief airsharing old descover method class
 */
public final class OldADManager {
    static {
        // Runs once at class initialization, so the native methods below are bound to this library
        // before first use.
        UtilMethod.loadLibrary("adc_old_sdk");
    }

    /**
     * Private, because the class only exposes static native entry points.
     */
    private OldADManager() {
    }

    /**
     * @param serverName
     * @param serverDesp
     * @param serverPort
     * @param timeout
     * @return if success return 0
     * @descp start old old descover server 
     */
    public static native int nativeServerStart(String serverName,  String serverDesp, int serverPort, int timeout);

    /**
     * @descp  old descover server stop
     */
    public static native void nativeServerStop();

    /**
     * @param hostIP
     * @param discListener
     */
    public static native int nativeClientStart(String hostIP, IOldDiscoveryListener discListener);

    /**
     * @descp  old descover client stop
     */
    public static native void nativeClientStop();

    /**
     * @descp  get old descover server list, the format of string value is xml
     */
    public static native String nativeGetServerList();

}
