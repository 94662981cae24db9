/*
 * Checks that BitrateFpsManager lowers the bitrate by a rate while the SenderQueue backs up, and
 * raises it by a delta while the queue stays drained. Frames go from the packetizer into a
 * SenderQueue built with the manager's sender-queue listener. The manager reports through the
 * MetricsListener, whose two bitrate calls are recorded as strings in reports. The host encoder is
 * installed before the manager is built, and the manager is stopped before the queue.
 */
package com.huawei.android.airsharing.hisight.bitrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.hisight.encoder.HostVideoEncoder;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitrateFpsManagerTest {
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    private BitrateFpsManager manager;
    private SenderQueue queue;
    private RtpPacketizer packetizer;

    @Before
    public void videoQueueAt30Fps() {
        Application app = RuntimeEnvironment.getApplication();
        // Must run before the manager and queue are built, so their classes find the encoder when
        // they load.
        HostVideoEncoder.install();
        DftManager.getInstance().init(app);
        manager = new BitrateFpsManager(app, InetAddress.getLoopbackAddress().getHostAddress(), 30, new MetricsListener() {
            @Override
            public void changeBitrateByRate(String message, double rate) {
                reports.add("rate " + rate);
            }

            @Override
            public void changeBitrateByDelta(String message, int delta) {
                reports.add("delta " + delta);
            }

            @Override
            public void setBitrateByTemperature(String message, boolean value) {
            }

            @Override
            public void setSliceNum(String message, int value) {
            }

            @Override
            public void setFps(String message, int value) {
            }
        }, 7);
        queue = new SenderQueue(30, manager.getSenderQueueListener(), 1.0f, true, false);
        packetizer = new RtpPacketizer(queue, false, 0, null);
    }

    @After
    public void stop() {
        manager.stop();
        queue.stop();
    }

    @Test
    public void bitrateFallsWhileTheQueueFillsAndRisesWhileItStaysEmpty() throws Exception {
        // A sink that takes nothing: every new frame finds the last ones still queued.
        for (int frame = 0; frame < 12; frame++) {
            sendFrame(frame);
        }
        // Twelve frames with nothing taken give one rate report of 0.5.
        assertEquals("rate 0.5", reports.poll(5, TimeUnit.SECONDS));

        // A sink that keeps up: ten frames in a row find the queue empty.
        queue.clear();
        for (int frame = 0; frame < 10; frame++) {
            sendFrame(frame);
            // Taking the frame at once leaves the queue empty for the next one.
            queue.take();
        }
        // Ten frames meeting an empty queue give a raise of 500000.
        assertEquals("delta 500000", reports.poll(5, TimeUnit.SECONDS));
        // No second report within 200 ms: that run causes a single change.
        assertNull(reports.poll(200, TimeUnit.MILLISECONDS));
    }

    private void sendFrame(int frame) {
        // Timestamps step by 33333, a thirtieth of a second in microseconds: frame 0 gets 33333,
        // frame 11 gets 399996.
        long pts = (frame + 1) * 33333L;
        packetizer.packetize(RtpPacketizer.buildRtpPacket(27, pts, null, null), true,
                RtpPacketizer.buildPesPacket(224, null, pts, new byte[] {0, 0, 0, 1, 0x41}), true, false, pts);
    }
}
