/*
 * Bridges Java and the native screen-sharing client engine. Loading the class loads its libraries,
 * and the native methods connect, start and stop the stream, set the surface and send messages.
 * The engine calls back into EngineEventCB and EnginePreviewFrameCB. One shared instance from
 * getInstance holds a single sink event listener and a single frame listener, and each callback
 * forwards to its listener only when one is set.
 */
package com.huawei.android.airsharing.screen;

import android.os.Build;
import android.view.Surface;

import com.huawei.android.airsharing.util.IICLOG;
import com.huawei.android.airsharing.util.UtilMethod;

public class ScreenEngineClientJni {
    // JNI callback method's name
    public static final String FUNC_NAME_FRAME_CB = "EnginePreviewFrameCB";
    public static final String FUNC_NAME_EVENT_CB = "EngineEventCB";

    public static final String CLIENT_VERSION = "002.000";
    private static final String TAG = ScreenEngineClientJni.class.getSimpleName();

    private final IICLOG mLog = IICLOG.getInstance();
    private static ScreenEngineClientJni mStNsJni;
    private IOnSinkEngineEventListener mOnSinkEngineEventListener;
    private IOnEnginePreviewFrameCB mOnEnginePreviewFrameCB;

    private int SDK_VERSION = Build.VERSION.SDK_INT;

    static {
        UtilMethod.loadLibrary("live555_sdk");
        UtilMethod.loadLibrary("nsffmpeg_sdk");
        UtilMethod.loadLibrary("hmp_client_sdk");
    }

    /**
     * Creates the instance on the first call; later calls return that same object, together with
     * any listeners already set on it.
     */
    public static ScreenEngineClientJni getInstance() {
        if (null == mStNsJni) {
            mStNsJni = new ScreenEngineClientJni();
        }

        return mStNsJni;
    }

    public void setIOnSinkEngineEventListener(IOnSinkEngineEventListener sl) {
        mOnSinkEngineEventListener = sl;
    }

    /**
     * Forwards type and text to the listener from setIOnSinkEngineEventListener; with none set the
     * event is only logged.
     */
    public void EngineEventCB(int type, String strEvent, int length) {
        mLog.d(TAG, "[EngineControlJni]Enter EngineEventCB, type:" + type + "msg:" + strEvent);
        if (null != mOnSinkEngineEventListener) {
            mOnSinkEngineEventListener.onDealNowSharingJniCallback(type, strEvent);
        } else {
            mLog.d(TAG, "null == mOnSinkEngineEventListener");
        }
    }

    public void setIOnEnginePreviewFrameCB(IOnEnginePreviewFrameCB ms) {
        mOnEnginePreviewFrameCB = ms;
    }

    /**
     * The frame is cast to byte[], so the engine must pass a byte array; a null frame or no
     * listener drops it silently.
     */
    public void EnginePreviewFrameCB(Object frame, int frameLen, int isKeyFrame, int frameType, int timestamp, int duration, int sequence) {
        mLog.d(TAG, "EnginePreviewFrameCB: data = " + frame);
        if ((null != frame) && (null != mOnEnginePreviewFrameCB)) {
            mOnEnginePreviewFrameCB.onDealMediaStreamCallback((byte[]) frame, frameLen,
                isKeyFrame, frameType, timestamp, duration, sequence);
        }
    }

    public native int connectServer(int serverType, String serverIP, int serverPort, String serverPwd);

    public native int disconnectServer(int type);

    public native int startHmpc(String rtspUrl);

    public native int stopHmpc();

    public native int setSurface(Surface surface);

    public native String getServerList();

    public native int regEventCB(String funcName);

    public native int regPreviewFrameCB(String funcName);

    public native int sendMessage(int msgType, String data1, int data2, int data3,
        String data4, Object data);

    public native String getRtspURL();

}
