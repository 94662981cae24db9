package com.huawei.android.airsharing.client;

import com.huawei.android.airsharing.api.HwServer;

/** Screen sharing over the HMP engines, as source (server) or sink (client). */
interface IAidlHwScreenSharingManager {
    boolean init();
    void deInit();
    boolean startServer(String friendName, String key);
    boolean stopServer();
    void disconnect();
    List<HwServer> getServerList();
    int getClientCount(int type);
    int startUIBC();
    int stopUIBC();
    int resume();
    int pause();
    int connectToServer(in HwServer server);
    void subscribServers(String packageName);
    void unsubscribServers();
    void setNumLimited(int limit);
    void configWebShare(String filePath);
    void updateVersion(String url);
}
