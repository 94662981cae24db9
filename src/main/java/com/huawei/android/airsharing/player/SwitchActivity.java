package com.huawei.android.airsharing.player;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Switch;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.huawei.android.airsharing.R;

import java.util.Optional;

/**
 * The wireless projection switch. Turning it on opens the device picker; turning it off has the
 * picker close projection. The switch follows the global "wireless_projection_state" setting that
 * the picker writes, and the activity ends when the picker reports a connection (CLOSE_ACTION).
 */
public class SwitchActivity extends Activity {
    static final String TAG = "SwitchActivity";
    private static final String WIRELESS_PROJECTION_STATE = "wireless_projection_state";

    Switch switchView;
    private SwitchObserver switchObserver;
    private CloseActionReceiver closeActionReceiver;

    static Optional<Uri> getGlobalUri(String name) {
        return Optional.ofNullable(Settings.Global.getUriFor(name));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.switch_activity);
        switchView = (Switch) findViewById(R.id.switch_view);
        switchView.setChecked(isProjectionOn());
        switchView.setOnCheckedChangeListener(new SwitchCheckListener(this));
        switchObserver = new SwitchObserver(this, new Handler(Looper.getMainLooper()));
        getGlobalUri(WIRELESS_PROJECTION_STATE).ifPresent(
                uri -> getContentResolver().registerContentObserver(uri, false, switchObserver));
        closeActionReceiver = new CloseActionReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(closeActionReceiver, new IntentFilter("CLOSE_ACTION"));
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(switchObserver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeActionReceiver);
        super.onDestroy();
    }

    private boolean isProjectionOn() {
        return Settings.Global.getInt(getContentResolver(), WIRELESS_PROJECTION_STATE, 0) == 1;
    }

    /**
     * A change that matches the setting already (the observer following it) starts nothing.
     */
    void onSwitchChanged(boolean isChecked) {
        if (isChecked == isProjectionOn()) {
            return;
        }
        Log.i(TAG, "onSwitchChanged " + isChecked);
        Intent intent = new Intent(this, DeviceListActivity.class);
        intent.putExtra("isOpenWirelessProjection", isChecked);
        startActivity(intent);
    }
}
