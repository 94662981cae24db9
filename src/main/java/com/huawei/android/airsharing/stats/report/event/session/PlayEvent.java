/*
 * Records what a play message carried, in one lazily created shared instance, and reports it as a
 * HiEventEx. recordMessage stores the message code, the source name and, for cast-play messages,
 * the media type. setErrorCode adds an error code, and toHiEvent packs these with the protocol
 * version and two nested reporter events. reset clears them.
 */
package com.huawei.android.airsharing.stats.report.event.session;

import android.os.Message;

import com.huawei.android.airsharing.api.EHwMediaInfoType;
import com.huawei.android.airsharing.api.PlayInfo;
import com.huawei.android.airsharing.database.Decryptor;
import com.huawei.android.airsharing.hisight.HiSightSession;
import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.stats.report.ReportEvent;
import com.huawei.android.app.HiEventEx;

public final class PlayEvent extends ReportEvent {
    private static PlayEvent instance = null;

    private DftManager reporter;

    private int errorCode = -1;

    private int messageCode = -1;

    private int mediaType = -1;

    private int playState = -1;

    private String sourceName = "";

    private PlayEvent() {
        reporter = DftManager.getInstance();
    }

    /**
     * The getInstance
     * @return PlayEvent the instance object
     */
    public static synchronized PlayEvent getInstance() {
        if (instance == null) {
            instance = new PlayEvent();
        }
        return instance;
    }

    /**
     * The setErrorCode
     * @param errorCode the errorCode
     */
    public final void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * The recordMessage
     * @param sourceName the sourceName
     * @param msg the msg
     */
    public final void recordMessage(String sourceName, Message msg) {
        // A null message is ignored and leaves every field, including sourceName, as it was.
        if (msg == null) {
            return;
        }

        // A null source name is stored as an empty string, so toHiEvent never puts a null string.
        this.sourceName = (sourceName != null) ? sourceName : "";
        messageCode = msg.what;

        // Media type changes only for a cast-play message whose payload is a PlayInfo with a
        // non-null type. Any other message keeps the mediaType from an earlier call until reset.
        if ((msg.what == HiSightSession.MSG_CAST_PLAY)
            && (msg.obj != null) && (msg.obj instanceof PlayInfo)) {
            PlayInfo info = (PlayInfo) msg.obj;
            EHwMediaInfoType type = info.getPlayMediaType();
            if (type != null) {
                // The enum ordinal is sent, so the number depends on declaration order; for
                // example, the third constant reports 2.
                mediaType = type.ordinal();
            }
        }
    }

    /**
     * The toHiEvent
     * @return HiEventEx the data of object
     */
    @Override
    public final HiEventEx toHiEvent() {
        // Keys are Decryptor.name of positions 0 to 7, in this order.
        return new HiEventEx(950005003)
            .putInt(Decryptor.name(0), errorCode).putInt(Decryptor.name(1), messageCode)
            .putString(Decryptor.name(2), sourceName).putInt(Decryptor.name(3), mediaType)
            .putInt(Decryptor.name(4), playState)
            .putString(Decryptor.name(5), String.valueOf(HiSightSession.getProtocolVersion()))
            .putHiEvent(Decryptor.name(6), reporter.getHiEvent(950005006))
            .putHiEvent(Decryptor.name(7), reporter.getHiEvent(950005007));
    }

    @Override
    public final void reset() {
        errorCode = -1;
        messageCode = -1;
        sourceName = "";
        mediaType = -1;
        playState = -1;
    }
}
