/*
 * Drives the remote control server's input path end to end: a socket plays the sink on the control
 * channel and writes encrypted UIBC packets, and what the server injects into the input manager is
 * caught by the InputDispatcher shadow and checked. connect() negotiates capabilities, starts the
 * server with start2 and opens the control channel; it runs before each test and again in the
 * reconnection test. packet() encrypts with the session key under the cipher that GCM picks, the
 * same value set as the sink type, so the server can decrypt what the test sends. Teardown closes
 * the socket first, then stops the server.
 */
package com.huawei.android.airsharing.hisight.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.input.InputManager;
import android.util.DisplayMetrics;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.channel.ChannelManager;
import com.huawei.android.airsharing.hisight.channel.ChannelType;
import com.huawei.android.airsharing.hisight.channel.LoopbackSink;
import com.huawei.android.airsharing.hisight.encoder.HostVideoEncoder;
import com.huawei.android.airsharing.hisight.media.CastMediaFormats;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.ParamInfo;
import com.huawei.android.airsharing.looper.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemoteControlServerTest.InputDispatcher.class)
public class RemoteControlServerTest {
    /**
     * One value serves twice: as the sink type in connect and as the cipher in packet, so what is
     * encrypted matches what is negotiated.
     */
    private static final int GCM = 2;

    /** The host's input dispatcher: takes what the app injects. */
    @Implements(InputManager.class)
    public static class InputDispatcher extends ShadowInputManager {
        /**
         * Static so the shadow and the test share it; it outlives a test, hence the clear in
         * setup.
         */
        static final BlockingQueue<InputEvent> INJECTED = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected boolean injectInputEvent(InputEvent event, int mode) {
            // The queue is unbounded, so add returns true and every injection reports success.
            return INJECTED.add(event);
        }
    }

    private Application app;
    private RemoteControlServer server;
    private Socket sink;
    private DisplayMetrics screen;

