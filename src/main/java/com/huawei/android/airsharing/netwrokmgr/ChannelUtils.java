package com.huawei.android.airsharing.netwrokmgr;

import com.huawei.android.net.wifi.WifiManagerCommonEx;

/**
 * Band tests for Wi-Fi channels. A channel is given either as its number (1 to 14 on 2.4 GHz,
 * 36 to 165 on 5 GHz) or as its frequency in MHz.
 */
public final class ChannelUtils {
    private ChannelUtils() {
    }

    /**
     * The 2.4 GHz band.
     */
    public static boolean isFirstBand(int channel) {
        return (channel >= 1 && channel <= 14) || WifiBandUtil.is2G(channel);
    }

    /**
     * The 5 GHz band.
     */
    public static boolean isSecondBand(int channel) {
        return (channel >= 36 && channel <= 165) || WifiBandUtil.is5G(channel);
    }

    /**
     * Whether the station and P2P links can run at once on different bands (simultaneous dual
     * band).
     */
    public static boolean isConcurrencySupported() {
        return WifiManagerCommonEx.isRSDBSupported();
    }
}
