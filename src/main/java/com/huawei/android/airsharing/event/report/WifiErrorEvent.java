/*
 * Records the error code, DBDC flags, and station and P2P channels of both ends after a Wi-Fi
 * failure, then reports them with the current Wi-Fi figures. Each setter overwrites only its own
 * group of fields, so values from an earlier error stay until reset returns everything to -1.
 */
package com.huawei.android.airsharing.event.report;

import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.stats.report.ReportEvent;
import com.huawei.android.app.HiEventEx;

public final class WifiErrorEvent extends ReportEvent {
    private static WifiErrorEvent instance = null;

    private int errorCode = -1;
    private int remoteDbdc = -1;
    private int localDbdc = -1;
    private int remoteStaChannel = -1;
    private int remoteP2pChannel = -1;
    private int localStaChannel = -1;
    private int localP2pChannel = -1;

    private WifiErrorEvent() {
    }

    public static synchronized WifiErrorEvent getInstance() {
        if (instance == null) {
            instance = new WifiErrorEvent();
        }
        return instance;
    }

    /**
     * Arguments go in the order remote station, remote P2P, local station, local P2P, so swapping
     * two arguments swaps the reported channels without any error.
     */
    public void setChannels(int recStaChannel, int recP2pChannel, int locStaChannel, int locP2pChannel) {
        this.remoteStaChannel = recStaChannel;
        this.remoteP2pChannel = recP2pChannel;
        this.localStaChannel = locStaChannel;
        this.localP2pChannel = locP2pChannel;
    }

    public void setDbdc(int remoteDbdc, int localDbdc) {
        this.remoteDbdc = remoteDbdc;
        this.localDbdc = localDbdc;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public HiEventEx toHiEvent() {
        // The nested WIFIINFO entry is fetched from DftManager when this event is built, not when
        // the setters ran.
        return new HiEventEx(950005008)
            .putInt("ERRORCODE", errorCode)
            .putInt("REMOTEDBDC", remoteDbdc)
            .putInt("REMOTESTACHANNEL", remoteStaChannel)
            .putInt("REMOTEP2PCHANNEL", remoteP2pChannel)
            .putInt("LOCALDBDC", localDbdc)
            .putInt("LOCALSTACHANNEL", localStaChannel)
            .putInt("LOCALP2PCHANNEL", localP2pChannel)
            .putHiEvent("WIFIINFO",
                        DftManager.getInstance().getHiEvent(950005007));
    }

    @Override
    public void reset() {
        errorCode = -1;
        remoteDbdc = -1;
        localDbdc = -1;
        remoteStaChannel = -1;
        remoteP2pChannel = -1;
        localStaChannel = -1;
        localP2pChannel = -1;
    }
}
