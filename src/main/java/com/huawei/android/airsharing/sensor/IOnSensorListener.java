/*
 * Callbacks for the pause and resume gestures that SensorUtil detects.
 */
package com.huawei.android.airsharing.sensor;

public interface IOnSensorListener {
    public void onPauseGesture();

    public void onResumeGesture();
}
