package com.huawei.android.airsharing.uibc;

import android.content.Context;
import android.hardware.input.InputManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.android.airsharing.util.IICLOG;
import com.huawei.android.airsharing.util.UtilMethod;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The user input back channel of the LAN screen sharing. On the sink, the touches on the view that
 * shows the shared screen go to the source; on the source, they are injected into its screen.
 * The source is the hotspot the sink has joined (the server runs in AP mode), so the sink sends to
 * its Wi-Fi gateway. A touch travels as one datagram "action;x;y", x and y as fractions of the
 * view, so that the source scales it to its own display.
 */
public class UIBCSharingManager {
    private static final String TAG = UIBCSharingManager.class.getSimpleName();

    static final int UIBC_PORT = 7239;

    private static final int MAX_PACKET_LEN = 64;

    private final IICLOG mLog = IICLOG.getInstance();

    private final Context mContext;

    private volatile boolean mPaused;

    private DatagramSocket mSourceSocket;

    private DatagramSocket mSinkSocket;

    private ExecutorService mSinkSender;

    private View mView;

    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return sendTouch(view, event);
        }
    };

    public UIBCSharingManager(Context context) {
        mContext = context;
    }

    public boolean init() {
        mPaused = false;
        return true;
    }

    public void deInit() {
        stopSinkUtil();
        stopSourceUtil();
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }

    /**
     * Source: receives the sink's touches on UIBC_PORT until stopSourceUtil.
     */
    public synchronized void startSourceUtil() {
        if (mSourceSocket != null) {
            return;
        }
        try {
            mSourceSocket = new DatagramSocket(UIBC_PORT);
        } catch (IOException e) {
            mLog.e(TAG, "startSourceUtil cannot open port " + UIBC_PORT + ": " + e.getMessage());
            return;
        }
        final DatagramSocket socket = mSourceSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                receiveTouches(socket);
            }
        }, "UIBCSource").start();
    }

    public synchronized void stopSourceUtil() {
        if (mSourceSocket != null) {
            mSourceSocket.close();
            mSourceSocket = null;
        }
    }

    private void receiveTouches(DatagramSocket socket) {
        byte[] buffer = new byte[MAX_PACKET_LEN];
        long downTime = SystemClock.uptimeMillis();
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                break;
            }
            String[] fields = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).split(";");
            if (mPaused || fields.length != 3) {
                continue;
            }
            try {
                int action = Integer.parseInt(fields[0]);
                DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
                long now = SystemClock.uptimeMillis();
                if (action == MotionEvent.ACTION_DOWN) {
                    downTime = now;
                }
                MotionEvent event = MotionEvent.obtain(downTime, now, action,
                        Float.parseFloat(fields[1]) * metrics.widthPixels,
                        Float.parseFloat(fields[2]) * metrics.heightPixels, 0);
                event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                mContext.getSystemService(InputManager.class).injectInputEvent(event,
                        InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
                event.recycle();
            } catch (NumberFormatException e) {
                mLog.e(TAG, "bad touch from sink");
            }
        }
    }

    /**
     * Sink: sends the touches on the view given by setView to the source until stopSinkUtil.
     */
    public synchronized void startSinkUtil() {
        if (mSinkSocket != null) {
            return;
        }
        try {
            mSinkSocket = new DatagramSocket();
        } catch (IOException e) {
            mLog.e(TAG, "startSinkUtil cannot open a socket: " + e.getMessage());
            return;
        }
        mSinkSender = Executors.newSingleThreadExecutor();
        if (mView != null) {
            mView.setOnTouchListener(mTouchListener);
        }
    }

    public synchronized void stopSinkUtil() {
        if (mSinkSocket == null) {
            return;
        }
        if (mView != null) {
            mView.setOnTouchListener(null);
        }
        mSinkSender.shutdown();
        mSinkSocket.close();
        mSinkSocket = null;
    }

    public synchronized void setView(View view) {
        mView = view;
        if (mSinkSocket != null && view != null) {
            view.setOnTouchListener(mTouchListener);
        }
    }

    private synchronized boolean sendTouch(View view, MotionEvent event) {
        if (mSinkSocket == null || mPaused || view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        final DatagramSocket socket = mSinkSocket;
        final byte[] data = String.format(Locale.ROOT, "%d;%f;%f", event.getActionMasked(),
                event.getX() / view.getWidth(), event.getY() / view.getHeight()).getBytes(StandardCharsets.UTF_8);
        // Sockets stay off the main thread.
        mSinkSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.send(new DatagramPacket(data, data.length, getSourceAddress(), UIBC_PORT));
                } catch (IOException e) {
                    mLog.e(TAG, "send touch failed: " + e.getMessage());
                }
            }
        });
        return true;
    }

    private InetAddress getSourceAddress() throws IOException {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = (wifiManager == null) ? null : wifiManager.getDhcpInfo();
        if (dhcpInfo == null || dhcpInfo.gateway == 0) {
            throw new IOException("no source: not joined to a hotspot");
        }
        return InetAddress.getByName(UtilMethod.buildIpStr(dhcpInfo.gateway));
    }
}
