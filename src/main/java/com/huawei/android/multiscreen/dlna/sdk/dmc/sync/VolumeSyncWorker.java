/*
 * Wraps the native volume calls for one device. getVolumeInfo queries the native layer on each
 * call and builds a VolumeInfo holding only the current volume when a reply exists with return
 * code 0. setVolume counts return code 0 as success and, only then, stores the requested volume in
 * one VolumeInfo that getLastValue returns; that object is created on the first success and
 * updated in place after.
 */
package com.huawei.android.multiscreen.dlna.sdk.dmc.sync;

import com.huawei.android.multiscreen.dlna.sdk.common.VolumeInfo;
import com.huawei.android.multiscreen.dlna.sdk.jni.DLNAVolumeInfo;
import com.huawei.android.multiscreen.dlna.sdk.jni.DlnaUniswitch;
import com.huawei.android.multiscreen.dlna.sdk.util.DebugLog;

public class VolumeSyncWorker implements IVolumeSyncWorker {

    protected static final String TAG = "VolumeSyncWorker";

    private int deviceId = -1;
    
    private VolumeInfo lastSucessValue;

    public VolumeSyncWorker(ISyncWorkerManager manager, int deviceId) {
        this.deviceId = deviceId;
    }

    public VolumeInfo getLastValue() {
        return lastSucessValue;
    }

    public VolumeInfo getVolumeInfo(int sessionId, int channel) {
        VolumeInfo volumeInfo = null;
        DLNAVolumeInfo info = DlnaUniswitch.getInstance().dlnaApiDmcGetVolume(deviceId, sessionId, channel);
        // A missing reply or any nonzero return code gives null, so callers must handle null.
        if (info != null && info.getReturnValue() == 0) {
            volumeInfo = new VolumeInfo();
            volumeInfo.setCurrentVolume(info.getCurrentVolume());
        }
        return volumeInfo;
    }

    public boolean setVolume(int sessionId, int channel, int desiredVolume) {
        boolean result = false;
        int ret = DlnaUniswitch.getInstance().dlnaApiDmcSetVolume(deviceId, sessionId, channel, desiredVolume);
        if (ret == 0) {
            result = true;
            if(lastSucessValue == null){
                lastSucessValue = new VolumeInfo();
            }
            lastSucessValue.setCurrentVolume(desiredVolume);
        }
        DebugLog.d(TAG, "desiredVolume:" + desiredVolume + ",setVolume:" + result);
        return result;
    }



    public void runSync(int sessionId) {

    }
}
