package com.huawei.android.multiscreen.dlna.sdk.dmc;

import com.huawei.android.multiscreen.dlna.sdk.common.VolumeInfo;

/**
 * Receives the volume events that a renderer sends, through DmcListenerManager.
 */
public interface VolumeChangedListener
{
    /**
     * The renderer's volume changed.
     * 
     * @param info the new volume
     */
    void onVolumeChange(VolumeInfo info);
}
