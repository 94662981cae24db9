/*
 * Runs the singleton MiracastEngine against a Wi-Fi Display service whose only sink comes from a
 * system property set before init. The test client records every status change as "address status
 * connectionStatus" and keeps each device reported UP. A P2P listener records connection states,
 * and a broadcast receiver records the sink's playing-state data. Each test drives the engine and
 * then drains the main looper, because callbacks arrive there. Teardown disconnects, stops
 * scanning, drains and deInits the singleton so the next test starts fresh.
 */
package com.huawei.android.airsharing.miracast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.huawei.android.airsharing.connection.ConnectionState;
import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.miracast.HwMiracastStateCallback.EDevUpdateType;
import com.huawei.android.airsharing.miracast.HwMiracastStateCallback.EMiracastStatus;
import com.huawei.android.airsharing.reflect.WifiDisplay;
import com.huawei.android.hardware.display.WifiDisplayService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Wi-Fi Display engine with the Miracast sink that the stand-in's setting names on this
 * machine.
 */
@RunWith(RobolectricTestRunner.class)
public class MiracastEngineTest {
    /**
     * Matches the address in the sink property, so every status line for that sink starts with
     * this string.
     */
    private static final String TV = "02:11:22:33:44:55";

    private final Application app = RuntimeEnvironment.getApplication();

    private final List<MiraCastDisplay> found = new ArrayList<>();

    private final List<String> statuses = new ArrayList<>();

    private final List<ConnectionState.EStatus> connection = new ArrayList<>();

    private final List<String> sinkStates = new ArrayList<>();

    private MiracastEngine engine;

    /**
     * Each status becomes one string, e.g. "02:11:22:33:44:55 EMIRACAST_STATUS_CONNECTED -1", so a
     * test can compare a whole sequence with a single List.of.
     */
    private final HwMiracastStateCallback client = new HwMiracastStateCallback() {
        @Override
        public void onReady() {
        }

        @Override
        public void onStatusChanged(MiraCastDisplay dev, EMiracastStatus status) {
            statuses.add(dev.getDeviceAddress() + " " + status + " " + dev.getConnectionStatus());
        }

        @Override
        public void onDevUpdate(MiraCastDisplay dev, EDevUpdateType type) {
            // Only UP updates are kept, so found.size() == 1 after a scan means exactly one sink
            // appeared.
            if (type == EDevUpdateType.EDEV_UPDATE_TYPE_UP) {
                found.add(dev);
            }
        }

        @Override
        public void onDeviceListFlush(boolean isMiracastDeviceFlush) {
        }
    };

