/*
 * Checks DlnaManager's stack lifecycle: starting over Wi-Fi or Wi-Fi Direct, failing without a
 * network, and the system events sent to listeners. The manager is a singleton, so setUp gives it
 * the application context and adds the test's listener, and tearDown exits the stack and removes
 * that listener so that no state reaches the next test. Events are collected by type in a
 * thread-safe list, in the order the listener receives them.
 */
package com.huawei.android.multiscreen.dlna.sdk.dlnamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.huawei.android.multiscreen.dlna.sdk.networkmanager.DlnaNetworkInfo;
import com.huawei.android.multiscreen.dlna.sdk.networkmanager.ENetworkType;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DlnaManagerTest {
    /**
     * getInstance returns the same manager for every test, which is why setUp and tearDown reset
     * it.
     */
    private final IDlnaManager manager = DlnaManager.getInstance();

    private final List<ESystemEventType> events = new CopyOnWriteArrayList<>();

    /**
     * Records only the event type and ignores the event's object.
     */
    private final DlnaSystemEventListener listener = (type, obj) -> events.add(type);

    @Before
    public void setUp() {
        manager.initContext(RuntimeEnvironment.getApplication());
        manager.addDlnaSystemEventListener(listener);
    }

    @After
    public void tearDown() {
        // exitDlna runs after every test, whether or not the stack started.
        manager.exitDlna();
        manager.removeDlnaSystemEventListener(listener);
    }

    @Test
    public void startsAndStopsTheStackOnTheLan() {
        manager.setCurrentActiveNetwork(network(ENetworkType.WIFI));

        assertTrue(manager.startDlna(EDlnaInitMode.DMC));
        assertTrue(manager.isDlnaOverLanStarted());
        assertEquals(EDlnaInitMode.DMC, manager.getStackInitMode());

        assertTrue(manager.exitDlna());
        assertFalse(manager.isStarted());
        // A start sends DlnaServiceUp and an exit sends DlnaServiceDown, in that order.
        assertEquals(Arrays.asList(ESystemEventType.DlnaServiceUp, ESystemEventType.DlnaServiceDown), events);
    }

    @Test
    public void aStartWithoutNetworkFailsAndTheNextStartStillRuns() {
        manager.setCurrentActiveNetwork(network(ENetworkType.NO_NETWORK));
        assertFalse(manager.startDlna(EDlnaInitMode.DMC));
        // A failed start leaves isStarting false, so the next start is not blocked.
        assertFalse(manager.isStarting());

        manager.setCurrentActiveNetwork(network(ENetworkType.WIFI_DIRECT));
        assertTrue(manager.startDlna(EDlnaInitMode.DMC));
        // A Wi-Fi Direct network starts the stack over P2P rather than over the LAN.
        assertTrue(manager.isDlnaOverP2pStarted());
    }

    @Test
    public void aListenerThatRemovesItselfOnAnEventLeavesTheStartRunning() {
        DlnaSystemEventListener once = new DlnaSystemEventListener() {
            @Override
            public void onEvent(ESystemEventType type, Object obj) {
                // The listener removes itself during dispatch, and the start still succeeds while
                // the test's own listener still gets DlnaServiceUp.
                manager.removeDlnaSystemEventListener(this);
            }
        };
        manager.addDlnaSystemEventListener(once);
        manager.setCurrentActiveNetwork(network(ENetworkType.WIFI));

        assertTrue(manager.startDlna(EDlnaInitMode.DMC));
        assertEquals(Arrays.asList(ESystemEventType.DlnaServiceUp), events);
    }

    private static DlnaNetworkInfo network(ENetworkType type) {
        DlnaNetworkInfo info = new DlnaNetworkInfo();
        info.setNetworkType(type);
        return info;
    }
}
