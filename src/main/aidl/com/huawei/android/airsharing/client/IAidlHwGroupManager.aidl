package com.huawei.android.airsharing.client;

import com.huawei.android.airsharing.api.HwGroup;

/** Wi-Fi groups (hotspots) of the legacy sharing API. */
interface IAidlHwGroupManager {
    boolean init();
    void deinit();
    void inviteInstaller(String apkPath);
    boolean buildGroup(String groupType, String password);
    boolean closeGroup(boolean needRecover);
    List<HwGroup> getGroupList();
    void scanGroups(String groupType);
    void connectToGroup(in HwGroup group, String password);
    void cancelConnect();
    void disconnect();
    String getNetworkName();
    void forgetNetwork(String ssid);
}
