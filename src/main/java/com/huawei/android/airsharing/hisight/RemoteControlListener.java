/*
 * Turns remote-control start and stop callbacks into session messages. A start posts a setup
 * success with arg1 1002, and a stop posts a disconnect.
 */
package com.huawei.android.airsharing.hisight;

final class RemoteControlListener implements com.huawei.android.airsharing.hisight.remotecontrol.RemoteControlListener {
    private String moduleName;
    private HiSightSession session;

    private RemoteControlListener(HiSightSession session) {
        this.session = session;
        // Prefix put in front of each log line from this listener.
        this.moduleName = "RemoteControl ";
    }

    RemoteControlListener(HiSightSession session, byte marker) {
        this(session);
    }

    @Override
    public final void onStart() {
        HiSightSession.sLog.d("HiSight-HiSightSession", this.moduleName + "onConnectedSuccess.");
        session.sendMessage(HiSightSession.MSG_SETUP_SUCCESS, 1002);
    }

    @Override
    public final void onStop() {
        HiSightSession.sLog.d("HiSight-HiSightSession", this.moduleName + "onDisconnected.");
        session.sendMessage(HiSightSession.MSG_DISCONNECT);
    }
}
