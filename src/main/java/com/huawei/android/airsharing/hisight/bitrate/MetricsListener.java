package com.huawei.android.airsharing.hisight.bitrate;

public interface MetricsListener {
    void setBitrateByTemperature(String message, boolean value);

    void setSliceNum(String message, int value);

    void changeBitrateByRate(String message, double value);

    void setFps(String message, int value);

    void changeBitrateByDelta(String message, int value);
}
