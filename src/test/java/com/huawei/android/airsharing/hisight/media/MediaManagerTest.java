package com.huawei.android.airsharing.hisight.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.channel.ChannelManager;
import com.huawei.android.airsharing.hisight.channel.LoopbackSink;
import com.huawei.android.airsharing.hisight.encoder.HostVideoEncoder;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.ParamInfo;
import com.huawei.android.airsharing.looper.Utils;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaManagerTest {
    private static final int CTR = 1;
    // What the host's AAC encoder makes of every block of sound: a 6-byte frame.
    private static final byte[] AAC_FRAME = {0x21, 0x10, 0x04, 0x60, (byte) 0x8c, 0x1c};

    private final Set<String> events = ConcurrentHashMap.newKeySet();
    private MediaManager media;
    private Socket video;
    private Socket audio;

    @Before
    public void castPlusSinkWithAudio() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: the phone's encoders, the sound it plays, and the locked screen that
        // spares the virtual display a redraw window.
        HostVideoEncoder.install();
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
                    in.position(in.limit());
                    out.put(AAC_FRAME);
                }));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        DftManager.getInstance().init(app);

        HiSightDevice device = LoopbackSink.device(7);
        ParamInfo params = new ParamInfo();
        params.setDeviceType(7);
        params.setVideoWidth(1280);
        params.setVideoHeight(720);
        params.setFps(30);
        params.setGop(30);
        params.setCodecs(1);
        params.setBitrate(4000000);
        params.setMinBitrate(2000000);
        params.setMaxBitrate(8000000);
        params.setSinkType(2);
        params.setSourceType(CTR);

        // As the session prepares the media module and opens its channels.
        media = new MediaManager(app, new MediaEventRecorder(events), DftManager.getInstance());
        media.setSupportAudio(true);
        media.setup(device, params);
        ChannelManager channels = LoopbackSink.channels(app, device);
        channels.setSupportAudio(true);
        int clientPort;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            clientPort = free.getLocalPort();
        }
        int tsPort = channels.openMediaChannel(params, media.getChannelListener(), media.getPeerListener(), clientPort);
        assertTrue(media.start());

        // The sink's video stream comes from the port it named in SETUP, its audio from another.
        video = new Socket();
        video.bind(new InetSocketAddress(LoopbackSink.HOST, clientPort));
        video.connect(new InetSocketAddress(LoopbackSink.HOST, tsPort));
        audio = new Socket(LoopbackSink.HOST, tsPort);
        audio.setSoTimeout(10000);
    }

    @After
    public void stop() throws Exception {
        media.stop();
        video.close();
        audio.close();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void encodedSoundReachesTheSinkAsRtp() throws Exception {
        assertTrue(media.play());
        DataInputStream in = new DataInputStream(audio.getInputStream());
        byte[] rtp = new byte[in.readInt()];
        in.readFully(rtp);

        assertEquals((byte) 0x80, rtp[0]);
        // the first packet of an AAC frame: marker and payload type 97
        assertEquals((byte) (0x80 | 97), rtp[1]);
        // PES of the first audio stream after the 12-byte RTP header
        assertArrayEquals(new byte[] {0, 0, 1, (byte) 0xC0}, Arrays.copyOfRange(rtp, 12, 16));
        byte[] frame = ApiUtil.decrypt(CTR, Arrays.copyOfRange(rtp, 12 + 14, rtp.length), LoopbackSink.SESSION_KEY);
        // an ADTS header of AAC LC at 48 kHz, stereo, with the frame's length, then the frame
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x4C, (byte) 0x80, 0x01, (byte) 0xBF, (byte) 0xFC},
                Arrays.copyOf(frame, 7));
        assertArrayEquals(AAC_FRAME, Arrays.copyOfRange(frame, 7, frame.length));

        // Video (its encoder resumed) and audio (its capture running) are both ready, and both
        // channels are up: the session may report playing.
        long deadline = System.currentTimeMillis() + 5000;
        while (events.size() < 3 && System.currentTimeMillis() < deadline) {
            TimeUnit.MILLISECONDS.sleep(20);
        }
        assertEquals(Set.of("video ready", "audio ready", "channels"), events);
    }

    @Test
    public void screenResizeReachesRemoteControl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DisplayMetrics screen = Utils.getRealDisplayMetrics(app);
        // The window manager's resize broadcast, under its permission.
        shadowOf(app).grantPermissions("huawei.intent.permissions.APS_RESOLUTION_CHANGE_ACTION");
        app.sendBroadcast(
                new Intent("huawei.intent.action.APS_RESOLUTION_CHANGE_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("resized " + screen.widthPixels + "x" + screen.heightPixels));
    }
}
