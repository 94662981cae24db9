/*
 * Checks that a client subscribing through the screen-sharing service opens ScreenPlayerActivity,
 * and that leaving that screen is reported back. The service is bound by its action intent,
 * limited to the app's package, and its events arrive as ACTION_TYPE_SCREEN broadcasts whose ids
 * are recorded.
 */
package com.huawei.android.airsharing.service;

import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.huawei.android.airsharing.client.IAidlHwScreenSharingManager;
import com.huawei.android.airsharing.player.Phone;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sink's player screen, opened by the screen-sharing service for a client that subscribes.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenPlayerActivityTest {
    @After
    public void tearDown() {
        Phone.tearDown();
    }

    @Test
    public void thePlayerScreenBindsTheScreenSharingService() throws Exception {
        Phone.setUp();
        // Filled by the receiver and read after the screen closes, so a concurrent list is used.
        List<Integer> events = new CopyOnWriteArrayList<>();
        Phone.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 stands for a broadcast without an event id.
                events.add(intent.getIntExtra("EXTRA_EVENT_ID", -1));
            }
        }, new IntentFilter("ACTION_TYPE_SCREEN"));
        // Bound by action with the package set, the way a client app would reach the service.
        Intent bind = new Intent("com.huawei.android.hwsharing.SCREEN_SERVICE").setPackage(Phone.app().getPackageName());
        ScreenSharingService service = Phone.bind(bind, ScreenSharingService.class);
        // Subscribing with a client type is the call that opens the player screen.
        IAidlHwScreenSharingManager.Stub.asInterface(service.onBind(bind)).subscribServers("com.example.screen");
        assertTrue(Phone.await(() -> Phone.top() instanceof ScreenPlayerActivity));

        // Leaving the screen tells the service through the handler it bound: event 80.
        Phone.tearDown();
        // Gives the event 100 ms to be broadcast before the check.
        Phone.run(100);
        assertTrue(events.contains(80));
    }
}
