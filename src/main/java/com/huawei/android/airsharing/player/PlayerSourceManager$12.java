package com.huawei.android.airsharing.player;

import com.huawei.android.airsharing.connection.ConnectionState;
import com.huawei.android.airsharing.miracast.P2pEventListener;

final class PlayerSourceManager$12 implements P2pEventListener {
    private PlayerSourceManager owner;

    PlayerSourceManager$12(PlayerSourceManager manager) {
        super();
        this.owner = manager;
    }

    /**
     * Every state change is forwarded, unfiltered, to the protocol store.
     */
    @Override
    public final void onConnectionStateChanged(ConnectionState state) {
        this.owner.protocolStore.updateConnectionState(state);
    }
}
