package com.huawei.profile.connection;

/**
 * the callback to inform user of profile service connection state 
 */
public interface ProfileCallback {
    /**
     * onConnected and onDisconnect report changes in the profile service connection to the user.
     */
    void onConnected();

    void onDisconnect();
}
