/*
 * Callback pair that reports the Bluetooth adapter switching on or off.
 */
package com.huawei.android.airsharing.version;

public interface IOnSwitchBlueToothCallback {
    public void onSwitchBlueToothOn();
    public void onSwitchBlueToothOff();
}
