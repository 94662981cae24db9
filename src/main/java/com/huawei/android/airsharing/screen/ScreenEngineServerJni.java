package com.huawei.android.airsharing.screen;

import com.huawei.android.airsharing.util.IICLOG;
import com.huawei.android.airsharing.util.UtilMethod;

public class ScreenEngineServerJni {
    // Version info
    public final static String SERVER_VERSION = "002.000";

    // Message types
    public static final int EMSG_TYPE_ERRER = 1000;
    public static final int MSG_TYPE_NOTIFY_DEVICE_UP = 100;
    public static final int MSG_TYPE_NOTIFY_DEVICE_DOWN = 101;
    public static final int MSG_TYPE_NOTIFY_DEVICE_UPDOWN = 102;
    private static final String TAG = ScreenEngineServerJni.class.getSimpleName();

    private final IICLOG mLog = IICLOG.getInstance();
    private static ScreenEngineServerJni mStNsJni;
    private IOnSourceEngineEventListener mOnSourceEngineEventListener;

    static {
        UtilMethod.loadLibrary("nsffmpeg_sdk");
        UtilMethod.loadLibrary("hmp_server_sdk");
    }

    public static ScreenEngineServerJni getInstance() {
        if (null == mStNsJni) {
            mStNsJni = new ScreenEngineServerJni();
        }
        return mStNsJni;
    }

    public void setIOnSourceEngineEventListener(IOnSourceEngineEventListener sl) {
        mOnSourceEngineEventListener = sl;
    }

    /**
     * Unlike the client side, an event arriving with no source listener set is dropped without a
     * log entry. length is not forwarded.
     */
    public void EngineEventCB(int type, String strEvent, int length) {
        mLog.d(TAG, "[EngineControlJni]Enter EngineEventCB, type:" + type + "msg:" + strEvent);
        if (null != mOnSourceEngineEventListener) {
            mOnSourceEngineEventListener.onDealNowSharingJniCallback(type, strEvent);
        }
    }

    // Start the engine server.
    public native int startHmps(String cfgPath, String rootPath, int keylen);

    // Stop the engine server.
    public native int stopHmps();

    // pause the engine server.
    public native int pauseHmps();

    // resume the engine server.
    public native int resumeHmps();

    // Set the root virtual path of the media data.
    public native int setRootVirtualPath(String v_path);

    // Register the jni callback to receive event from HMPS
    public native int regEventCB(String cbName);

    // Set display device name of the server.
    public native int setHmpName(String dispName);

    // Set the password of the server.
    public native int setServerPwd(String password);

    // Get the port of the server.
    public native int getServerPort();

    // Get the port of the web server.
    public native int getServerWebPort();

    // Get the device count.
    public native int getDeviceCount();

    // Get the All device count.
    public native int getAllDeviceCount();

    // Set system property to HMPS.
    public native int setSystemProperty(String sPropName,  String sPropValue);

    // Get system property from HMPS.
    public native String getSystemProperty(String propName);

    // Send Message to the server engine.
    public native int sendMessage(int msgType, int data1, int data2, String data3, Object data4);
}
