/*
 * Drives an AudioEncoder on Robolectric shadows. A fake AAC codec turns each input buffer into
 * three output bytes, and a fake recorder returns up to readResult bytes per read. Packets from
 * the encoder's RtpPacketizer reach packets through the inner Queue, and recorded events reach
 * events, so each test waits on these two queues with timeouts. Both shadows are registered before
 * the encoder is built, and release clears the recorder source afterwards.
 */
package com.huawei.android.airsharing.hisight.audio.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioRecord;
import android.media.MediaFormat;

import com.huawei.android.airsharing.hisight.bitrate.HiSightSenderQueue;
import com.huawei.android.airsharing.hisight.bitrate.RtpPacket;
import com.huawei.android.airsharing.hisight.bitrate.RtpPacketizer;
import com.huawei.android.airsharing.hisight.media.MediaEventRecorder;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class AudioEncoderTest {
    private final BlockingQueue<RtpPacket> packets = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Volatile because the capture thread reads it while a test writes it. A negative value makes
     * each read report that error code.
     */
    private volatile int readResult = 4096;
    private AudioEncoder encoder;

    @Before
    public void hostSoundAndEncoder() {
        // The host's part: the sound the phone plays and its AAC encoder, whose input buffer holds less than a frame.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(1024, 8192, (in, out) -> {
                    // Marking the whole input consumed and writing three bytes gives every frame
                    // non-empty output, which the packetizer turns into a packet.
                    in.position(in.limit());
                    out.put(new byte[] {1, 2, 3});
                }));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Capped at size so a read never reports more than the caller's buffer holds: with
                // 4096 here and a 1024-byte request, 1024 comes back.
                return Math.min(readResult, size);
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        encoder = new AudioEncoder(app, 7, new RtpPacketizer(new Queue(), false, 0, null), new MediaEventRecorder(events), 0);
    }

    @After
    public void release() {
        encoder.release();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void suspendStopsTheFramesAndResumeBringsThemBack() throws Exception {
        assertTrue(encoder.resume());
        assertEquals("audio ready", events.poll(5, TimeUnit.SECONDS));
        assertNotNull(packets.poll(5, TimeUnit.SECONDS));

        assertTrue(encoder.suspend());
        // Drops packets produced before suspend took hold, so the next poll can only see output
        // made after it.
        packets.clear();
        // 300 ms with no packet stands for no frames while suspended.
        assertNull(packets.poll(300, TimeUnit.MILLISECONDS));

        assertTrue(encoder.resume());
        assertNotNull(packets.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void captureFailureIsAnEncoderError() throws Exception {
        readResult = AudioRecord.ERROR_INVALID_OPERATION;
        encoder.resume();
        // The capture thread may fail before resume has reported the audio side ready.
        assertEquals(Set.of("audio ready", "encoder error"),
                Set.of(events.poll(5, TimeUnit.SECONDS), events.poll(5, TimeUnit.SECONDS)));
    }

    private final class Queue implements HiSightSenderQueue {
        @Override
        public void enqueue(RtpPacket packet) {
            packets.add(packet);
        }

        @Override
        public RtpPacket take() {
            // Non-blocking: returns null when nothing is queued.
            return packets.poll();
        }

        @Override
        public void clear() {
        }

        @Override
        public void stop() {
        }
    }
}