    @Before
    public void sinkConnects() throws Exception {
        // Clears events a previous test may have left in the static queue.
        InputDispatcher.INJECTED.clear();
        HostVideoEncoder.install();
        app = RuntimeEnvironment.getApplication();
        // as the player engine does when the app starts
        DftManager.getInstance().init(app);
        server = new RemoteControlServer(app, new RemoteControlListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }
        });
        connect();
    }

    /** One connection of the session, as the session prepares it. */
    private void connect() throws IOException {
        HiSightDevice device = LoopbackSink.device(7);
        // The sink takes every input the source offers for its type, with the GCM control cipher.
        ParamInfo params = new ParamInfo();
        params.setDeviceType(7);
        // Filling the params from the server's own capability makes the sink accept every input
        // the source offers; the assert checks UIBC is among them.
        server.getRemoteControllerCapability(params);
        assertTrue(params.isUibcSupported());
        params.setSinkType(GCM);
        screen = Utils.getRealDisplayMetrics(app);
        // The video size equals the real screen, so sink coordinates are screen coordinates, which
        // the touch tests compare within 1 pixel.
        params.setVideoWidth(screen.widthPixels);
        params.setVideoHeight(screen.heightPixels);
        server.start2(new CastMediaFormats(params, app), device, params);

        ChannelManager channels = LoopbackSink.channels(app, device);
        // listen returns the port to connect to; the server's channel listener and data callback
        // receive what the socket writes.
        sink = new Socket(LoopbackSink.HOST, channels.listen(ChannelType.CONTROL, server.getChannelListener(),
                server.getDataCallback()));
    }

    @After
    public void stop() throws IOException {
        // The sink closes before the server stops, as a sink leaving the session would.
        sink.close();
        server.stopServer();
    }

    @Test
    public void touchAndKeyFromSinkAreInjected() throws Exception {
        // left point down: one pointer, id 0, at a quarter of the width and half of the height
        int x = screen.widthPixels / 4;
        int y = screen.heightPixels / 2;
        // Bytes follow the touch() layout: type 0, body length 10 (1 count + 5 for the pointer + 4
        // timestamp), one pointer, id 0, x and y as big-endian shorts, timestamp 1. For a width of
        // 1080, x is 270, sent as 0x01 0x0E.
        send(0, new byte[] {0, 0, 10, 1, 0, (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y, 0, 0, 0, 1});
        MotionEvent touch = (MotionEvent) InputDispatcher.INJECTED.poll(5, TimeUnit.SECONDS);
        assertEquals(MotionEvent.ACTION_DOWN, touch.getAction());
        assertEquals(x, touch.getX(), 1f);
        assertEquals(y, touch.getY(), 1f);

        // left key down: KEYCODE_ENTER
        send(0, new byte[] {3, 0, 9, 0, 0, KeyEvent.KEYCODE_ENTER, 0, 0, 0, 0, 0, 0});
        // A record of type 3 with KEYCODE_ENTER in its sixth byte should come out as a key down.
        KeyEvent key = (KeyEvent) InputDispatcher.INJECTED.poll(5, TimeUnit.SECONDS);
        assertEquals(KeyEvent.ACTION_DOWN, key.getAction());
        assertEquals(KeyEvent.KEYCODE_ENTER, key.getKeyCode());
    }

    @Test
    public void fingersGoingDownAndOneLiftingAreInjectedAsValidEvents() throws Exception {
        int x = screen.widthPixels / 4;
        int y = screen.heightPixels / 2;
        // finger 0 goes down, then fingers 5 and 7 join it, then finger 0 lifts
        send(0, touch(0, 1, x, y, 0));
        // Type 2 records carry the full pointer set each time; the server infers what changed from
        // the ids that appear or vanish.
        send(0, touch(2, 2, x, y, 0, 5));
        send(0, touch(2, 3, x, y, 0, 5, 7));
        // Finger 0 is absent from this set, so it is the one lifting.
        send(0, touch(2, 4, x, y, 5, 7));
        assertEquals(MotionEvent.ACTION_DOWN, ((MotionEvent) InputDispatcher.INJECTED.poll(5, TimeUnit.SECONDS)).getAction());
        MotionEvent second = (MotionEvent) InputDispatcher.INJECTED.poll(5, TimeUnit.SECONDS);
        assertEquals(MotionEvent.ACTION_POINTER_DOWN, second.getActionMasked());
        // Finger 5 is the second pointer of the event, so its down has index 1.
        assertEquals(1, second.getActionIndex());
        assertEquals(MotionEvent.ACTION_POINTER_DOWN, ((MotionEvent) InputDispatcher.INJECTED.poll(5, TimeUnit.SECONDS)).getActionMasked());
        MotionEvent up = (MotionEvent) InputDispatcher.INJECTED.poll(5, TimeUnit.SECONDS);
        assertEquals(MotionEvent.ACTION_POINTER_UP, up.getActionMasked());
        // Finger 0 was first in the previous set, so its up has index 0.
        assertEquals(0, up.getActionIndex());
        // the two fingers left go on moving
        MotionEvent rest = (MotionEvent) InputDispatcher.INJECTED.poll(5, TimeUnit.SECONDS);
        // After the pointer up, fingers 5 and 7 stay down and are injected as one move with two
        // pointers.
        assertEquals(MotionEvent.ACTION_MOVE, rest.getAction());
        assertEquals(2, rest.getPointerCount());
    }

    @Test
    public void inputOfAnUnnegotiatedCategoryOrBadCipherIsDropped() throws Exception {
        // category 1 (HIDC) was not negotiated
        send(1, new byte[] {3, 0, 9, 0, 0, KeyEvent.KEYCODE_ENTER, 0, 0, 0, 0, 0, 0});
        // a payload that does not decrypt with the session key
        byte[] packet = packet(0, new byte[] {3, 0, 9, 0, 0, KeyEvent.KEYCODE_ENTER, 0, 0, 0, 0, 0, 0});
        // Flipping a bit of the last cipher byte makes the payload fail to decrypt with the
        // session key.
        packet[packet.length - 1] ^= 1;
        sink.getOutputStream().write(packet);
        // Both bad packets come before this BACK key, so the first key injected must be BACK.
        send(0, new byte[] {4, 0, 9, 0, 0, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, 0, 0});
        KeyEvent key = (KeyEvent) InputDispatcher.INJECTED.poll(5, TimeUnit.SECONDS);
        assertEquals(KeyEvent.KEYCODE_BACK, key.getKeyCode());
        // Nothing from the two dropped packets reached the input manager after BACK either.
        assertTrue(InputDispatcher.INJECTED.isEmpty());
    }

    @Test
    public void nextConnectionOfTheSessionIsServedToo() throws Exception {
        // Stops the first connection's server before the socket closes; connect then starts the
        // same server instance again, and teardown stops it once more.
        server.stopServer();
        sink.close();
        connect();
        send(0, new byte[] {3, 0, 9, 0, 0, KeyEvent.KEYCODE_HOME, 0, 0, 0, 0, 0, 0});
        KeyEvent key = (KeyEvent) InputDispatcher.INJECTED.poll(5, TimeUnit.SECONDS);
        assertEquals(KeyEvent.KEYCODE_HOME, key.getKeyCode());
    }

    /**
     * Flushes so each packet reaches the server without waiting for more writes.
     */
    private void send(int category, byte[] record) throws IOException {
        OutputStream out = sink.getOutputStream();
        out.write(packet(category, record));
        out.flush();
    }

    /** A generic touch record: type, body length, pointer count, each pointer (id, x, y), a timestamp. */
    private static byte[] touch(int type, int time, int x, int y, int... ids) {
        // Size is 8 + 5 per pointer: 1 type, 2 length, 1 count, 5 per pointer, 4 timestamp. The
        // length field leaves out type and itself: with 2 pointers the record is 18 bytes and says
        // 15.
        ByteBuffer record = ByteBuffer.allocate(8 + ids.length * 5).put((byte) type)
                .putShort((short) (5 + ids.length * 5)).put((byte) ids.length);
        for (int id : ids) {
            record.put((byte) id).putShort((short) x).putShort((short) y);
        }
        return record.putInt(time).array();
    }

    /** A UIBC packet: 4-byte header (version 0, category, total length), then the encrypted rest. */
    private static byte[] packet(int category, byte[] record) {
        // Six zero bytes go before the record in the plaintext that is encrypted.
        byte[] plain = ByteBuffer.allocate(6 + record.length).put(new byte[6]).put(record).array();
        byte[] cipher = ApiUtil.encrypt(GCM, plain, LoopbackSink.SESSION_KEY);
        // The length field counts the 4-byte header too: a 30-byte cipher gives a total of 34.
        return ByteBuffer.allocate(4 + cipher.length).put((byte) 0).put((byte) category)
                .putShort((short) (4 + cipher.length)).put(cipher).array();
    }
}
