/*
 * Receives the manager's encoding decisions, each with a reason string, as absolute values, deltas
 * or rates.
 */
package com.huawei.android.airsharing.hisight.bitrate;

public interface MetricsListener {
    void setBitrateByTemperature(String reason, boolean isHighTemperature);

    void setSliceNum(String reason, int sliceNum);

    void changeBitrateByRate(String reason, double rate);

    void setFps(String reason, int fps);

    void changeBitrateByDelta(String reason, int deltaBitrate);
}
