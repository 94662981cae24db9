/*
 * Callbacks for incoming SMS and for ringing and idle call states.
 */
package com.huawei.android.airsharing.sensor;

public interface IOnTelandsmsListener {
    public void onSmsReceived();

    public void onTelRing();

    public void onTelIdle();
}
