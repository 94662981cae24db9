/*
 * setCurrentVolume stores any int unchecked, so -1 marks unknown only by convention. A fresh
 * instance and one after clear() both report -1.
 */
package com.huawei.android.multiscreen.dlna.sdk.common;

/**
 * Renderer volume. -1 means unknown.
 */
public class VolumeInfo {
    private int currentVolume = -1;

    public int getCurrentVolume() {
        return currentVolume;
    }

    public void setCurrentVolume(int currentVolume) {
        this.currentVolume = currentVolume;
    }

    /**
     * Resets the volume to unknown (-1).
     */
    public void clear() {
        currentVolume = -1;
    }

    @Override
    public String toString() {
        return "VolumeInfo [currentVolume=" + currentVolume + "]";
    }
}
