package com.huawei.android.airsharing.looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK versions: the one this service serves, and the one each client process reports through
 * setExtendInfo("SDK_VERSION", ...).
 */
public final class VersionUtil {
    private static final int SERVICE_SDK_VERSION = 1;

    private static final VersionUtil INSTANCE = new VersionUtil();

    private final Map<Integer, Integer> clientVersions = new ConcurrentHashMap<>();

    private VersionUtil() {
    }

    public static VersionUtil getInstance() {
        return INSTANCE;
    }

    public static int getSdkVersion() {
        return SERVICE_SDK_VERSION;
    }

    public void setSdkVersion(int pid, int version) {
        clientVersions.put(pid, version);
    }
}
