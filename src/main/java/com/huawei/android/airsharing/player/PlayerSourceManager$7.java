package com.huawei.android.airsharing.player;

import com.huawei.android.multiscreen.dlna.sdk.dmc.IRemoteDmrDevice;

final class PlayerSourceManager$7 implements Runnable {
    final PlayerSourceManager owner;
    private int pid;
    private IRemoteDmrDevice remoteDevice;

    PlayerSourceManager$7(PlayerSourceManager manager, int processId, IRemoteDmrDevice device) {
        super();
        this.owner = manager;
        this.pid = processId;
        this.remoteDevice = device;
    }

    @Override
    public final void run() {
        long startTime = System.currentTimeMillis();
        // The wait's outcome is ignored, so playAndSync runs even if the device never became
        // ready.
        new PlayerSourceManager$7$1(this).waitUntil(3, 1000);
        DlnaControllerManager.playAndSync(this.pid, this.remoteDevice, this.owner, this.owner);
        // Sync state is cleared only after playAndSync returns; an exception skips this.
        PlayerSourceManager.updateSyncState(this.owner, false);
        long endTime = System.currentTimeMillis();
        long diff = endTime - startTime;
        PlayerSourceManager.sLog.d("PlayerSourceManager", "play and sync duration = " + diff);
    }
}
