package com.huawei.android.airsharing.player;

/**
 * Captures the source-change arguments so PlayerSourceManager.waitNetworkEnabled runs later, on
 * whichever thread runs this, with the values as they were when it was created.
 */
final class SourceChangeRunnable implements Runnable {
    private final int source;
    private final boolean isWifiP2p;
    private final boolean isCasting;
    private final int scene;
    private final PlayerSourceCallback owner;

    public final void run() {
        PlayerSourceCallback playerSourceCallback = owner;
        boolean wifiP2p = isWifiP2p;
        boolean casting = isCasting;
        int currentScene = scene;
        int currentSource = source;
        playerSourceCallback.owner.waitNetworkEnabled(wifiP2p, casting, currentScene, currentSource);
    }

    SourceChangeRunnable(PlayerSourceCallback owner, boolean isWifiP2p, boolean isCasting, int scene, int source) {
        this.owner = owner;
        this.isWifiP2p = isWifiP2p;
        this.isCasting = isCasting;
        this.scene = scene;
        this.source = source;
    }
}
