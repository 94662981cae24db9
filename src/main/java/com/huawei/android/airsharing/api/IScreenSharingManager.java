package com.huawei.android.airsharing.api;

/**
 * Screen sharing over the HMP engines: a source serves its screen, a sink connects to a server.
 */
public interface IScreenSharingManager extends IServerManager {
    boolean init();

    void deInit();

    int pause();

    int resume();

    int getClientCount(int type);

    int connectToServer(HwServer server);

    void disconnect();

    int startUIBC();

    int stopUIBC();

    void setNumLimited(int limit);

    void configWebShare(String apkName);

    void updateVersion(String url);
}
