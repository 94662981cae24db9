/*
 * Collects the network levels, Wi-Fi or Wi-Fi P2P, that a caller adds one at a time, keeping
 * insertion order and duplicates.
 */
package com.huawei.android.airsharing.netwrokmgr;

import java.util.ArrayList;
import java.util.List;

public final class NetworkMgrConfig {
    public static enum NetworkMgrNetLevel {
        NETWORKMGR_NET_LEVEL_WIFI,                //WIFI网络
        NETWORKMGR_NET_LEVEL_WIFIP2P
    };

    private List netLevels = null;

    /**
     * Returns null until a non-null level has been added.
     */
    public final List getNetLevels() {
        return netLevels;
    }

    public final void addNetLevel(NetworkMgrNetLevel level) {
        if (null != level) {
            if (null == netLevels) {
                netLevels = new ArrayList(5);
            }
            netLevels.add(level);
        }
    }
}
