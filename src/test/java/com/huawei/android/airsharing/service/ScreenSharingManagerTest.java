/*
 * Exercises ScreenSharingManager, obtained from getInstance, as a system app whose Wi-Fi has this
 * machine's address. The first test starts a server, subscribes and sets the client limit to 0. It
 * then checks that connecting is refused with code 11 and events 60 then 11, and restores the
 * limit of 8 and stops everything in finally. The second holds ScreenEngineServerJni's engine so
 * that the first startServer fails, then frees it and checks that a second start succeeds. The
 * third serves an unsigned file over a local HttpServer and expects an update error event and no
 * started activity.
 */
package com.huawei.android.airsharing.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.huawei.android.airsharing.api.HwServer;
import com.huawei.android.airsharing.api.IEventListener;
import com.huawei.android.airsharing.netwrokmgr.NetworkMgrTest;
import com.huawei.android.airsharing.screen.ScreenEngineServerJni;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClockShadow.class)
public class ScreenSharingManagerTest {
    /**
     * Used both to start the server and to subscribe, so the subscription finds this server.
     */
    private static final String TYPE = "com.example.screen";

    @Test
    public void aServerAtItsLimitRefusesTheClientWhichGivesUpWaiting() throws Exception {
        // The host's part: the app is a system app, and the phone's Wi-Fi has this machine's address.
        Application app = RuntimeEnvironment.getApplication();
        // The system flag is set in the app's own info before the manager is obtained.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        NetworkMgrTest.setWifiOnThisMachine(app);
        List<Integer> events = new CopyOnWriteArrayList<>();
        IEventListener listener = new IEventListener() {
            @Override
            public boolean onEvent(int eventId, String type) {
                events.add(eventId);
                // Returns true for every event.
                return true;
            }
        };

        // The manager comes from getInstance rather than being built afresh, so each test stops
        // what it started and removes its listener in finally.
        ScreenSharingManager manager = ScreenSharingManager.getInstance(app);
        manager.setHwSharingListener(listener);
        assertTrue(manager.startServer("Living room", TYPE));
        manager.subscribServers(TYPE);
        // The limit is set after subscribing and before connecting, so it is already 0 when the
        // request arrives.
        manager.setNumLimited(0);
        try {
            HwServer server = manager.getServerList().get(0);
            // 11 is both the return value and the second event: the server's refusal.
            assertEquals(11, manager.connectToServer(server));
            assertEquals(0, manager.getClientCount(0));
            // 60: the server was found; 11: its answer, a refusal; no client came.
            assertEquals(List.of(60, 11), events);
        } finally {
            // Puts the limit back to 8 for later tests that reach the same manager.
            manager.setNumLimited(8);
            manager.unsubscribServers();
            manager.stopServer();
            manager.clsHwSharingListener(listener);
        }
    }

    @Test
    public void aServerThatFailedToStartStartsWhenAskedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        NetworkMgrTest.setWifiOnThisMachine(app);
        ScreenSharingManager manager = ScreenSharingManager.getInstance(app);

        // The engine is still held by an earlier run, so the first start fails.
        ScreenEngineServerJni engine = ScreenEngineServerJni.getInstance();
        // A return of 0 is taken as the engine now being held here, before the manager tries to
        // start it.
        assertEquals(0, engine.startHmps("127.0.0.1", null, 0));
        assertFalse(manager.startServer("Living room", TYPE));
        // Releasing the engine lets the next start go through.
        engine.stopHmps();

        assertTrue(manager.startServer("Living room", TYPE));
        try {
            // The engine now runs for this server: it has a web port.
            assertTrue(Integer.parseInt(manager.getDescription()) > 0);
        } finally {
            manager.stopServer();
        }
    }

    @Test
    public void anUpdateThatIsNotSignedLikeTheAppIsNotInstalled() throws Exception {
        // Plain text rather than a package, so it carries no signature that could match the app's.
        byte[] download = "not a signed package".getBytes(StandardCharsets.UTF_8);
        // Port 0 picks a free port; the URL below reads the port back from getAddress.
        HttpServer updateServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        updateServer.createContext("/", exchange -> {
            // The length is sent up front, so the response has a fixed size.
            exchange.sendResponseHeaders(200, download.length);
            exchange.getResponseBody().write(download);
            exchange.close();
        });
        updateServer.start();
        Application app = RuntimeEnvironment.getApplication();
        List<String> events = new CopyOnWriteArrayList<>();
        IEventListener listener = new IEventListener() {
            @Override
            public boolean onEvent(int eventId, String type) {
                events.add(eventId + ":" + type);
                return true;
            }
        };
        ScreenSharingManager manager = ScreenSharingManager.getInstance(app);
        manager.setHwSharingListener(listener);
        try {
            // Events are read right after this call, so the update is expected to have finished by
            // the time it returns.
            manager.updateVersion("http://127.0.0.1:" + updateServer.getAddress().getPort() + "/update.apk");

            // Only the last event is checked: error 70.
            assertEquals("70:EVENT_TYPE_UPDATE_ERROR", events.get(events.size() - 1));
            // No activity was started for the download.
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            manager.clsHwSharingListener(listener);
            // stop(0) closes the server without waiting for open exchanges.
            updateServer.stop(0);
        }
    }
}
