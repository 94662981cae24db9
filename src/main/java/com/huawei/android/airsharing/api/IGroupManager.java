package com.huawei.android.airsharing.api;

import java.util.List;

/**
 * Wi-Fi groups: build or close a hotspot, scan for groups and join one, and invite a device to
 * install the app.
 */
public interface IGroupManager {
    boolean init();

    void deinit();

    void inviteInstaller(String apkPath);

    boolean buildGroup(String groupType, String password);

    boolean closeGroup(boolean needRecover);

    List<HwGroup> getGroupList();

    void scanGroups(String groupType);

    void connectToGroup(HwGroup group, String password);

    void cancelConnect();

    void disconnect();

    String getNetworkName();

    void forgetNetwork(String ssid);

    void setHwSharingListener(IEventListener listener);

    void clsHwSharingListener(IEventListener listener);
}
