package com.huawei.android.airsharing.reflect;

/**
 * A DeviceInfo that also hands back the wrapped display and its RTSP state. A wrapper of null
 * stands for "no display".
 */
public class WifiDisplay extends DeviceInfo {
    public static final WifiDisplay[] emptyDisplays = new WifiDisplay[0];

    public WifiDisplay(Object rawDisplay) {
        super(rawDisplay);
    }

    public static WifiDisplay[] fromRawArray(Object[] raws) {
        if (raws == null) {
            return emptyDisplays;
        }
        WifiDisplay[] result = new WifiDisplay[raws.length];
        for (int i = 0; i < raws.length; i++) {
            result[i] = new WifiDisplay(raws[i]);
        }
        return result;
    }

    public Object getRawDisplay() {
        return getRaw();
    }

    /**
     * False where the platform's display has no RTSP state.
     */
    public boolean isRtspConnected() {
        return Boolean.TRUE.equals(call("isRtspConnected"));
    }
}
