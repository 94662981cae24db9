/*
 * Logs each profile service connection change and records it in the ProfileState passed to the
 * constructor, setting it true on connect and false on disconnect.
 */
package com.huawei.profile.client;

import android.util.Log;

import com.huawei.profile.connection.ProfileCallback;
import com.huawei.profile.profile.ProfileState;

/**
 * profile connection event listener
 */
final class ProfileConnectionListener implements ProfileCallback {

    private ProfileState connected;

    /**
     * construct profile connection listener
     * @param connected profile connection state
     */
    ProfileConnectionListener(ProfileState connected) {
        this.connected = connected;
    }

    @Override
    public void onConnected() {
        Log.i("ProfileHelper", "profile service is connected");
        connected.set(true);
    }

    @Override
    public void onDisconnect() {
        Log.i("ProfileHelper", "profile service is disconnected");
        // Set to false here; it only becomes true again on the next onConnected call.
        connected.set(false);
    }

}
