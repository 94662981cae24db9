package com.huawei.android.airsharing.player;

import com.huawei.android.airsharing.api.EHwMediaInfoType;
import com.huawei.android.airsharing.api.HwMediaInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.EMediaInfoType;
import com.huawei.android.multiscreen.dlna.sdk.common.MediaInfo;

/**
 * The media a client asked to play on the DLNA renderer, with the client's pid and start position.
 * PlayerSourceManager keeps one (it is also that manager's lock) and pushes copies of it.
 */
final class PlayerMediaInfo extends MediaInfo {
    /**
     * -1 means no client; PlayerSourceManager.notifyEvent drops negative pids.
     */
    private int currClientPid = -1;

    private EHwMediaInfoType currMediaType;

    private String currPosition;

    int getCurrClientPid() {
        return currClientPid;
    }

    void setCurrClientPid(int pid) {
        currClientPid = pid;
    }

    /**
     * Copies the client's pid and the URL, name, title, type and start position of its media. The
     * DLNA type has the same name as the client's. Every caller passes false as the last argument,
     * which changes nothing here.
     */
    void setAllMediaInfo(int pid, HwMediaInfo info, boolean unused) {
        currClientPid = pid;
        setUrl(info.getUrl());
        setName(info.getName());
        setTitle(info.getTitle());
        currMediaType = info.getMediaInfoType();
        setMediaInfoType(currMediaType == null ? null : EMediaInfoType.valueOf(currMediaType.name()));
        currPosition = info.getPosition();
    }

    EHwMediaInfoType getCurrMediaType() {
        return currMediaType;
    }

    /**
     * The "H:MM:SS" position the client wants playback to start from, or null.
     */
    String getCurrPosition() {
        return currPosition;
    }

    void clsAllMediaInfo() {
        currClientPid = -1;
        currMediaType = null;
        currPosition = null;
        name = null;
        title = null;
        url = null;
        mimeType = null;
        mediaInfoType = null;
    }
}
