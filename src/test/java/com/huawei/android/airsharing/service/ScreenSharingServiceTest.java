/*
 * Drives ScreenSharingService through its AIDL binder under Robolectric, checking server discovery
 * and connection, the web share served from the engine's web port, and touches passed from a
 * sink's view to injected input. Before each test, bindTheService marks the app as a system app,
 * points external storage at one temp folder, puts Wi-Fi on this machine, starts recording
 * ACTION_TYPE_SCREEN broadcasts, and then creates the service and keeps the binder from onBind.
 * Tests cast that same binder both to the AIDL interface and to
 * ScreenPlayerActivity.IPlayerHandler, so source and sink calls reach one service object. Every
 * test ends with controller.unbind(), and the last two do so in finally blocks.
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
import android.content.pm.ApplicationInfo;
import android.hardware.input.InputManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.android.airsharing.api.HwServer;
import com.huawei.android.airsharing.client.IAidlHwScreenSharingManager;
import com.huawei.android.airsharing.netwrokmgr.NetworkMgrTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInputManager;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealSleepClockShadow.class, ScreenSharingServiceTest.InjectedInputShadow.class})
public class ScreenSharingServiceTest {
    private static final String TYPE = "com.example.screen";

    /** The phone's input: records what the app injects into the screen. */
    @Implements(value = InputManager.class, isInAndroidSdk = false)
    public static class InjectedInputShadow extends ShadowInputManager {
        /**
         * Static and thread-safe because the test thread polls it while the injection may come
         * from another thread.
         */
        public static final List<MotionEvent> INJECTED = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected boolean injectInputEvent(InputEvent event, int mode) {
            // MotionEvent.obtain copies the event, so the record still holds if the caller
            // recycles the original.
            INJECTED.add(MotionEvent.obtain((MotionEvent) event));
            // Returning true reports the injection as accepted to the caller.
            return true;
        }
    }

    // Holds event ids from ACTION_TYPE_SCREEN broadcasts in arrival order, with -1 for an intent
    // that has no EXTRA_EVENT_ID.
    private final List<Integer> events = new CopyOnWriteArrayList<>();

    private Application app;

    private Intent bind;

    private ServiceController<ScreenSharingService> controller;

    private IBinder binder;

    // Static, so every test in the run reuses the folder created under target on first use.
    private static Path storage;

    @Before
    public void bindTheService() throws Exception {
        // The host's part: the app is a system app, its shared storage stays one folder for the
        // process's life as on a phone, and the phone's Wi-Fi has this machine's address.
        if (storage == null) {
            storage = Files.createTempDirectory(Paths.get("target"), "storage");
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        app = RuntimeEnvironment.getApplication();
        // The system flag is set on the application info before the service is created in this
        // method.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        NetworkMgrTest.setWifiOnThisMachine(app);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getIntExtra("EXTRA_EVENT_ID", -1));
            }
        }, new IntentFilter("ACTION_TYPE_SCREEN"));
        bind = new Intent("com.huawei.android.hwsharing.SCREEN_SERVICE");
        controller = Robolectric.buildService(ScreenSharingService.class, bind).create();
        // onBind is called directly rather than through bindService, so the test holds the
        // service's own binder object.
        binder = controller.get().onBind(bind);
    }

    @Test
    public void aClientOnThisMachineFindsAndConnectsToTheServerThenItStops() throws Exception {
        // asInterface on a binder in the same process returns the local stub, so calls run
        // synchronously on the test thread.
        IAidlHwScreenSharingManager screen = IAidlHwScreenSharingManager.Stub.asInterface(binder);
        assertTrue(screen.startServer("Living room", TYPE));
        // The sink side opens the player screen, which subscribes through its local handle.
        screen.subscribServers(TYPE);
        // The shadow application records the intent from subscribServers instead of launching
        // ScreenPlayerActivity, so the test checks its target class and server type.
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(TYPE, player.getStringExtra("EXTRA_STR_SERVER_TYPE"));
        ((ScreenPlayerActivity.IPlayerHandler) binder).subscrible(TYPE);

        List<HwServer> servers = screen.getServerList();
        assertEquals(1, servers.size());
        assertEquals("Living room", servers.get(0).getName());
        // A return of 0 from connectToServer counts as success here, and server index 0 then
        // reports one client.
        assertEquals(0, screen.connectToServer(servers.get(0)));
        assertEquals(1, screen.getClientCount(0));
        screen.disconnect();
        assertEquals(0, screen.getClientCount(0));
        controller.unbind();
        // Once the service is unbound, the server list is empty.
        assertTrue(screen.getServerList().isEmpty());
        // Broadcasts reach the receiver only when the main looper runs, so idle delivers them
        // before the list is compared.
        shadowOf(Looper.getMainLooper()).idle();
        // 60: the server was found; 11: the server's answer; 100/101: the client came and went.
        assertEquals(List.of(60, 11, 100, 101), events);
    }

    @Test
    public void aBrowserGetsTheWebShareThatNamesTheApkFromTheServersWebPort() throws Exception {
        IAidlHwScreenSharingManager screen = IAidlHwScreenSharingManager.Stub.asInterface(binder);
        assertTrue(screen.startServer("Living room", TYPE));
        try {
            screen.configWebShare("ClassNotes.apk");
            // Polls through TestClient.await for up to 15 s until event 90 has been broadcast.
            TestClient.await(() -> events.contains(90));
            // The engine's web port serves the script that the app copied below its root virtual path.
            String port = ScreenSharingManager.getInstance(app).getDescription();
            URLConnection get = new URL("http://127.0.0.1:" + port + "/js/hmpruntime.js").openConnection();
            // The 10 s read timeout makes a stalled server fail the test instead of hanging it.
            get.setReadTimeout(10000);
            try (InputStream script = get.getInputStream()) {
                assertEquals("var fileUrl = \"http://\" + document.location.host + \"/apk/ClassNotes.apk\";",
                        new String(script.readAllBytes()).split("\n")[846]);
            }
        } finally {
            controller.unbind();
        }
    }

    @Test
    public void aTouchOnTheSinksViewReachesTheSourcesScreenUnlessPaused() throws Exception {
        IAidlHwScreenSharingManager screen = IAidlHwScreenSharingManager.Stub.asInterface(binder);
        // The sink joined the source's hotspot, here this machine.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        // The shadow WifiManager returns this DhcpInfo to any caller in the app, and the test's
        // own comment calls its gateway value this machine.
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
        screen.startUIBC();
        ScreenPlayerActivity.IPlayerHandler sink = (ScreenPlayerActivity.IPlayerHandler) binder;
        sink.subscrible(TYPE);
        View view = new View(app);
        // The view spans 200x100 px, so a touch at (50, 75) lies a quarter of the way across and
        // three quarters of the way down.
        view.layout(0, 0, 200, 100);
        sink.setView(view);
        try {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50f, 75f, 0));
            // Polls every 10 ms for at most 200 rounds, about 2 s, because the injection arrives
            // asynchronously.
            for (int i = 0; i < 200 && InjectedInputShadow.INJECTED.isEmpty(); i++) {
                Thread.sleep(10);
            }
            assertEquals(1, InjectedInputShadow.INJECTED.size());
            MotionEvent injected = InjectedInputShadow.INJECTED.get(0);
            DisplayMetrics screenSize = app.getResources().getDisplayMetrics();
            assertEquals(MotionEvent.ACTION_DOWN, injected.getAction());
            // The source scales the view fraction to its own screen: on a 1080x2340 display, x is
            // 1080/4 = 270 and y is 2340*3/4 = 1755, with 1 px of tolerance for rounding.
            assertEquals(screenSize.widthPixels / 4f, injected.getX(), 1f);
            assertEquals(screenSize.heightPixels * 3 / 4f, injected.getY(), 1f);

            screen.pause();
            // While paused, an ACTION_UP 10 ms later at the same point must not be injected.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 50f, 75f, 0));
            // This is a fixed wait because no event is expected that could end it early.
            Thread.sleep(200);
            assertEquals(1, InjectedInputShadow.INJECTED.size());
        } finally {
            controller.unbind();
        }
    }
}
