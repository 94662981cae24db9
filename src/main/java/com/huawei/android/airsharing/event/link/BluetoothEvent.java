/*
 * Holds Bluetooth link figures in one shared instance and turns them into a HiEventEx for
 * reporting. Callers refresh the switch state from the platform adapter, reset() returns every
 * field to its default, and toHiEvent() reads the current values. Only getInstance is
 * synchronized; the fields are not.
 */
package com.huawei.android.airsharing.event.link;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.stats.report.ReportEvent;
import com.huawei.android.app.HiEventEx;

public final class BluetoothEvent extends ReportEvent {
    private static BluetoothEvent instance = null;

    private int btSwitch = 0;
    private int btRssi = -100;
    private int btSearchResult = 0;
    private int btChannelState = 0;
    private int btErrorCode = 0;

    static {
        // Creates the shared logger together with this class.
        Logger.getInstance();
    }

    private BluetoothEvent() {
    }

    /**
     * Creates the single instance on first use; the method is synchronized, so two threads calling
     * it at the same time get the same object.
     */
    public static synchronized BluetoothEvent getInstance() {
        if (instance == null) {
            instance = new BluetoothEvent();
        }
        return instance;
    }

    public void updateSwitchState(Context context) {
        if (context == null) {
            return;
        }
        // On a device without a Bluetooth adapter this yields null, and btSwitch keeps its
        // previous value.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            int bluetoothState = mBluetoothAdapter.getState();
            // Only STATE_ON maps to 1; the off, turning-on and turning-off states all map to 0.
            if (bluetoothState == BluetoothAdapter.STATE_ON) {
                btSwitch = 1;
            } else {
                btSwitch = 0;
            }
        }
    }

    @Override
    public void reset() {
        btSwitch = 0;
        btRssi = -100;
        btSearchResult = 0;
        btChannelState = 0;
        btErrorCode = 0;
    }

    @Override
    public HiEventEx toHiEvent() {
        // BTSWITCH and BTRSSI come from the fields, while the other three keys are sent as a
        // constant 0.
        return new HiEventEx(950005010)
            .putInt("BTSWITCH", btSwitch)
            .putInt("BTRSSI", btRssi)
            .putInt("BTSEARCHRESULT", 0)
            .putInt("BTCHANNELSTATE", 0)
            .putInt("BTERRORCODE", 0);
    }
}
