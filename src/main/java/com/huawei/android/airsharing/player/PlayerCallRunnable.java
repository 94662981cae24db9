/*
 * Carries a code, level and message and, when run, passes them to notifyEvent on ManagerHandler's
 * manager, on whichever thread runs the Runnable.
 */
package com.huawei.android.airsharing.player;

final class PlayerCallRunnable
implements Runnable {
    private final ManagerHandler host;
    private final int level;
    private final String message;
    private final int code;

    @Override
    public final void run() {
        this.host.manager.notifyEvent(this.code, this.level, this.message);
    }

    PlayerCallRunnable(ManagerHandler host, int code, int level, String message) {
        this.host = host;
        this.code = code;
        this.level = level;
        this.message = message;
    }
}
