/*
 * Checks that an opened SensorService reacts to an SMS_RECEIVED broadcast by sending
 * ACTION_TYPE_SENSOR event 20 and vibrating for 200 ms. A second SMS while paused sends nothing,
 * and nothing more is sent after close and unbind. Broadcasts reach receivers only when the main
 * looper idles, so each send is followed by idle before the event list is checked.
 */
package com.huawei.android.airsharing.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Vibrator;

import com.huawei.android.airsharing.client.IAidlHwSenserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {
    /**
     * The same intent is sent for each of the three SMS broadcasts.
     */
    private static final Intent SMS = new Intent("android.provider.Telephony.SMS_RECEIVED");

    @Test
    public void anSmsPausesTheSharingOnceAndClosedNothingIsSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> events = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getIntExtra("EXTRA_EVENT_ID", -1));
            }
        }, new IntentFilter("ACTION_TYPE_SENSOR"));
        Intent bind = new Intent(app, SensorService.class);
        ServiceController<SensorService> controller = Robolectric.buildService(SensorService.class, bind).create();
        IAidlHwSenserManager sensor = IAidlHwSenserManager.Stub.asInterface(controller.get().onBind(bind));

        // open must succeed before an SMS counts toward any event.
        assertTrue(sensor.open(0x10));
        app.sendBroadcast(SMS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(20), events);
        // The shadow vibrator records the length of the last vibration requested.
        assertEquals(200, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        // Already paused: a second SMS sends nothing.
        app.sendBroadcast(SMS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(20), events);

        // After close and unbind, a third SMS still leaves only the first event in the list.
        assertTrue(sensor.close());
        controller.unbind();
        app.sendBroadcast(SMS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(20), events);
    }
}
