/*
 * Handles player-control commands for one HiSightSession while an app stream is being cast.
 * processMessage first passes every message to the session's network reporter. It then maps each
 * cast message to the matching PlayerControlServer call, with arg1 as the first argument and arg2
 * or obj as the command's value, and logs whether the call succeeded. Only a successful play or
 * stop also changes the server's play state, to PLAYING or STOPPED. Known messages return true
 * whatever the server call returned, and unknown ones return false.
 */
package com.huawei.android.airsharing.hisight;

import android.os.Message;

import com.huawei.android.airsharing.api.ERepeatMode;
import com.huawei.android.airsharing.api.PlayInfo;
import com.huawei.android.airsharing.hisight.statemachine.State;
import com.huawei.android.airsharing.hisight.playercontrol.PlayerControlServer;

final class AppStreamState extends State {
    /**
     * Shared session whose logger, network reporter and player control server every branch reaches
     * through.
     */
    private HiSightSession mSession;

    AppStreamState(HiSightSession session) {
        super("HiSight-" + session.mPid, "AppStreamState");
        mSession = session;
    }

    @Override
    public void enter() {
        HiSightSession.sLog.d("HiSight-HiSightSession", "AppStreamState enter.");
    }

    @Override
    public boolean processMessage(Message msg) {
        HiSightSession.sLog.d("HiSight-HiSightSession", " AppStreamState "
            + mSession.getWhatName(msg.what));

        // The report comes before the switch, so the reporter also sees failed commands and
        // messages that end up unhandled.
        mSession.mNetworkReporter.handlePlayerMessage(msg);

        switch (msg.what) {
            case HiSightSession.MSG_CAST_PLAY:
                // A play request whose obj is not a PlayInfo is rejected without calling the
                // server. PLAYING is set only after castPlay returns true, so a failed play leaves
                // the earlier play state in place.
                if (msg.obj instanceof PlayInfo) {
                    if (mSession.mPlayerControlServer.castPlay(msg.arg1, (PlayInfo) msg.obj)) {
                        mSession.mPlayerControlServer.setPlayState(
                            PlayerControlServer.PlayState.PLAYING);
                        HiSightSession.sLog.i("HiSight-HiSightSession",
                            "castPlay success at app stream state.");
                    } else {
                        HiSightSession.sLog.e("HiSight-HiSightSession",
                            "castPlay failed at app stream state.");
                    }
                } else {
                    HiSightSession.sLog.e("HiSight-HiSightSession",
                        "castPlay failed at app stream state.");
                }
                break;
            case HiSightSession.MSG_CAST_STOP:
                // Only a successful stop records STOPPED. Pause, resume, seek and the other
                // commands below never touch the play state.
                if (mSession.mPlayerControlServer.castStop(msg.arg1)) {
                    mSession.mPlayerControlServer.setPlayState(PlayerControlServer.PlayState.STOPPED);
                    HiSightSession.sLog.i("HiSight-HiSightSession",
                        "castStop success at app stream state.");
                } else {
                    HiSightSession.sLog.e("HiSight-HiSightSession",
                        "castStop failed at app stream state.");
                }
                break;
            case HiSightSession.MSG_CAST_PAUSE:
                if (mSession.mPlayerControlServer.castPause(msg.arg1)) {
                    HiSightSession.sLog.i("HiSight-HiSightSession",
                        "castPause success at app stream state.");
                } else {
                    HiSightSession.sLog.e("HiSight-HiSightSession",
                        "castPause failed at app stream state.");
                }
                break;
            case HiSightSession.MSG_CAST_RESUME:
                if (mSession.mPlayerControlServer.castResume(msg.arg1)) {
                    HiSightSession.sLog.i("HiSight-HiSightSession",
                        "castResume success at app stream state.");
                } else {
                    HiSightSession.sLog.e("HiSight-HiSightSession",
                        "castResume failed at app stream state.");
                }
                break;
            case HiSightSession.MSG_CAST_SEEK:
                // Both int fields are used here: arg1 as the first argument, as in every branch,
                // and arg2 as the seek value passed to castSeekTo.
                if (mSession.mPlayerControlServer.castSeekTo(msg.arg1, msg.arg2)) {
                    HiSightSession.sLog.i("HiSight-HiSightSession",
                        "castSeekTo success at app stream state.");
                } else {
                    HiSightSession.sLog.e("HiSight-HiSightSession",
                        "castSeekTo failed at app stream state.");
                }
                break;
            case HiSightSession.MSG_CAST_SET_VOLUME:
                // Same shape as seek: arg2 carries the volume value, so no object unpacking is
                // needed.
                if (mSession.mPlayerControlServer.castSetVolume(msg.arg1, msg.arg2)) {
                    HiSightSession.sLog.i("HiSight-HiSightSession",
                        "castSetVolume success at app stream state.");
                } else {
                    HiSightSession.sLog.e("HiSight-HiSightSession",
                        "castSetVolume failed at app stream state.");
                }
                break;
            case HiSightSession.MSG_CAST_PREVIOUS:
                if (mSession.mPlayerControlServer.castPrevious(msg.arg1)) {
                    HiSightSession.sLog.i("HiSight-HiSightSession",
                        "castPrevious success at app stream state.");
                } else {
                    HiSightSession.sLog.e("HiSight-HiSightSession",
                        "castPrevious failed at app stream state..");
                }
                break;
            case HiSightSession.MSG_CAST_NEXT:
                if (mSession.mPlayerControlServer.castNext(msg.arg1)) {
                    HiSightSession.sLog.i("HiSight-HiSightSession",
                        "castNext success at app stream state.");
                } else {
                    HiSightSession.sLog.e("HiSight-HiSightSession",
                        "castNext failed at app stream state..");
                }
                break;
            case HiSightSession.MSG_CAST_SET_REPEAT_MODE:
                // The instanceof test runs first and short-circuits. A wrong obj type never
                // reaches the server, and it lands in the same failure log as a call that returned
                // false.
                if (msg.obj instanceof ERepeatMode
                    && mSession.mPlayerControlServer.castSetRepeatMode(msg.arg1,
                    (ERepeatMode) msg.obj)) {
                    HiSightSession.sLog.i("HiSight-HiSightSession",
                        "setRepeatMode success at app stream state.");
                } else {
                    HiSightSession.sLog.e("HiSight-HiSightSession",
                        "setRepeatMode failed at app stream state.");
                }
                break;
            case HiSightSession.MSG_CAST_PLAY_MEDIA_ITEM:
                if (mSession.mPlayerControlServer.castPlayMediaItem(msg.arg1, msg.arg2)) {
                    HiSightSession.sLog.i("HiSight-HiSightSession",
                        "playMediaItem success at app stream state.");
                } else {
                    HiSightSession.sLog.e("HiSight-HiSightSession",
                        "playMediaItem failed at app stream state.");
                }
                break;
            case HiSightSession.MSG_CAST_SET_VOLUME_MUTE:
                // The instanceof check also rules out a null obj, so the unboxing of the Boolean
                // cast cannot throw.
                if (msg.obj instanceof Boolean
                    && mSession.mPlayerControlServer.castSetVolumeMute(msg.arg1,
                    (Boolean) msg.obj)) {
                    HiSightSession.sLog.i("HiSight-HiSightSession",
                        "castSetVolumeMute success at app stream state.");
                } else {
                    HiSightSession.sLog.e("HiSight-HiSightSession",
                        "castSetVolumeMute failed at app stream state.");
                }
                break;
            case HiSightSession.MSG_CAST_UPDATE_PLAY_INFO:
                // A failed call and a wrong obj type log different messages here, unlike play,
                // where both log the same text.
                if (msg.obj instanceof PlayInfo) {
                    if (mSession.mPlayerControlServer.castUpdatePlayInfo(msg.arg1, (PlayInfo) msg.obj)) {
                        HiSightSession.sLog.i("HiSight-HiSightSession",
                            "castUpdatePlayInfo success at app stream state.");
                    } else {
                        HiSightSession.sLog.e("HiSight-HiSightSession",
                            "castUpdatePlayInfo failed at app stream state.");
                    }
                } else {
                    HiSightSession.sLog.e("HiSight-HiSightSession",
                        "castUpdatePlayInfo failed because object is not PlayInfo");
                }
                break;
            case HiSightSession.MSG_CAST_UPDATE_SOURCE:
                if (msg.obj instanceof String) {
                    String appParameter = (String) msg.obj;
                    // On success the inner break leaves the switch before the failure log. On
                    // failure, control drops to the error log below and then to the outer break.
                    if (mSession.mPlayerControlServer.updateApplication(msg.arg1, appParameter)) {
                        HiSightSession.sLog.i("HiSight-HiSightSession",
                            "processUpdateAppication success at app stream state.");
                        break;
                    }
                    HiSightSession.sLog.e("HiSight-HiSightSession",
                        "processUpdateAppication failed at app stream state.");
                } else {
                    HiSightSession.sLog.e("HiSight-HiSightSession",
                        "processUpdateAppication failed at app stream state.");
                }
                break;
            // This is the only path that returns false. Every message without a case, including
            // ones the reporter has already seen, is reported as unhandled.
            default:
                HiSightSession.sLog.e("HiSight-HiSightSession", "received unknown msg: "
                    + mSession.getWhatName(msg.what) + "at app stream state.");
                return false;
        }
        // Every known command ends here and counts as handled even when the server call failed, so
        // failures show only in the logs.
        return true;
    }

    @Override
    public void exit() {
        HiSightSession.sLog.d("HiSight-HiSightSession", "AppStreamState exit.");
    }
}
