package com.selnelor.android.tvapi;

import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.view.Surface;

import com.selnelor.android.tvapi.impl.AtvChannelImpl;
import com.selnelor.android.tvapi.impl.AudioImpl;
import com.selnelor.android.tvapi.impl.CastImpl;
import com.selnelor.android.tvapi.impl.CusExImpl;
import com.selnelor.android.tvapi.impl.FactoryImpl;
import com.selnelor.android.tvapi.impl.HdmiCECImpl;
import com.selnelor.android.tvapi.impl.HdmiTxImpl;
import com.selnelor.android.tvapi.impl.PCSettingImpl;
import com.selnelor.android.tvapi.impl.PictureImpl;
import com.selnelor.android.tvapi.impl.SourceManagerImpl;
import com.selnelor.android.tvapi.impl.SystemSettingImpl;
import com.selnelor.android.tvapi.impl.Video3DImpl;
import com.selnelor.android.tvapi.common.Marker;
import com.selnelor.android.tvapi.util.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide entry to the TV native layer. One lazily created instance forwards Parcel commands
 * through native_invoke and routes native events to an EventHandler.
 */
public class HitvManager {
    public static final String TAG = "HiMW_HitvManager";
    public static final int HI_TV_EVT_VOLUME_HDMIARC = 0x70005;
    public static final int HI_TV_EVT_TIF_CEC_MESSAGE = 0x80009;
    static {
        // Runs once when the class loads, so native_init has completed before any instance exists
        // or any native call is made.
        System.loadLibrary("hi_tv_jni");
        native_init();
    }
    @SuppressWarnings("unused")
    private long mNativeContext; //accessed by native methods
    @SuppressWarnings("unused")
    private EventHandler mEventHandler;
    private static HitvManager hitvManager = null;
    /**
     * Maps an event code (a boxed int) to the listeners registered for it. EventHandler looks
     * lists up by msg.what.
     */
    Map mListnerMap;
    public final int invoke(Parcel request, Parcel reply) {
        return native_invoke(request,reply);
    }
    /**
     * Synchronized so that concurrent first calls create only one instance, which means
     * native_setup runs once.
     */
    public static synchronized HitvManager getInstance() {
        if (hitvManager ==null){
            hitvManager = new HitvManager();
        }
        return hitvManager;
    }
    private HitvManager(){
        Looper looper;
        // Events are dispatched on the calling thread's looper if it has one, otherwise on the
        // main looper. With neither, native events are only logged.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
        // A weak reference alone does not keep the manager reachable.
        native_setup(new WeakReference<HitvManager>(this));
        mListnerMap = new ConcurrentHashMap();
    }
    /**
     * Unlike getInstance, this never creates the instance, so it returns null before the first
     * getInstance call.
     */
    public static HitvManager getHitvManagerValue() {
        return hitvManager;
    }
    /**
     * Duplicates are allowed, so the same listener registered twice under one code gets two
     * entries.
     */
    public void registerListener(int what, Marker tvListener){
        List list = (List)mListnerMap.get(what);
        if(list != null){
            list.add(tvListener);
        }else{
            List newList = new ArrayList();
            newList.add(tvListener);
            Object previous = mListnerMap.put(what, newList);
            if(previous!=null){
                LogUtils.error(TAG,"put to mListnerMap failed.");
            }
        }
    }
    /**
     * Removes one occurrence per call. An unknown code or listener is ignored.
     */
    public void unregisterListener(int what,Marker tvListener){
        List list = (List)mListnerMap.get(what);
        if(list != null && list.contains(tvListener)){
            list.remove(tvListener);
        }
    }
    public long getNativeContext() {
        return mNativeContext;
    }

    public Video3D getVideo3D() {
        return Video3DImpl.getInstance();
    }

    public Audio getAudio() {
        return AudioImpl.getInstance();
    }

    public Factory getFactory() {
        return FactoryImpl.getInstance();
    }

    public HdmiCEC getHdmiCEC() {
        return HdmiCECImpl.getInstance();
    }

    public PCSetting getPCSetting() {
        return PCSettingImpl.getInstance();
    }

    public Picture getPicture() {
        return PictureImpl.getInstance();
    }

    public SourceManager getSourceManager() {
        return SourceManagerImpl.getInstance();
    }

    public SystemSetting getSystemSetting() {
        return SystemSettingImpl.getInstance();
    }

    public AtvChannel getAtvChannel() {
        return AtvChannelImpl.getInstance();
    }

    public HdmiTx getHdmiTx() {
        return HdmiTxImpl.getInstance();
    }

    public CusEx getCusEx() {
        return CusExImpl.getInstance();
    }

