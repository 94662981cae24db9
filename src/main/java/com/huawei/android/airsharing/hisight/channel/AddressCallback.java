/*
 * Receives bitrate changes, either absolute or as a delta, each tagged with a reason.
 */
package com.huawei.android.airsharing.hisight.channel;

public interface AddressCallback {
    void changeBitrateByDelta(String reason, int deltaBitrate);

    void setBitrate(String reason, int bitrate);
}
