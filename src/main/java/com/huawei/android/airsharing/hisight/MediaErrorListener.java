/*
 * Forwards player-control error events from the player to the session's manager as error events
 * for the calling process.
 */
package com.huawei.android.airsharing.hisight;

import com.huawei.android.airsharing.hisight.playercontrol.PlayerControlListener;

final class MediaErrorListener implements PlayerControlListener {
    private HiSightSession session;

    private MediaErrorListener(HiSightSession session) {
        this.session = session;
    }

    /**
     * The byte argument is not used; this constructor only delegates to the private one.
     */
    MediaErrorListener(HiSightSession session, byte marker) {
        this(session);
    }

    @Override
    public final void onEvent(int callingPid, int errorCode, String errorDescription) {
        HiSightSession.sLog.i("HiSight-HiSightSession", "onError in, callingPid" +
                callingPid + ", errorCode: 101, errorDescription" + errorDescription);
        // Code 101 is passed whatever errorCode was received, matching the value written to the
        // log.
        session.mHiSightManager.notifyErrorEvent(callingPid, 101, errorDescription);
    }
}
