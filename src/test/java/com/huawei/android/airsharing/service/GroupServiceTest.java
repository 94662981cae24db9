/*
 * Drives GroupService through its AIDL interface to build a Wi-Fi group, scan for other groups and
 * close its own. The interface is built from onBind of a service that Robolectric has only
 * created. Progress comes back as ACTION_TYPE_NETWORK broadcasts, which the receiver turns into
 * "id type" strings in events. waitForEvent pumps the main looper until the expected string
 * appears. One scan result carrying the HwSharing prefix is placed in the shadow WifiManager
 * beforehand, and each call waits for its event before the next call is made.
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
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.huawei.android.airsharing.api.HwGroup;
import com.huawei.android.airsharing.client.IAidlHwGroupManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GroupServiceTest {
    /**
     * Written when a broadcast arrives and read by waitForEvent, so a copy-on-write list is used.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    // The group's threads report on their own loopers and the platform's broadcasts arrive on the
    // main one, so both are let run until the event has gone out.
    private void waitForEvent(String event) throws InterruptedException {
        // At most 200 rounds of idling plus 10 ms, about 2 s in all. The loop stops as soon as the
        // event is present.
        for (int i = 0; i < 200 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The failure message lists every event seen, showing what arrived in place of the
        // expected one.
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    @Test
    public void buildsAGroupListsTheGroupsAScanFindsAndClosesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID is set before the service is created, so the run does not depend on
        // the device's own value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c1a2b");
        ScanResult group = new ScanResult();
        group.SSID = "HwSharing-77AB";
        group.BSSID = "02:00:00:00:00:01";
        group.capabilities = "[WPA2-PSK-CCMP]";
        group.level = -50;
        // The only scan result the service will get back; its SSID starts with the prefix later
        // passed to scanGroups.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(new ArrayList<>(List.of(group)));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 marks a broadcast with no event id. The string has the same "id type" form
                // that waitForEvent is given.
                events.add(intent.getIntExtra("EXTRA_EVENT_ID", -1) + " " + intent.getStringExtra("EXTRA_EVENT_TYPE"));
            }
        }, new IntentFilter("ACTION_TYPE_NETWORK"));
        Intent bind = new Intent(app, GroupService.class);
        // Only create is run. The binder then comes from calling onBind directly rather than
        // through a service connection.
        ServiceController<GroupService> controller = Robolectric.buildService(GroupService.class, bind).create();
        IAidlHwGroupManager groups = IAidlHwGroupManager.Stub.asInterface(controller.get().onBind(bind));

        // buildGroup returns at once; event 30 later signals that the access point is up.
        assertTrue(groups.buildGroup("HwSharing", "12345678"));
        waitForEvent("30 EVENT_TYPE_AP_ENABLED");
        // The name is read only after event 30, once the group exists.
        assertEquals("HwSharing-1A2B", groups.getNetworkName());

        groups.scanGroups("HwSharing");
        // The list is read only after event 31 ends the scan.
        waitForEvent("31 EVENT_TYPE_SCAN_WIFI_OVER");
        List<HwGroup> found = groups.getGroupList();
        assertEquals(1, found.size());
        assertEquals("HwSharing-77AB", found.get(0).getName());

        assertTrue(groups.closeGroup(true));
        // Event 33 confirms the access point went down before the service is unbound.
        waitForEvent("33 EVENT_TYPE_AP_DISABLED");
        controller.unbind();
    }
}
