package com.huawei.profile.profile;

/**
 * Whether a profile client is connected to the device-profile service. onConnected runs each time
 * the state turns true.
 */
public final class ProfileState {
    private volatile boolean connected;

    private final Runnable onConnected;

    public ProfileState(Runnable onConnected) {
        this.onConnected = onConnected;
    }

    public boolean get() {
        return connected;
    }

    public void set(boolean connected) {
        this.connected = connected;
        if (connected && onConnected != null) {
            onConnected.run();
        }
    }
}