    @Before
    public void setUp() {
        // The property must be set before init, because it is what the Wi-Fi Display service
        // lists; "Living room TV@" plus TV yields the name checked later.
        System.setProperty(WifiDisplayService.SINKS_PROPERTY, "Living room TV@" + TV);
        // The player engine readies the reports before the first scan or connect.
        DftManager.getInstance().init(app);
        // getInstance returns a shared engine, which is why tearDown must deInit it.
        engine = MiracastEngine.getInstance();
        engine.init(app, null, new P2pEventListener() {
            @Override
            public void onConnectionStateChanged(ConnectionState state) {
                connection.add(state.getStatus());
            }
        });
        engine.addStateCallback(client);
        // The platform reports the sink's playing state to the casting permission holders.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sinkStates.add(intent.getStringExtra("com.huawei.airsharing.extra.EXTRA_DISPLAY_DATA"));
            }
        }, new IntentFilter("com.huawei.hardware.display.action.DISPLAY_DATA"),
                "com.huawei.wfd.permission.ACCESS_WIFI_DISPLAY_CASTING", null);
    }

    @After
    public void tearDown() {
        // Disconnect and stop scan are queued to the main looper, so it is idled before deInit;
        // otherwise their callbacks would run after deInit or leak into the next test.
        engine.disconnectMiraDevice();
        engine.stopScan();
        shadowOf(Looper.getMainLooper()).idle();
        engine.deInit();
        System.clearProperty(WifiDisplayService.SINKS_PROPERTY);
    }

    private MiraCastDisplay scanForTv() {
        engine.startScan();
        // The list is built once the flush time after the scan's first report has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test
    public void aScanListsTheSinkAndAConnectCastsToIt() {
        MiraCastDisplay tv = scanForTv();
        assertEquals("Living room TV", tv.getDeviceName());

        assertTrue(engine.connectSpecDevice(tv, "com.example.video", 1));
        shadowOf(Looper.getMainLooper()).idle();
        // A connect reports CONNECTING, then RTSP_CONNECTING, then CONNECTED, each with connection
        // status -1.
        assertEquals(List.of(TV + " EMIRACAST_STATUS_CONNECTING -1", TV + " EMIRACAST_STATUS_RTSP_CONNECTING -1",
                TV + " EMIRACAST_STATUS_CONNECTED -1"), statuses);
        assertEquals(ConnectionState.EStatus.CONNECTED, connection.get(connection.size() - 1));
        assertEquals(EMiracastStatus.EMIRACAST_STATUS_CONNECTED, engine.getMiracastStatus());
        assertTrue(engine.isSpecMiraDeviceActive(tv));

        assertTrue(engine.disconnectMiraDevice());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TV + " EMIRACAST_STATUS_DISCONNECTED -1", statuses.get(statuses.size() - 1));
        assertEquals(ConnectionState.EStatus.DISCONNECTED, connection.get(connection.size() - 1));
    }

    @Test
    public void aConnectToASinkThatIsGoneFailsWithItsReason() {
        String gone = "02:66:66:66:66:66";
        // Builds a display with id 50001 for an address that is not in the sink property, so the
        // service cannot find it.
        MiraCastDisplay display = MiraCastDisplay.createDisplay(50001,
                new WifiDisplay(new android.hardware.display.WifiDisplay(gone, "Old TV", null, true, true, false)));

        assertTrue(engine.connectSpecDevice(display, "com.example.video", 1));
        shadowOf(Looper.getMainLooper()).idle();
        // The failed connect ends DISCONNECTED with reason 6 in place of -1, and no RTSP step
        // comes first.
        assertEquals(List.of(gone + " EMIRACAST_STATUS_CONNECTING -1", gone + " EMIRACAST_STATUS_DISCONNECTED 6"),
                statuses);
        // The engine's public mapping turns reason 6 into 7307.
        assertEquals(7307, MiracastEngine.convertErrorReason(6));
        assertEquals(ConnectionState.EStatus.DISCONNECTED, connection.get(connection.size() - 1));
    }

    @Test
    public void aPinConnectCastsOnlyOnceTheUserConfirms() {
        scanForTv();
        // After the connect with PIN "7Q2K", the engine holds at WAITING_CONFIRM until the static
        // confirmVerificationResult is called.
        engine.connectCustomizedDevice(TV, "7Q2K", "com.example.video");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TV + " EMIRACAST_WAITING_CONFIRM -1", statuses.get(statuses.size() - 1));

        MiracastEngine.confirmVerificationResult(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TV + " EMIRACAST_STATUS_CONNECTED -1", statuses.get(statuses.size() - 1));
    }

    @Test
    public void aPausedCastResumes() {
        engine.connectSpecDevice(scanForTv(), "com.example.video", 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(engine.pauseMiracast());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine.resumeMiracast());
        shadowOf(Looper.getMainLooper()).idle();
        // The first PLAYING comes from the connect itself, so a pause and a resume add exactly two
        // entries after it.
        assertEquals(List.of("STATE_CHANGED=PLAYING", "STATE_CHANGED=PAUSED", "STATE_CHANGED=PLAYING"), sinkStates);
    }

    /**
     * Sent with a receiver permission, so only receivers holding that permission get it. The
     * looper is then idled so the engine stores the element before the caller continues.
     */
    private void sendExtraInfo(byte[] info) {
        app.sendBroadcast(new Intent("com.huawei.net.wifi.p2p.peers.hw.extend.info").putExtra("exinfo", info),
                "com.huawei.wfd.permission.ACCESS_HW_P2P_WFD");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Layout check: after the six MAC bytes and six zero bytes come 0xdd, then a length of 16,
     * which counts the bytes after it: OUI 3 + feature 1 + TLV 6 + TLV 3 + TLV 3. That makes 30
     * bytes in all.
     */
    @Test
    public void aSinksInformationElementGivesItsIdAndCapabilitiesAndAShortOneIsDropped() {
        // The sink's MAC, six leading bytes, then the vendor element: mark, length, OUI, feature,
        // and the TLVs device id 0x02, capability 0x42 (DLNA over P2P and Cast+) and type 0x01.
        byte[] info = {0x02, 0x11, 0x22, 0x33, 0x44, 0x55, 0, 0, 0, 0, 0, 0, (byte) 0xdd, 16, 0x00, (byte) 0xe0,
            (byte) 0xfc, (byte) 0x81, 0x02, 4, 0x12, 0x34, 0x56, 0x78, 0x42, 1, 0x41, 0x01, 1, 0x05};
        sendExtraInfo(info);
        // A cut-off element for the same sink is dropped and does not replace the whole one.
        sendExtraInfo(Arrays.copyOf(info, 17));

        MiraCastDisplay tv = scanForTv();
        // The four device-id bytes 12 34 56 78 come back as the hex string "12345678".
        assertEquals("12345678", tv.getUdid());
        // The capability value byte 0x41 must come out as 8 | 2048 = 2056.
        assertEquals(8 | 2048, tv.getCapability());
        // The type TLV's single value byte 0x05 becomes the sub-type.
        assertEquals(5, tv.getDeviceSubType());
    }
}