    // called from native code to hand events to the event handler
    @SuppressWarnings("unused")
    private static void postEventFromNative(Object tiref, int what,
                                            int arg1, int arg2, Parcel obj) {
        // Dispatch always goes through the static instance; tiref is not read.
        if(hitvManager.mEventHandler == null){
            LogUtils.error(TAG,"postEventFromNative:mEventHandler is null.");
        }else{
            LogUtils.info(TAG,"postEventFromNative begin, what="+what);

            // what, arg1, arg2 and the Parcel pass unchanged into the Message, which is handled
            // later on the handler's looper thread.
            Message msg = hitvManager.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            hitvManager.mEventHandler.sendMessage(msg);
            // These two event codes are logged at verbose level, all others at info.
            if (what == HI_TV_EVT_VOLUME_HDMIARC || what == HI_TV_EVT_TIF_CEC_MESSAGE)
            {
                LogUtils.verbose(TAG,"postEventFromNative: sendMessage what="+Integer.toHexString(what));
            }
            else
            {
                LogUtils.info(TAG,"postEventFromNative: sendMessage what="+Integer.toHexString(what));
            }
        }
    }

    public final native int  native_setVideoDisplay(Surface surface);
    public final native int native_clearVideoDisplay(Surface surface);
    public final native int  native_setCCSurface(Surface surface);
    public final native int native_setTTXSurface(Surface surface);
    public final native int native_invoke(Parcel request, Parcel reply);
    private static final native void native_init();
    private final native void native_setup(Object mirectv_this);

    public Cast getCast() {
        return CastImpl.getInstance();
    }

    /**
     * The excuteCommandSet overloads write cmd, then each parameter as an int, and return invoke's
     * status. The reply is never read.
     */
    public int excuteCommandSet(int cmd) {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        request.writeInt(cmd);
        int status = invoke(request, reply);
        // Both parcels come from a pool and must not be touched after recycle.
        request.recycle();
        reply.recycle();
        return status;
    }
    public int excuteCommandSet(int cmd, int para1) {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        request.writeInt(cmd);
        request.writeInt(para1);
        int status = invoke(request, reply);
        request.recycle();
        reply.recycle();
        return status;
    }

    public int excuteCommandSet(int cmd, int para1, int para2) {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        request.writeInt(cmd);
        request.writeInt(para1);
        request.writeInt(para2);
        int status = invoke(request, reply);
        request.recycle();
        reply.recycle();
        return status;
    }

    public int excuteCommandSet(int cmd, int para1, int para2, int para3) {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        request.writeInt(cmd);
        request.writeInt(para1);
        request.writeInt(para2);
        request.writeInt(para3);
        int status = invoke(request, reply);
        request.recycle();
        reply.recycle();
        return status;
    }

    public int excuteCommandSetStr(int cmd, String returnStr) {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        request.writeInt(cmd);
        request.writeString(returnStr);
        int status = invoke(request, reply);
        request.recycle();
        reply.recycle();
        return status;
    }

    /**
     * The excuteCommandGet overloads ignore invoke's status and return the first int of the reply,
     * which must be read before recycle.
     */
    public int excuteCommandGet(int cmd) {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        request.writeInt(cmd);
        invoke(request, reply);
        int value = reply.readInt();
        request.recycle();
        reply.recycle();
        return value;
    }

    public int excuteCommandGet(int cmd, int para1) {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        request.writeInt(cmd);
        request.writeInt(para1);
        invoke(request, reply);
        int value = reply.readInt();
        request.recycle();
        reply.recycle();
        return value;
    }

    public int excuteCommandGet(int cmd, int para1, int para2) {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        request.writeInt(cmd);
        request.writeInt(para1);
        request.writeInt(para2);
        invoke(request, reply);
        int value = reply.readInt();
        request.recycle();
        reply.recycle();
        return value;
    }

    /**
     * Returns "" without reading the reply when invoke returns -1. Any other status reads a string
     * from the reply.
     */
    public String excuteCommandGetStr(int cmd) {
        String returnStr = "";
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        request.writeInt(cmd);
        if (invoke(request, reply) != -1) {
            returnStr = reply.readString();
        }
        request.recycle();
        reply.recycle();
        return returnStr;
    }

    /**
     * Returns true only when invoke's status is exactly 1. The reply is never read.
     */
    public boolean excuteCommandGetScreenShot(int width, int height, int enPixFormat, String filePathName, int pictureSize) {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        request.writeInt(width);
        request.writeInt(height);
        request.writeInt(enPixFormat);
        request.writeString(filePathName);
        request.writeInt(pictureSize);
        int status = getInstance().invoke(request, reply);
        request.recycle();
        reply.recycle();
        if (status == 0x01) {
            return true;
        }
        return false;
    }
}
