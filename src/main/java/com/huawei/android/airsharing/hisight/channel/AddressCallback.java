package com.huawei.android.airsharing.hisight.channel;

/**
 * Within this package, only media requests built in ChannelOpener.openChannel carry this callback.
 */
public interface AddressCallback {
    void changeBitrateByDelta(String ip, int port);

    void setBitrate(String ip, int port);
}
