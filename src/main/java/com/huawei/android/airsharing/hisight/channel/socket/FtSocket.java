/*
 * Connects Java to the native jniFtSocket library. A static initializer loads the library when the
 * debug.vtp.switch property allows it, and supportVtp reports whether that worked. The native
 * methods create sessions and streams, send frame payloads with FrameInfo metadata, and set or get
 * StreamAttr options. Stream calls name their target by int session and stream ids. createServer
 * and createClient take a StreamListener, whose methods the native side calls back.
 */
package com.huawei.android.airsharing.hisight.channel.socket;

import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.reflect.SystemPropUtil;

// 与Fast Transmission网络库接口类，用于创建FastTransmission的Session，进行音视频/控制点数据的收发
public class FtSocket {
    private static final String TAG = "HiSight-M-FtSocket";
    private static boolean sIsSupportVtp = false;
    /**
     * Read once at class load and true when the property is unset. When it is false, the library
     * is never loaded and VTP stays unsupported.
     */
    private static final boolean IS_VTP_SWITCH = SystemPropUtil.getBoolean("debug.vtp.switch", true);
    public static final boolean PC_SUPPORT_VTP = SystemPropUtil.getBoolean("debug.vtp.pc", true);
    private static Logger sLog = Logger.getInstance();

    // 加载VTP动态库
    static {
        try {
            if (IS_VTP_SWITCH) {
                System.loadLibrary("jniFtSocket");
                // Has to come after loadLibrary, because it is a native method itself. If either
                // call throws UnsatisfiedLinkError, the catch leaves the flag false.
                registerNatives();
                sIsSupportVtp = true;
            } else {
                sIsSupportVtp = false;
            }
            sLog.i(TAG, "load jniFtSocket success.");
        } catch (UnsatisfiedLinkError error) {
            sLog.i(TAG, "load jniFtSocket error  " + error.getMessage());
            sIsSupportVtp = false;
        }
    }

    // 能力查询，是否支持VTP网络
    public static boolean supportVtp() {
        sLog.i(TAG, "sIsSupportVtp = " + sIsSupportVtp);
        // Check this before calling any native method here. If the library was not loaded, those
        // calls throw UnsatisfiedLinkError.
        return sIsSupportVtp;
    }

    // 注册函数
    private static native void registerNatives();

    // 创建session
    public static native int createSession(boolean isServer, String nicType);

    // 释放session
    public static native void removeSession(int sessionID);

    // 创建服务器stream
    public static native int createServer(int sessionID, int streamType, String streamName, int unused,
        StreamListener unused3);

    // 关闭stream
    public static native void closeStream(int sessionID, int streamID);

    // 创建客户端stream
    public static native int createClient(int sessionID, int streamType, String streamName, int unused,
        StreamListener unused3);

    // 打开stream
    public static native boolean openStream(int sessionID, int streamID, String streamName, int unused);

    // 套接字发送数据
    public static native boolean sendStream(int sessionID, int streamID, byte[] data, FrameInfo frameInfo);

    // 设置stream透传参数
    public static native boolean setOption(int sessionID, int streamID, int unused, StreamAttr unused3);

    // 获取stream透传参数
    public static native StreamAttr getOption(int sessionID, int streamID, String unused, int unused3);
}
