package com.huawei.android.airsharing.player;

/**
 * The player state holder that PlayerSourceManager keeps a reference to; it holds no state of its
 * own.
 */
final class PlayerStateManager {
    private static final PlayerStateManager INSTANCE = new PlayerStateManager();

    private PlayerStateManager() {
    }

    static PlayerStateManager getInstance() {
        return INSTANCE;
    }
}
