package com.huawei.android.airsharing.api;

import java.util.List;

/**
 * A manager that runs a sharing server and finds the servers of others.
 */
public interface IServerManager {
    void setHwSharingListener(IEventListener listener);

    void clsHwSharingListener(IEventListener listener);

    boolean startServer(String serverName, String serverType);

    boolean stopServer();

    List<HwServer> getServerList();

    void subscribServers(String serverType);

    void unsubscribServers();
}
