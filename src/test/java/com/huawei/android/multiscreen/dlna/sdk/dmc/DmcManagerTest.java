/*
 * Drives the DLNA controller side against renderers listed in the DlnaUniswitch.RENDERERS_PROPERTY
 * system property, each written as "name@host". startAndFind sets that property, starts the
 * singleton DlnaManager in DMC mode over Wi-Fi, and waits for the first device-up report; clearing
 * the property and searching again reports the renderer lost. Sync tests push media under PID,
 * then read transport state, position, volume and media reports from one queue through await,
 * which skips reports until one matches. tearDown exits the stack, removes the device listener and
 * clears the property, since all three outlive a single test.
 */
package com.huawei.android.multiscreen.dlna.sdk.dmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import com.huawei.android.multiscreen.dlna.sdk.common.DmsMediaInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.EMediaInfoType;
import com.huawei.android.multiscreen.dlna.sdk.common.ESyncFailedType;
import com.huawei.android.multiscreen.dlna.sdk.common.ETransportState;
import com.huawei.android.multiscreen.dlna.sdk.common.MediaInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.PlayerStateChangedListener;
import com.huawei.android.multiscreen.dlna.sdk.common.PositionInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.TransportStateInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.VolumeInfo;
import com.huawei.android.multiscreen.dlna.sdk.dlnamanager.DlnaManager;
import com.huawei.android.multiscreen.dlna.sdk.dlnamanager.EDlnaInitMode;
import com.huawei.android.multiscreen.dlna.sdk.dlnamanager.IDlnaManager;
import com.huawei.android.multiscreen.dlna.sdk.jni.DlnaUniswitch;
import com.huawei.android.multiscreen.dlna.sdk.networkmanager.DlnaNetworkInfo;
import com.huawei.android.multiscreen.dlna.sdk.networkmanager.ENetworkType;
import com.huawei.android.multiscreen.dlna.sdk.util.Util;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Search, control and sync through the SDK, with the renderers named by the stand-in's setting.
 */
@RunWith(RobolectricTestRunner.class)
public class DmcManagerTest {
    /**
     * Passed to startSync and push; transport reports carry it back, so await matches text such as
     * "4321 PLAYING".
     */
    private static final int PID = 4321;

    private final IDlnaManager dlnaManager = DlnaManager.getInstance();

    /**
     * Devices reported up, in arrival order, which the test thread reads with a timeout.
     */
    private final BlockingQueue<IRemoteDevice> up = new LinkedBlockingQueue<>();

    private final BlockingQueue<IRemoteDevice> down = new LinkedBlockingQueue<>();

    private final DeviceChangedListener deviceListener = new DeviceChangedListener() {
        @Override
        public void onDeviceUp(IRemoteDevice device) {
            up.add(device);
        }

        @Override
        public void onDeviceDown(IRemoteDevice device) {
            down.add(device);
        }
    };

    /**
     * Mixes four kinds of report in arrival order: position time strings, "pid state" strings,
     * volumes as Integer, and MediaInfo objects.
     */
    private final BlockingQueue<Object> states = new LinkedBlockingQueue<>();

    private final PlayerStateChangedListener stateListener = new PlayerStateChangedListener() {
        @Override
        public void onPositionChanged(PositionInfo positionInfo) {
            // Position arrives as an H:MM:SS string, which await parses with
            // Util.timeStr2TimeSecond or compares directly.
            states.add(positionInfo.getRelTime());
        }

        @Override
        public void onTransportStateChanged(TransportStateInfo info) {
            // The SDK changes the object in place later; keep what was told now.
            states.add(info.getPid() + " " + info.getTransportState());
        }

        @Override
        public void onVolumeChanged(VolumeInfo volumeInfo) {
            // Boxed to Integer so that await can match it with Integer.valueOf(30)::equals.
            states.add(volumeInfo.getCurrentVolume());
        }

        @Override
        public void onMediaChanged(MediaInfo mediaInfo) {
            // Keeps the MediaInfo object itself so that a test can read its URL.
            states.add(mediaInfo);
        }
    };

    @After
    public void tearDown() {
        dlnaManager.exitDlna();
        dlnaManager.getDmcManager().removeDeviceListener(deviceListener);
        // Clears the property so that the next test's startAndFind sets its own renderer list.
        System.clearProperty(DlnaUniswitch.RENDERERS_PROPERTY);
    }

    @Test
    public void aSearchShowsTheRendererAsADevice() throws Exception {
        // The part before "@" becomes the device name and the host after it is resolved to the
        // device's IP.
        IRemoteDevice device = startAndFind("Living room TV@localhost");

        assertTrue(device instanceof IRemoteDmrDevice);
        assertEquals("Living room TV", device.getName());
        // Compares against the resolved address of localhost, so the test holds whichever loopback
        // address it resolves to.
        assertEquals(InetAddress.getByName("localhost").getHostAddress(), device.getIP());
        assertTrue(dlnaManager.getDmcManager().getRemoteDmrDeviceList().contains(device));
        // getDeviceById returns the same instance that was reported up.
        assertSame(device, dlnaManager.getDmcManager().getDeviceById(device.getDeviceId()));
    }

    @Test
    public void aRendererThatGoesAwayIsReportedLost() throws Exception {
        IRemoteDevice device = startAndFind("Bedroom TV@localhost");

        // An empty list makes the next search find nothing, so the device found earlier is
        // reported down.
        System.setProperty(DlnaUniswitch.RENDERERS_PROPERTY, "");
        dlnaManager.getDmcManager().searchDevice();

        // poll returns null after 5 s with no report, which fails assertSame.
        assertSame(device, down.poll(5, TimeUnit.SECONDS));
        assertTrue(dlnaManager.getDmcManager().getRemoteDmrDeviceList().isEmpty());
    }

    @Test
    public void pushedMediaIsControlledAndItsStateSyncedBack() throws Exception {
        IDmcTransportController controller =
                ((IRemoteDmrDevice) startAndFind("Kitchen box@localhost")).getTransportController();
        controller.startSync(PID, stateListener, (type, message) -> { });
        try {
            MediaInfo media = new MediaInfo();
            media.setUrl("http://media.example/clip.mp4");
            media.setMediaInfoType(EMediaInfoType.VIDEO);

            assertEquals(EPushResult.SUCCESS, controller.push(PID, media, false));
            // Waits for PLAYING under this PID, then for a position of at least 1 s; for example,
            // "0:00:01" parses to 1.
            await((PID + " " + ETransportState.PLAYING)::equals);
            await(time -> time instanceof String && Util.timeStr2TimeSecond((String) time) >= 1);

            assertTrue(controller.pause());
            await((PID + " " + ETransportState.PAUSED_PLAYBACK)::equals);

            // The seek target is in H:MM:SS form, and a position report must equal it exactly.
            assertTrue(controller.seek("0:01:00"));
            await("0:01:00"::equals);

            assertTrue(controller.setVolume(30));
            await(Integer.valueOf(30)::equals);

            assertTrue(controller.stop());
            // After stop, the state is read from the controller directly rather than from the
            // queue.
            assertEquals(ETransportState.STOPPED, controller.getTransportStateInfo().getTransportState());
        } finally {
            // Ends the sync even when an assertion fails, before tearDown exits the stack.
            controller.stopSync();
        }
    }

    @Test
    public void aRendererLostDuringSyncIsReportedAsASyncFailure() throws Exception {
        IDmcTransportController controller =
                ((IRemoteDmrDevice) startAndFind("Study TV@localhost")).getTransportController();
        BlockingQueue<ESyncFailedType> failures = new LinkedBlockingQueue<>();
        controller.startSync(PID, stateListener, (type, message) -> failures.add(type));
        try {
            MediaInfo media = new MediaInfo();
            media.setUrl("http://media.example/song.mp3");
            media.setMediaInfoType(EMediaInfoType.AUDIO);
            assertEquals(EPushResult.SUCCESS, controller.push(PID, media, false));

            // Removing the renderer during a sync must bring a System sync failure within 5 s.
            System.setProperty(DlnaUniswitch.RENDERERS_PROPERTY, "");
            dlnaManager.getDmcManager().searchDevice();

            assertEquals(ESyncFailedType.System, failures.poll(5, TimeUnit.SECONDS));
        } finally {
            controller.stopSync();
        }
    }

    @Test
    public void theNextTrackWithAQueryInItsUrlIsReportedWhenItStarts() throws Exception {
        IDmcTransportController controller =
                ((IRemoteDmrDevice) startAndFind("Hall TV@localhost")).getTransportController();
        controller.startSync(PID, stateListener, (type, message) -> { });
        try {
            DmsMediaInfo first = new DmsMediaInfo();
            first.setUrl("http://media.example/intro.mp4");
            // The first track lasts 1 s, so it ends soon and the next track starts.
            first.setDuration("0:00:01");
            first.setMediaInfoType(EMediaInfoType.VIDEO);
            DmsMediaInfo next = new DmsMediaInfo();
            // The next URL carries a query with "?", "&" and "=", and the reported MediaInfo must
            // keep all of it unchanged.
            next.setUrl("http://media.example/play?id=7&format=mp4");
            next.setMediaInfoType(EMediaInfoType.VIDEO);

            assertEquals(EPushResult.SUCCESS, controller.push(PID, first, false));
            assertTrue(controller.setNextUri(next));

            // Skips the earlier media report for the first track until one carries the next
            // track's URL.
            await(media -> media instanceof MediaInfo
                    && "http://media.example/play?id=7&format=mp4".equals(((MediaInfo) media).getUrl()));
        } finally {
            controller.stopSync();
        }
    }

    private IRemoteDevice startAndFind(String renderer) throws InterruptedException {
        System.setProperty(DlnaUniswitch.RENDERERS_PROPERTY, renderer);
        dlnaManager.initContext(RuntimeEnvironment.getApplication());
        dlnaManager.getDmcManager().addDeviceListener(deviceListener);
        DlnaNetworkInfo network = new DlnaNetworkInfo();
        network.setNetworkType(ENetworkType.WIFI);
        dlnaManager.setCurrentActiveNetwork(network);
        assertTrue(dlnaManager.startDlna(EDlnaInitMode.DMC));
        // Takes the first device reported up within 5 s; null means none was found in that time.
        IRemoteDevice device = up.poll(5, TimeUnit.SECONDS);
        assertNotNull(device);
        return device;
    }

    /** Waits up to 5 s for a state, position or volume report that matches. */
    private void await(Predicate<Object> expected) throws InterruptedException {
        // One deadline covers all polls, so the total wait stays 5 s however many reports fail to
        // match.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        Object report;
        do {
            // Once the deadline has passed the timeout is zero or negative, so poll returns at
            // once, with null if the queue is empty.
            report = states.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
            // Null here means the deadline passed without any matching report.
            assertNotNull("no matching report", report);
        } while (!expected.test(report));
    }
}
