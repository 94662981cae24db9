package com.huawei.android.airsharing.hisight.remotecontrol;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.api.MessageListener;
import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.channel.Channel;
import com.huawei.android.airsharing.hisight.channel.ChannelCallback;
import com.huawei.android.airsharing.hisight.channel.DataCallback;
import com.huawei.android.airsharing.hisight.channel.Protocol;
import com.huawei.android.airsharing.hisight.channel.Request;
import com.huawei.android.airsharing.hisight.media.CastMediaFormats;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.ParamInfo;
import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.airsharing.reflect.ReflectDisplayManager;
import com.huawei.android.airsharing.reflect.ReflectTools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * RemoteControlServer class <br>
 * <br>
 * <ul>
 * <li>stand for remote control server instance.</li>
 * <li> processing the remote control data from the controller
 * then generate the corresponding key event  (left_point_down , left_point_up ,
 * left_key_down , left_key_up , left_move ) to the monitor.</li>
 * </ul>
 *
 */
public class RemoteControlServer extends HandlerThread {
    private static final int REMOTE_CONTROL_CALLBACK_START = 0x1;

    private static final int REMOTE_CONTROL_CALLBACK_DATA_RECEIVED = 0x2;

    private static final int REMOTE_CONTROL_CALLBACK_STOP = 0x3;

    private static final String TAG = "HiSight-RemoteControl";

    /**
     * sendData rejects packets of this length or shorter.
     */
    private static final int UIBC_MSG_MIN_LEN = 10;

    /**
     * Number of header bytes sent in the clear before the encrypted payload.
     */
    private static final int ENCRYPT_IGNORE_LEN = 4;

    /**
     * Used only in the log line after encryption.
     */
    private static final int AES_IV_LEN = 16;

    /**
     * Largest packet length sendData accepts.
     */
    private static final int UIBC_MSG_MAX_LEN = 512;

    /**
     * With the default height this gives a starting ratio of about 2.667 for both surfaces.
     */
    private static final int DEFAULT_DISPLAY_WIDTH = 1920;

    private static final int DEFAULT_DISPLAY_HEIGHT = 720;

    /**
     * Value written into the first payload byte before encryption.
     */
    private static final int SECRET_TYPE_NONE = 0;

    /**
     * Byte offsets, masks and shifts that RemoteControlEventParser reads the event records with.
     */
    static final int INDEX_0 = 0;
    static final int INDEX_1 = 1;
    static final int INDEX_2 = 2;
    static final int INDEX_3 = 3;
    static final int INDEX_4 = 4;
    static final int INDEX_5 = 5;
    static final int INDEX_6 = 6;
    static final int INDEX_7 = 7;
    static final int INDEX_8 = 8;
    static final int INDEX_9 = 9;
    static final int INT_128 = 128;
    static final int INT_255 = 255;
    static final int OFFSET_8 = 8;

    /**
     * Field sizes and offsets of the generic input records: four 4-byte ints at 3, 7, 11 and 15,
     * then the x offset at 19.
     */
    static final class AvDefs {
        static final int BYTE_LENGTH_2 = 2;
        static final int BYTE_LENGTH_4 = 4;
        static final int INDEX_2 = 2;
        static final int INDEX_3 = 3;
        static final int INDEX_7 = 7;
        static final int INDEX_11 = 11;
        static final int INDEX_15 = 15;
        static final int INDEX_19 = 19;
        static final int INT_255 = 255;
        static final int OFFSET_8 = 8;
        static final int OFFSET_16 = 16;
        static final int OFFSET_24 = 24;
    }

    static Logger sLog = Logger.getInstance();

    /**
     * Shared buffer of 50 input events.
     */
    static InputEvent[] pendingEvents = new InputEvent[50];

    /**
     * Input manager used to inject events.
     */
    InputManager inputManager;

    /**
     * Reflected InputManager#injectInputEvent method.
     */
    Method injectMethod;

    /**
     * Processor of remote control events, only set for PC devices.
     */
    MessageListener eventProcessor;

    /**
     * Name of the display the events are sent to.
     */
    private String mDisplayName;

    /**
     * Callbacks for remote control, such as start, stop.
     */
    RemoteControlListener callback;

    /**
     * DftManager instance <br>
     * <br>
     * <ul>
     * <li>In this context, it is used to record the device, projection screen information.</li>
     * </ul>
     */
    DftManager hiSightHelper;

    /**
     * keyguard manager, used to check whether the keyguard is locked.
     */
    KeyguardManager keyguardManager;

    /**
     * Context
     */
    Context mContext;

    /**
     * event parser, reset on each start of the server.
     */
    RemoteControlEventParser resetHelper = new RemoteControlEventParser(this);

    /**
     * multi path policy, enabled while the server is running.
     */
    MultiPathPolicy sessionTracker = new MultiPathPolicy();

    /**
     * Width of output surface of ours.
     */
    volatile int screenWidth = DEFAULT_DISPLAY_WIDTH;

    /**
     * Height of output surface of ours.
     */
    volatile int screenHeight = DEFAULT_DISPLAY_HEIGHT;

    /**
     * ratio of output surface of ours, that is width/height.
     */
    volatile float screenRatio = (float) screenWidth / screenHeight;

    /**
     * Width of display surface of remote controller, delivered from remote controller.
     */
    volatile int remoteWidth = DEFAULT_DISPLAY_WIDTH;

    /**
     * Height of display surface of remote controller, delivered from remote controller.
     */
    volatile int remoteHeight = DEFAULT_DISPLAY_HEIGHT;

    /**
     * ratio of display surface of remote controller, that is remoteWidth/remoteHeight.
     */
    volatile float remoteRatio = (float) remoteWidth / remoteHeight;

    /**
     * Current display id, 0 for default screen, -1431655681 for this server not attach to any virtual display.
     */
    volatile int displayId = -1431655681;

    /**
     * Current display device id, -1431655681 when not set.
     */
    volatile int deviceId = -1431655681;

    /**
     * Current hidc display device id, -1431655681 until the hidc device is found.
     */
    volatile int hidcDeviceId = -1431655681;

    /**
     * on-off of key event notification.
     */
    boolean keyEnabled = false;

    /**
     * whether remote controller can use touch or not.
     */
    boolean mouseEnabled = false;

    /**
     * status of the server, started or stopped.
     */
    private boolean started = false;

    /**
     * touch state of the remote controller.
     */
    PacketHeaderParser touchState = new PacketHeaderParser();

    /**
     * Handler work with RemoteControlThread
     */
    private Handler mHandler = null;

    /**
     * encryptionFlag
     */
    boolean encryptionEnabled = true;

    /**
     * mirror for source enable
     */
    boolean mirrorFlag = false;

    /**
     * current 16 bytes session key received from the controller.
     * transcoding,decode remote control msg
     */
    byte[] mSessionKeys = new byte[16];

    /**
     * the current type of device.
     */
    int mDeviceType = 0;

    /**
     * the current subtype of device.
     */
    int mDeviceSubtype = 0;

    /**
     * the sink type of the session, used for encryption.
     */
    int sessionCategory = 0;

    /**
     * current display mode supported by certain device.
     */
    int displayMode = 0;

    /**
     * current rotation angle's value of device.
     */
    int rotation = 0;

    /**
     * current virtual display mode.
     */
    int virtualDisplayMode = 0;

    /**
     * stand for HID(HUMAN INTERFACE DEVICE) library is loaded or not.
     */
    boolean hidcLoaded = false;

    /**
     * secret surface flag
     */
    boolean secureSurface = false;

    /**
     * virtual pc display status read from the secure settings
     */
    private int pcDisplayStatus = 0;

    /**
     * supported input types of remote control.
     */
    Map genericInputTypes = new ConcurrentHashMap(16);

    /**
     * Vendor types 0 to 7, filled with false in initEventTables.
     */
    Map vendorInputTypes = new ConcurrentHashMap(16);

    /**
     * current keyTypeMap of device.
     */
    private Map keyTypeMap = new ConcurrentHashMap(16);

    /**
     * current categoryInputTypes of device.
     */
    Map categoryInputTypes = new ConcurrentHashMap(16);

    /**
     * current eventsByDevice of device.
     */
    private Map eventsByDevice = new ConcurrentHashMap(16);

    /**
     * current event type of generic input.
     */
    private String[] genericEventNames = {
            "left_point_down", "left_point_up", "left_move", "left_key_down", "left_key_up", "zoom", "vertical_scroll",
            "horizontal_scroll", "rotate", "mouse_down", "mouse_up", "mouse_move", "vertical_wheel",
            "horizontal_wheel", "mouse"
    };

    /**
     * current event type of vendor input.
     */
    private String[] vendorEventNames = {
            "input_content", "input_focus", "virtualkey_back", "virtualkey_home", "virtualkey_recent_app",
            "virtualkey_quick_setting", "message_extend", "message_reserved"
    };

    /**
     * current event type of hidc input.
     */
    private String[] hidcEventNames = {
            "hidc_common"
    };

    /**
     * Events offered to device type 4, subtype 0.
     */
    private String[] hiCarEvents = {
            "left_point_down", "left_point_up", "left_move", "left_key_down", "left_key_up",
            "mouse_down", "mouse_up", "mouse_move"
    };

    /**
     * Events offered to device type 5, subtypes 0 and 51.
     */
    private String[] pcEvents = {
            "left_point_down", "left_point_up", "left_move", "left_key_down", "left_key_up",
            "mouse_down", "mouse_up", "mouse_move", "vertical_wheel", "horizontal_wheel",
            "input_content", "input_focus", "virtualkey_back", "virtualkey_home", "virtualkey_recent_app",
            "virtualkey_quick_setting", "message_extend", "message_reserved"
    };

    /**
     * Events offered to device types 7 and 8 with subtype 0.
     */
    private String[] castPlusEvents = {
            "left_point_down", "left_point_up", "left_move", "left_key_down", "left_key_up",
            "mouse_down", "mouse_up", "mouse_move", "vertical_wheel", "horizontal_wheel", "mouse",
            "input_content", "input_focus", "virtualkey_back", "virtualkey_home", "virtualkey_recent_app",
            "virtualkey_quick_setting", "message_extend", "message_reserved",
            "hidc_common"
    };

    /**
     * Events offered to device type 9, subtype 0.
     */
    private String[] limitedEvents = {
            "left_point_down", "left_point_up", "left_move", "left_key_down", "left_key_up",
            "virtualkey_back", "virtualkey_home",
    };

    /**
     * Transit layer, used for communication(receive channel data, send channel data) .<br>
     * You can think about this as a 'pipe' of channel.
     */
    Channel channel;

    /**
     * Listener of the channel state: on open the channel is kept and the server started,
     * on failure, close or message the server is stopped.
     */
    private ChannelCallback channelListener = new ChannelCallback() {

        @Override
        public void onChannelOpened(Channel channel) {
            RemoteControlServer.this.channel = channel;
            // Data over SOFTBUS is not encrypted; every other protocol is.
            encryptionEnabled = RemoteControlServer.this.channel.getRequest().getProtocol() != Protocol.SOFTBUS;
            // The session key from the channel request replaces the key copied during start2.
            mSessionKeys = channel.getRequest().getSessionKey();
            // The listener is told before the start message is queued to the work thread.
            callback.onStart();

            // send message to self to notify handler.
            sendMessage(REMOTE_CONTROL_CALLBACK_START);
        }

        @Override
        public void onConnectionFailed(Request request, int reason) {
            stopServer();
        }

        @Override
        public void onChannelClosed(Channel channel) {
            stopServer();
        }

        @Override
        public void onMessage(Channel channel, String json) {
            stopServer();
        }
    };

    /**
     * The data callback to notify RemoteControl DataReceiver when there's data available from HiSight channel.
     */
    private DataCallback mDataCallback = new DataReceiver(this);

    /**
     * Constructs a RemoteControlServer object with Context from an HiSight service.<br>
     * <br>
     * <ul>
     * <li>Handle all remote control the events and record current display surface size of output
     * surface  (display size of ours ),
     * display ratio, display ids. </li>
     * </ul>
     *
     * @param context  context from an HiSight service.
     * @param callback callbacks for remote control.
     */
    public RemoteControlServer(Context context, RemoteControlListener callback) {
        super(TAG);
        // A null context is only logged; construction continues without a keyguard manager or
        // multi path setup.
        if (context == null) {
            Log.e(TAG, "RemoteControlServer bad parameters ");
        }
        mContext = context;
        this.callback = callback;

        hiSightHelper = DftManager.getInstance();
        if (mContext != null) {
            Object tmp = mContext.getSystemService(Context.KEYGUARD_SERVICE);
            if (tmp instanceof KeyguardManager) {
                this.keyguardManager = ((KeyguardManager) tmp);
            }
            sessionTracker.initMultiPolicy(context.getPackageName());
        }

        initEventTables();
    }

    /**
     * used to parse all kinds of Hid/Hidc input by jni function.
     *
     * @param aByteArray input data.
     * @param byteRead   size of input data.
     * @return result of the native parser.
     */
    final native int parseHid(byte[] aByteArray, int byteRead);

    /**
     * Releases the hidc resources of the native library.
     */
    final native void closeHid();

    /**
     * Whether the keyguard is currently locked.
     */
    boolean isKeyguardLocked() {
        // Without a keyguard manager the device always counts as unlocked.
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    /**
     * Whether a cast plus or cast light device is in pc cast mode without the productive desktop.
     */
    boolean isCastPlusPcCast() {
        // True for types 7 and 8 in PC cast mode, unless the subtype is 2562 with the productive
        // desktop enabled.
        return (mDeviceType == 7 || mDeviceType == 8)
                && (mDeviceSubtype != 2562 || !UtilTools.isProductiveDesktopEnabled())
                && UtilTools.isPcCastMode();
    }

    /**
     * Creates a key event for the current device and display.
     *
     * @param action    key action.
     * @param keyCode   key code.
     * @param metaState meta state.
     * @param scanCode  scan code, only used for the normal pc display.
     * @return the key event.
     */
    KeyEvent createKeyEvent(int action, int keyCode, int metaState, int scanCode) {
        KeyEvent event;
        if (mDeviceType != 4) {
            int eventDeviceId;
            // The labelled block lets a found hidc device skip the fallback to deviceId below.
            // Once found, the id is cached in hidcDeviceId; until then every key event repeats the
            // device scan.
            findDevice: {
                if (hidcLoaded && mContext != null) {
                    if (hidcDeviceId != -1431655681) {
                        eventDeviceId = hidcDeviceId;
                    } else {
                        // look up the uhid device created by the hidc library
                        Object tmp = mContext.getSystemService(Context.INPUT_SERVICE);
                        if (tmp instanceof InputManager) {
                            int[] inputDeviceIds = ((InputManager) tmp).getInputDeviceIds();
                            for (int i = 0; i < inputDeviceIds.length; i++) {
                                eventDeviceId = inputDeviceIds[i];
                                InputDevice device = InputDevice.getDevice(eventDeviceId);
                                if (device != null) {
                                    String name = device.getName();
                                    sLog.verbose(TAG, "hidc device name : " + name);
                                    if ("castplus-uhid-device1".equals(name)) {
                                        hidcDeviceId = eventDeviceId;
                                        break findDevice;
                                    }
                                }
                            }
                        }
                        // No device with that name was found, so the event is sent with the
                        // generic device id.
                        eventDeviceId = deviceId;
                    }
                } else {
                    eventDeviceId = deviceId;
                }
            }
            // In virtual input mode the event must carry displayId so it reaches the virtual
            // display rather than the default one.
            if (isVirtualInputMode()) {
                // 257: keyboard input source
                event = ReflectTools.obtainKeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                        keyCode, 0, metaState, eventDeviceId, 0, 0, 257, displayId, null);
            } else {
                // The scan code is passed on only for a normal PC display; everywhere else it is
                // 0.
                int eventScanCode = isPcNormalDisplay() ? scanCode : 0;
                event = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, keyCode, 0,
                        metaState, eventDeviceId, eventScanCode, 0);
            }
        } else {
            // Device type 4 gets device id 0 and no input source, only the display id.
            event = ReflectTools.obtainKeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, keyCode,
                    0, metaState, 0, 0, 0, 0, displayId, null);
        }
        return event;
    }

    /**
     * Injects an input event through the reflected input manager.
     */
    void injectInputEvent(InputEvent event) {
        // Without the reflected manager or method the event is dropped after logging.
        if (inputManager != null && injectMethod != null) {
            try {
                sLog.verbose(TAG, "Cast plus DFX inputEvent:inject:" + System.currentTimeMillis()
                        + ", event = " + event);
                // Reflection errors are logged and the event is dropped; nothing is rethrown to
                // the caller.
                injectMethod.invoke(inputManager, event, 0);
            } catch (IllegalAccessException exception) {
                Log.e(TAG, " IllegalAccessException " + exception.toString());
            } catch (IllegalArgumentException exception) {
                Log.e(TAG, " IllegalArgumentException " + exception.toString());
            } catch (InvocationTargetException exception) {
                Log.e(TAG, " InvocationTargetException " + exception.toString());
            }
        } else {
            Log.e(TAG, "input manager or inject method is null");
        }
    }

    /**
     * Decrypts received data, returns an empty array on failure.
     */
    byte[] decryptData(int category, byte[] data, byte[] sessionKeys) {
        // A null or empty result becomes an empty array, so callers only need to check the length.
        byte[] plainData = ApiUtil.decrypt(category, data, sessionKeys);
        if (plainData == null || plainData.length == 0) {
            Log.e(TAG, "decrypt fail");
            plainData = new byte[0];
        }
        return plainData;
    }

    boolean isGenericInputTypeSupported(int type) {
        // A missing key and an explicit false are both unsupported, and both are reported.
        Boolean supported = (Boolean) genericInputTypes.get(type);
        boolean result;
        if (Boolean.TRUE.equals(supported)) {
            result = true;
        } else {
            hiSightHelper.reportRemoteControl(2, 8);
            result = false;
        }
        return result;
    }

    boolean isCategoryInputTypeSupported(int type) {
        Boolean supported = (Boolean) categoryInputTypes.get(type);
        boolean result;
        if (Boolean.TRUE.equals(supported)) {
            result = true;
        } else {
            hiSightHelper.reportRemoteControl(1, 7);
            result = false;
        }
        return result;
    }

    boolean isVendorInputTypeSupported(int type) {
        Boolean supported = (Boolean) vendorInputTypes.get(type);
        boolean result;
        if (Boolean.TRUE.equals(supported)) {
            result = true;
        } else {
            hiSightHelper.reportRemoteControl(2, 9);
            result = false;
        }
        return result;
    }

    /**
     * Releases the resources of the server. The work thread stays for the next start2 of this
     * session; the session quits it when it is destroyed.
     */
    void releaseServer() {
        // mContext is used without a null check here as well.
        sessionTracker.disableMultiPath(mContext.getPackageName(), String.valueOf(android.os.Process.myPid()));
        if (callback != null) {
            callback.onStop();
        }
        if (hidcLoaded) {
            closeHid();
            // The cached device id is cleared so the next session looks the hidc device up again.
            hidcDeviceId = -1431655681;
        }
        hidcLoaded = false;
    }

    /**
     * Sends a reset report to the hidc parser.
     */
    void resetHidc() {
        if (hidcLoaded) {
            // A six-byte report that is all zero except byte 2, passed with a length argument of
            // 0.
            byte[] resetData = new byte[6];
            Arrays.fill(resetData, (byte) 0);
            resetData[2] = 1;
            parseHid(resetData, 0);
        }
    }

    final void postData(byte[] settingData) {
        // mHandler is only created by start2, so data must not be posted before the server has
        // started.
        mHandler.obtainMessage(RemoteControlServer.REMOTE_CONTROL_CALLBACK_DATA_RECEIVED, settingData)
                .sendToTarget();
    }

    /**
     * Starts the remote control server.<br>
     * <br>
     * <ul><li>
     * Gets the InputManager and its inject method, records the screen and remote sizes, the device
     * type and the supported input types, then starts the work thread with its handler.
     * </li></ul><br>
     *
     * @param param media formats, including video width and height.
     * @param device source Hisight device information.
     * @param paramInfo parameters of rtsp.
     * @return status code of start result, always 0.
     */
    public final int start2(CastMediaFormats param, HiSightDevice device, ParamInfo paramInfo) {
        sLog.i(TAG, "start server " + device + ", param " + paramInfo);

        sLog.d(TAG, "uibc " + paramInfo.isUibcSupported() +
                ",generic=" + paramInfo.isGenericSupported() +
                ", hidc=" + paramInfo.isHidcSupported());

        // Both flags are reset on every start.
        keyEnabled = false;
        mouseEnabled = false;

        // Get the InputManager.
        try {
            // getInstance is static, so the receiver passed to invoke is ignored. On failure
            // inputManager stays null and every injection is only logged.
            Object tmp = InputManager.class.getMethod("getInstance").invoke(InputManager.class);
            if (tmp instanceof InputManager) {
                this.inputManager = ((InputManager) tmp);
                this.injectMethod = InputManager.class.getMethod("injectInputEvent",
                        InputEvent.class, Integer.TYPE);
            } else {
                Log.e(TAG, " get input manager failed");
            }
        } catch (IllegalAccessException | IllegalArgumentException
                | NoSuchMethodException | InvocationTargetException exception) {
            Log.e(TAG, " get inject method failed: " + exception.toString());
        }

        int displayWidth = param.getVideoWidth();
        int displayHeight = param.getVideoHeight();

        // A hiCar mirror uses the video size as the local screen size; every other device uses the
        // physical display metrics.
        if (device.getDeviceType() == 4) {
            // for hiCar, we use mirror model
            setScreenSize(displayWidth, displayHeight);
        } else if (mContext != null) {
            // for app display, we use real physical screen size
            DisplayMetrics metric = Utils.getRealDisplayMetrics(mContext);
            setScreenSize(metric.widthPixels, metric.heightPixels);
        }

        // The remote size always comes from the video format, for all device types.
        setRemoteSize(displayWidth, displayHeight);

        sessionCategory = paramInfo.getSinkType();
        // Exactly 16 bytes are copied into the existing array; a device key shorter than 16 bytes
        // throws.
        System.arraycopy(device.getSessionKey(), 0, mSessionKeys, 0, 16);

        // The display name chosen here is what updateDisplayId later matches against the system
        // displays.
        if (device.getDeviceType() == 4) {
            mDisplayName = "HiSightDisplay";
            mDeviceType = 4;
        } else if (device.getDeviceType() == 5) {
            mDisplayName = "HiSightPCDisplay";
            mDeviceType = 5;
            if (device.getDeviceSubtype() == 51) {
                // The subtype is only written on a match; otherwise it keeps the value from an
                // earlier start.
                mDeviceSubtype = 51;
            }
        } else if (device.getDeviceType() == 7) {
            mDisplayName = "CastPlusDisplay";
            mDeviceType = 7;
            if (paramInfo.getDeviceSubtype() == 2562) {
                mDeviceSubtype = 2562;
            }
        } else if (device.getDeviceType() == 8) {
            mDisplayName = "CastLightDisplay";
            mDeviceType = 8;
            if (paramInfo.getDeviceSubtype() == 2562) {
                mDeviceSubtype = 2562;
            }
        } else {
            // For other device types mDeviceType is not written and keeps its earlier value.
            mDisplayName = "HiSightDefaultDisplay";
        }

        // A cast plus device injects on the default display 0 with a fixed device id; other
        // devices keep the current displayId.
        if (isCastPlusDevice()) {
            deviceId = -1431654401;
            displayId = 0;
        } else {
            deviceId = -1431655681;
        }

        // The library is loaded before the tables are filled so hidcLoaded is already set when
        // events arrive.
        if (paramInfo.isHidcSupported()) {
            loadHidcLibrary();
        }

        Log.d(TAG, "initRemoteCtrlGlobalVariables mediaFormat " + param + " deviceType " + mDeviceType);

        // Category values: 0 for generic, 2 to 4 for vendor, 1 for hidc.
        if (!paramInfo.isUibcSupported()) {
            Log.e(TAG, "fillSupportCategoryType, no intersection exist");
        } else {
            if (paramInfo.isGenericSupported()) {
                addCategoryInputType(0);
            }
            if (paramInfo.isVendorSupported()) {
                addCategoryInputType(2);
                addCategoryInputType(3);
                addCategoryInputType(4);
            }
            if (paramInfo.isHidcSupported()) {
                addCategoryInputType(1);
            }
        }

        if (!paramInfo.isUibcSupported()) {
            Log.e(TAG, "fillSupportEventType, no intersection exist");
        } else {
            if (paramInfo.isGenericSupported()) {
                addGenericInputTypes(paramInfo);
            }
            if (paramInfo.isVendorSupported()) {
                addVendorInputTypes(paramInfo);
            }
        }

        pcDisplayStatus = 0;
        // The work thread and its handler are created once; later calls reuse them and only
        // refresh the other state.
        if (!started) {
            start();
            // getLooper waits until the thread has a looper and returns null only if the thread is
            // no longer alive.
            if (getLooper() == null) {
                Log.e(TAG, "looper == null");
            } else {
                mHandler = new RemoteControlHandler(this, getLooper());
            }
            started = true;
        } else {
            Log.e(TAG, "server already start");
        }

        hiSightHelper.recordRtspStream(remoteWidth, remoteHeight, screenWidth, screenHeight, paramInfo);
        hiSightHelper.setDeviceInfo(device);

        // mContext is used here without a null check, so start2 needs a non-null context.
        sessionTracker.enableMultiPath(mContext.getPackageName(), String.valueOf(android.os.Process.myPid()));
        // The event parser is reset on every start, also when the thread was already running.
        resetHelper.reset();
        return 0;
    }

    public final DataCallback getDataCallback() {
        return this.mDataCallback;
    }

    public final ChannelCallback getChannelListener() {
        return channelListener;
    }

    /**
     * add supported generic type events.
     */
    private void addGenericInputTypes(ParamInfo paramInfo) {
        int capListSize = paramInfo.getGenericCapList().size();
        for (int i = 0; i < capListSize; i++) {
            int genericType = convertStringToType((String) paramInfo.getGenericCapList().get(i));
            Log.e(TAG, "addGenericInputType, type:" + genericType);
            // Out-of-range or unknown values, including -1, are only logged; the type is still
            // recorded as supported.
            if (genericType > 15 || genericType < 0) {
                Log.e(TAG, "addGenericInputType bad parameter:" + genericType);
            }
            // Types above 4 are only logged for hiCar; they are still recorded.
            if (genericType > 4 && mDeviceType == 4) {
                Log.e(TAG, "addGenericInputType bad parameter for hiCar:" + genericType);
            }
            genericInputTypes.put(genericType, true);
        }
    }

    /**
     * add supported vendor type events.
     */
    private void addVendorInputTypes(ParamInfo paramInfo) {
        int capListSize = paramInfo.getVendorCapList().size();
        for (int i = 0; i < capListSize; i++) {
            int vendorType = convertStringToType((String) paramInfo.getVendorCapList().get(i));
            Log.e(TAG, "addVendorInputType, type:" + vendorType);
            // As for generic types, an out-of-range value is logged but still recorded.
            if (vendorType > 7 || vendorType < 0) {
                Log.e(TAG, "addVendorInputType bad parameter:" + vendorType);
            }
            vendorInputTypes.put(vendorType, true);
        }
    }

    /**
     * Generic and vendor names share the numbers 0 to 7, so the result only has meaning together
     * with the table it goes into. No name maps to 14, and "hidc_common" gives -1. A null string
     * throws.
     */
    private static int convertStringToType(String type) {
        // convert string type to int inner type
        int innerType = 0;
        switch (type) {
        case "input_content":
        case "left_point_down":
            break;
        case "left_point_up":
        case "input_focus":
            innerType = 1;
            break;
        case "left_move":
        case "virtualkey_back":
            innerType = 2;
            break;
        case "left_key_down":
        case "virtualkey_home":
            innerType = 3;
            break;
        case "left_key_up":
        case "virtualkey_recent_app":
            innerType = 4;
            break;
        case "zoom":
        case "virtualkey_quick_setting":
            innerType = 5;
            break;
        case "vertical_scroll":
        case "message_extend":
            innerType = 6;
            break;
        case "horizontal_scroll":
        case "message_reserved":
            innerType = 7;
            break;
        case "rotate":
            innerType = 8;
            break;
        case "mouse_down":
            innerType = 9;
            break;
        case "mouse_up":
            innerType = 10;
            break;
        case "mouse_move":
            innerType = 11;
            break;
        case "vertical_wheel":
            innerType = 12;
            break;
        case "horizontal_wheel":
            innerType = 13;
            break;
        case "mouse":
            innerType = 15;
            break;
        default:
            Log.e(TAG, "convertStringToType, unknown string.");
            innerType = -1;
            break;
        }
        return innerType;
    }

    /**
     * add supported category type.
     */
    private void addCategoryInputType(int type) {
        Log.e(TAG, "addCategoryInputType, type:" + type);
        // Range 0 to 4 matches the defaults set in initEventTables; other values are logged but
        // still stored.
        if (type > 4 || type < 0) {
            Log.e(TAG, "addCategoryInputType bad parameter:" + type);
        }

        // For hiCar only category 0 is expected; others are logged but still stored.
        if (type > 0 && mDeviceType == 4) {
            Log.e(TAG, "addCategoryInputType bad parameter for hiCar:" + type);
        }
        categoryInputTypes.put(type, true);
    }

    /**
     * Sets the processor of remote control events, only accepted for PC devices.
     *
     * @param processor processor of the remote control events.
     */
    public final void setEventProcessor(MessageListener processor) {
        Log.d(TAG, "setRemoteCtrlEventProcessor in");
        if (null == processor) {
            Log.e(TAG, "remotecontrolserver processor is null.");
        }

        // Only PC devices (type 5) accept a processor; for any other type the current one is kept.
        if (mDeviceType != 5) {
            Log.e(TAG, "sendRemoteCtrlData, deviceType not match," + mDeviceType);
        } else {
            eventProcessor = processor;
        }
    }

    /**
     * send cmd to remote controller by channel (hex bytes).
     *
     * @param eventType event Type
     * @param len       the len send events
     * @param aByte     The value is sent to the controller.
     * @return status, success:0, failed:-1
     */
    public final int sendData(int eventType, int len, byte[] aByte) {
        Log.d(TAG, "sendRemoteCtrlData in");
        int result = -1;

        if (mDeviceType != 5) {
            Log.e(TAG, "sendRemoteCtrlData, deviceType not match," + mDeviceType);
        } else if (len <= UIBC_MSG_MIN_LEN || len > UIBC_MSG_MAX_LEN) {
            Log.e(TAG, "sendRemoteCtrlData, msg len not valid.");
        } else if (eventType != 2 || aByte == null) {
            Log.e(TAG, "sendRemoteCtrlData, unknown event type or data is null.");
        } else {
            byte[] secDatas = null;
            byte[] sendBuffer;
            if (encryptionEnabled) {
                // Only the payload after the four header bytes is encrypted. For len 20 the buffer
                // is 16 bytes, copied from aByte[4..19].
                byte[] tmpBuffer = new byte[len - ENCRYPT_IGNORE_LEN];
                System.arraycopy(aByte, ENCRYPT_IGNORE_LEN, tmpBuffer, 0, tmpBuffer.length);

                // The first payload byte is cleared and set to SECRET_TYPE_NONE before encryption,
                // so the controller sees that value after decrypting.
                tmpBuffer[0] = (byte) (tmpBuffer[0] & 0);
                tmpBuffer[0] = (byte) (tmpBuffer[0] | SECRET_TYPE_NONE);

                long enctryptBegin = System.currentTimeMillis();
                secDatas = ApiUtil.encrypt(sessionCategory, tmpBuffer,
                        mSessionKeys);
                if (secDatas == null || secDatas.length == 0) {
                    Log.e(TAG, "encrypt fail");
                    secDatas = new byte[0];
                } else {
                    long encryptEnd = System.currentTimeMillis();
                    Log.d(TAG, "encryptData, timecost:" + (encryptEnd - enctryptBegin)
                            + ",before len:" + tmpBuffer.length + ",after len:" + secDatas.length);
                }

                if (secDatas == null || secDatas.length == 0) {
                    Log.e(TAG, "sendRemoteCtrlData, encrypt fail");
                    return -1;
                }

                sendBuffer = new byte[secDatas.length + ENCRYPT_IGNORE_LEN];
            } else {
                sendBuffer = new byte[len];
            }

            // The whole of aByte is copied so the four header bytes carry over; when encrypted,
            // the payload after them is overwritten by the ciphertext further down, and the header
            // bytes are then adjusted in place.
            System.arraycopy(aByte, 0, sendBuffer, 0, len);

            // Only bits 1 to 3 of the first header byte are kept from the caller; all other bits
            // end up zero.
            sendBuffer[0] = (byte) (sendBuffer[0] & 14);
            sendBuffer[0] = (byte) (sendBuffer[0] | 0);
            sendBuffer[0] = (byte) (sendBuffer[0] | 0);

            // The low seven bits of byte 1 are replaced by 2, the only event type this method
            // accepts.
            sendBuffer[1] = (byte) (sendBuffer[1] & (~0x7f));
            sendBuffer[1] = (byte) (sendBuffer[1] | 2);

            // Byte 4 is cleared here. When encrypted it is overwritten again by the first
            // ciphertext byte.
            sendBuffer[4] = (byte) (sendBuffer[4] & 0);
            sendBuffer[4] = (byte) (sendBuffer[4] | 0);

            if (encryptionEnabled && secDatas != null) {
                // length field of the header, then the encrypted payload
                sendBuffer[2] = (byte) ((secDatas.length + ENCRYPT_IGNORE_LEN) >> 8);
                sendBuffer[3] = (byte) (secDatas.length + ENCRYPT_IGNORE_LEN);
                System.arraycopy(secDatas, 0, sendBuffer, ENCRYPT_IGNORE_LEN, secDatas.length);

                sLog.i(TAG, "len + AES_IV_LEN - ENCRYPT_IGNORE_LEN = " + (len + AES_IV_LEN - ENCRYPT_IGNORE_LEN)
                        + "; secDatas.length = " + secDatas.length + "; (len + AES_IV_LEN) =" + (len + AES_IV_LEN)
                        + "; secDatas.length + ENCRYPT_IGNORE_LEN =" + (secDatas.length + ENCRYPT_IGNORE_LEN));
            }

            Channel currentChannel = channel;
            if (currentChannel != null) {
                currentChannel.write(sendBuffer);
            } else {
                sLog.e(TAG, "channel is null, send packet fail");
            }
            // 0 means the packet was built; it is still returned when no channel is open and
            // nothing was written.
            result = 0;
        }
        return result;
    }

    public final void stopServer() {
        Log.i(TAG, "Stop Receiver");
        // This clears the processor only when the device type is 5; for others the call just logs.
        setEventProcessor(null);

        /* clear cached session keys */
        byte[] sessionKeys = mSessionKeys;
        // The key bytes are overwritten in place so the array mSessionKeys points to holds only
        // zeros.
        if (sessionKeys != null) {
            for (int i = 0; i < sessionKeys.length; i++) {
                sessionKeys[i] = 0;
            }
        }
        // The tables go back to their initial state, so the next connection of this session
        // advertises its events again and starts with every input type off.
        eventsByDevice.clear();
        categoryInputTypes.clear();
        genericInputTypes.clear();
        vendorInputTypes.clear();
        initEventTables();

        // send message to self to notify handler.
        sendMessage(REMOTE_CONTROL_CALLBACK_STOP);
    }

    /**
     * updateDisplayID to set remote controller of virtualDisplay.
     */
    private void updateDisplayId() {
        if (mContext != null) {
            ReflectDisplayManager dm = new ReflectDisplayManager(mContext.getSystemService(Context.DISPLAY_SERVICE));
            Display[] dpy = dm.getDisplays();
            for (int i = 0; i < dpy.length; i++) {
                String name = dpy[i].getName();
                // The first display whose name matches wins; with no match displayId is left
                // unchanged.
                if (null != name && name.equals(mDisplayName)) {
                    displayId = dpy[i].getDisplayId();
                    Log.d(TAG, " getDisplayDeviceID displayId " + displayId + " displayName "
                            + name);
                    break;
                }
            }
        }
    }

    /**
     * to get user supported capability by paramInfo.
     *
     * @param paramInfo parameters of rtsp.
     */
    public final void getRemoteControllerCapability(ParamInfo paramInfo) {
        Log.d(TAG, "getRemoteControllerCapability, device type:" + paramInfo.getDeviceType());
        int majorDevice = paramInfo.getDeviceType();
        int minorDevice = paramInfo.getDeviceSubtype();

        /* for castPlus and castLight, ignore the sub-device type */
        if (majorDevice == 7 || majorDevice == 8) {
            // The table holds only subtype 0 for types 7 and 8, so any subtype would otherwise
            // find no events.
            minorDevice = 0;
        }

        Log.d(TAG, "getEventsbyDevice, majorDev:" + majorDevice + " minorDev:" + minorDevice);

        // Entries exist only for the pairs (4,0), (5,0), (5,51), (7,0), (8,0) and (9,0); any other
        // device gets the no-support branch.
        String[] events = (String[])
                eventsByDevice.get(new PairKey(this, majorDevice, minorDevice));

        if (events != null && events.length > 0) {
            // Names are appended to the lists in paramInfo; nothing is cleared first, so a second
            // call adds them again.
            for (int i = 0; i < events.length; i++) {
                if (isGenericEvent(events[i])) {
                    paramInfo.getGenericCapList().add(events[i]);
                } else if (isVendorEvent(events[i])) {
                    paramInfo.getVendorCapList().add(events[i]);
                } else if (isHidcEvent(events[i])) {
                    paramInfo.getHidcCapList().add(events[i]);
                } else {
                    Log.d(TAG, "getRemoteControllerCapability, invalid event");
                }
            }

            if (paramInfo.getGenericCapList() != null && !paramInfo.getGenericCapList().isEmpty()) {
                paramInfo.setGenericSupported(true);
                paramInfo.setUibcSupported(true);
            }

            if (paramInfo.getVendorCapList() != null && !paramInfo.getVendorCapList().isEmpty()) {
                paramInfo.setVendorSupported(true);
                paramInfo.setUibcSupported(true);
            }

            if (paramInfo.getHidcCapList() != null && !paramInfo.getHidcCapList().isEmpty()) {
                paramInfo.setHidcSupported(true);
                paramInfo.setUibcSupported(true);
            }
        } else {
            paramInfo.setUibcSupported(false);
            paramInfo.setGenericSupported(false);
            paramInfo.setVendorSupported(false);
            Log.d(TAG, "getRemoteControllerCapability, no events supported.");
        }
    }

    private boolean isGenericEvent(String event) {
        boolean gotIt = false;
        for (int i = 0; i < genericEventNames.length; i++) {
            if (genericEventNames[i].equals(event)) {
                gotIt = true;
                break;
            }
        }
        return gotIt;
    }

    private boolean isVendorEvent(String event) {
        boolean gotIt = false;
        for (int i = 0; i < vendorEventNames.length; i++) {
            if (vendorEventNames[i].equals(event)) {
                gotIt = true;
                break;
            }
        }
        return gotIt;
    }

    private boolean isHidcEvent(String event) {
        boolean gotIt = false;
        for (int i = 0; i < hidcEventNames.length; i++) {
            if (hidcEventNames[i].equals(event)) {
                gotIt = true;
                break;
            }
        }
        return gotIt;
    }

    private void setEventsByDevice(int majorDev, int minorDev, String[] events) {
        Log.d(TAG, "setEventsbyDevice, majorDev:" + majorDev + " minorDev:" + minorDev);
        eventsByDevice.put(new PairKey(this, majorDev, minorDev), events);
    }

    /**
     * Runs from the constructor and on every stop. Every known type starts as false, so the
     * support checks see an explicit false until start2 turns it on.
     */
    private void initEventTables() {
        // init eventsByDevice
        setEventsByDevice(4, 0, hiCarEvents);
        setEventsByDevice(5, 0, pcEvents);
        setEventsByDevice(5, 51, pcEvents);
        setEventsByDevice(8, 0, castPlusEvents);
        setEventsByDevice(7, 0, castPlusEvents);
        setEventsByDevice(9, 0, limitedEvents);

        // init categoryInputTypes
        for (int i = 0; i <= 4; i++) {
            categoryInputTypes.put(i, false);
        }

        // init genericInputTypes
        for (int i = 0; i <= 15; i++) {
            genericInputTypes.put(i, false);
        }

        // init vendorInputTypes
        for (int i = 0; i <= 7; i++) {
            vendorInputTypes.put(i, false);
        }

        // init keyTypeMap
        for (int i = 0; i <= 0; i++) {
            keyTypeMap.put(i, false);
        }
    }

    /* PC of subtype 51 in virtual display mode */
    final boolean isPcSmartDisplay() {
        return mDeviceType == 5
                && mDeviceSubtype == 51
                && virtualDisplayMode == 1;
    }

    /* PC of any other subtype in virtual display mode */
    final boolean isPcNormalDisplay() {
        return mDeviceType == 5
                && mDeviceSubtype != 51
                && virtualDisplayMode == 1;
    }

    private boolean isCastPlusPcMode() {
        return isCastPlusDevice() && UtilTools.isProductiveDesktopEnabled();
    }

    private boolean isCastPlusDevice() {
        return (mDeviceType == 7
                || mDeviceType == 8)
                && mDeviceSubtype == 2562;
    }

    /**
     * Virtual input holds for a smart PC display, or for a cast plus device with the productive
     * desktop while in PC cast mode and the smart display setting is active.
     */
    final boolean isVirtualInputMode() {
        return isPcSmartDisplay() || (UtilTools.isPcCastMode() && isSmartDisplayActive() && isCastPlusPcMode());
    }

    private boolean isSmartDisplayActive() {
        return pcDisplayStatus == 1;
    }

    /**
     * Non-positive sizes are ignored and the previous size and ratio stay. For 1920 by 720 the
     * ratio is about 2.667.
     */
    private void setScreenSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        Log.d(TAG, "screenHeight : " + height + " screenWidth : " + width);
        screenHeight = height;
        screenWidth = width;
        if (height != 0) {
            screenRatio = (float) width / height;
        }
    }

    /**
     * Same rule as setScreenSize: non-positive values keep the previous remote size and ratio.
     */
    private void setRemoteSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        Log.i(TAG, "remoteHeight : " + height + " remoteWidth : " + width);
        remoteHeight = height;
        remoteWidth = width;
        if (height != 0) {
            remoteRatio = (float) width / height;
        }
    }

    /**
     * Function called when virtual display applied to this channel.
     *
     * @param remoteCtlFormat parameters of the created virtual display.
     */
    public final void onVirtualDisplayCreated(RemoteControlParams remoteCtlFormat) {
        Log.d(TAG, "onVirtualDisplayCreated in");
        if (!isFormatValid(remoteCtlFormat)) {
            Log.e(TAG, "onVirtualDisplayCreated bad parameters");
            return;
        }
        // The display name comes from getAppPid and must be set before updateDisplayId, which
        // matches on it.
        mDisplayName = remoteCtlFormat.getAppPid();
        rotation = remoteCtlFormat.getRotation();
        displayMode = remoteCtlFormat.getDisplayMode();

        virtualDisplayMode = remoteCtlFormat.getDisplayType();
        mirrorFlag = remoteCtlFormat.isSendEnabled();

        // hiCar mirrors, so its screen size is the video size; only hiCar and the smart PC subtype
        // refresh displayId here.
        if (mDeviceType == 4) {
            // for hiCar, we use mirror
            updateDisplayId();
            setScreenSize(remoteCtlFormat.getVideoWidth(), remoteCtlFormat.getVideoHeight());
        } else {
            // for pc & app display
            if (mDeviceType == 5 && mDeviceSubtype == 51) {
                // for smart pc
                updateDisplayId();
            }

            // for any display, we use real physical screen size
            if (mContext != null) {
                DisplayMetrics metric = Utils.getRealDisplayMetrics(mContext);
                setScreenSize(metric.widthPixels, metric.heightPixels);
            }
        }

        setRemoteSize(remoteCtlFormat.getVideoWidth(), remoteCtlFormat.getVideoHeight());
        Log.d(TAG, "onVirtualDisplayCreated out");
    }

    private static boolean isFormatValid(RemoteControlParams remoteCtlFormat) {
        boolean isValid = false;
        if (remoteCtlFormat == null) {
            Log.e(TAG, "remoteCtlFormat is null");
            return false;
        }

        Log.d(TAG, "remoteCtlFormat parameters, mVirtualDisplayName: " + remoteCtlFormat.getAppPid()
                + ", mRotation: " + remoteCtlFormat.getRotation()
                + ", mDpi: " + remoteCtlFormat.getDpi()
                + ", mScreenWidth: " + remoteCtlFormat.getScreenWidth()
                + ", mScreenHeight: " + remoteCtlFormat.getScreenHeight()
                + ", mVideoWidth: " + remoteCtlFormat.getVideoWidth()
                + ", mVideoHeight: " + remoteCtlFormat.getVideoHeight()
                + ", mDisplayMode: " + remoteCtlFormat.getDisplayMode()
        );

        if (!TextUtils.isEmpty(remoteCtlFormat.getAppPid())) {
            // Rotation 0 to 360 inclusive is accepted. Dpi and display type are logged or used but
            // not checked.
            if (remoteCtlFormat.getRotation() >= 0 && remoteCtlFormat.getRotation() <= 360) {
                if (remoteCtlFormat.getScreenWidth() > 0 && remoteCtlFormat.getScreenHeight() > 0) {
                    if (remoteCtlFormat.getVideoWidth() > 0 && remoteCtlFormat.getVideoHeight() > 0) {
                        if (remoteCtlFormat.getDisplayMode() >= 0) {
                            isValid = true;
                        }
                    }
                }
            }
        }
        return isValid;
    }

    /* Default display rotated case */
    public final void onDefaultDisplayRotated(RemoteControlParams remoteCtlFormat) {
        Log.d(TAG, "onDefaultDisplayRotated in");

        if (!isFormatValid(remoteCtlFormat)) {
            Log.e(TAG, "onDefaultDisplayRotated bad parameters");
            return;
        }

        rotation = remoteCtlFormat.getRotation();
        displayMode = remoteCtlFormat.getDisplayMode();
        mirrorFlag = remoteCtlFormat.isSendEnabled();
        virtualDisplayMode = remoteCtlFormat.getDisplayType();
        if (mDeviceType == 4) {
            // for hiCar, we use mirror
            setScreenSize(remoteCtlFormat.getVideoWidth(), remoteCtlFormat.getVideoHeight());
        } else if (isSmartDisplayActive()) {
            applyDisplayMetrics(remoteCtlFormat);
        } else {
            // A smart PC display takes its screen size from the format's screen fields and returns
            // early, since the remote size is already set.
            if (isPcSmartDisplay()) {
                setScreenSize(remoteCtlFormat.getScreenWidth(), remoteCtlFormat.getScreenHeight());
                setRemoteSize(remoteCtlFormat.getVideoWidth(), remoteCtlFormat.getVideoHeight());
                return;
            }

            // for any display, we use real physical screen size
            if (mContext != null) {
                DisplayMetrics metric = Utils.getRealDisplayMetrics(mContext);
                setScreenSize(metric.widthPixels, metric.heightPixels);
            }
        }

        setRemoteSize(remoteCtlFormat.getVideoWidth(), remoteCtlFormat.getVideoHeight());
        Log.d(TAG, "onDefaultDisplayRotated out");
    }

    /* PC and cast plus default display setting change case */
    public final void onDisplayResolutionChanged(int width, int height) {
        Log.i(TAG, "onDisplayResolutionChanged");

        // Only types 5 and 7 follow resolution changes; a smart PC display keeps the size from its
        // format.
        if ((mDeviceType == 5 || mDeviceType == 7)
                && !isPcSmartDisplay()) {
            setScreenSize(width, height);
        }
    }

    final void sendMessage(int message) {
        // Before start2 has created the handler, messages are logged and lost.
        if (mHandler == null) {
            Log.e(TAG, "sendMessage mHandler is null");
        } else {
            mHandler.sendEmptyMessage(message);
        }
    }

    public final void setSecure(boolean secure) {
        // The flag is only stored here; it takes effect wherever secureSurface is read.
        secureSurface = secure;
        sLog.i(TAG, "set secure surface flag: " + secureSurface);
    }

    public final void onSwitchModeNotify(RemoteControlParams remoteCtlFormat) {
        Log.d(TAG, "onSwitchModeNotify in");
        // Mode switches apply only while the virtual PC display status is 1.
        if (!isSmartDisplayActive()) {
            Log.e(TAG, "not smart display");
            return;
        }

        updatePcRemoteControlParam(remoteCtlFormat);
        Log.d(TAG, "onSwitchModeNotify out");
    }

    private void loadHidcLibrary() {
        try {
            System.loadLibrary("jniHidc");
            // Only a successful load sets the flag; either caught error leaves hidc disabled for
            // this session.
            hidcLoaded = true;
            return;
        } catch (UnsatisfiedLinkError ex) {
            Log.e(TAG, "load hidc lib link error");
        } catch (SecurityException exo) {
            Log.e(TAG, "load hidc security error");
        }
        hidcLoaded = false;
    }

    public final void onPcDisplayStatusChanged(RemoteControlParams remoteCtlFormat) {
        // The status is read from the secure setting on each call; mContext must be non-null here.
        // start2 resets it to 0.
        pcDisplayStatus = Settings.Secure.getInt(mContext
                        .getContentResolver(),
                "key_virtual_display_status", 0);
        sLog.i(TAG, "current pc display status : " + pcDisplayStatus);
        if (pcDisplayStatus == 1) {
            updatePcRemoteControlParam(remoteCtlFormat);
        }
    }

    private void updatePcRemoteControlParam(RemoteControlParams remoteCtlFormat) {
        sLog.i(TAG, "updatePcRemoteControlParam in.");
        if (!isFormatValid(remoteCtlFormat)) {
            Log.e(TAG, "updatePcRemoteControlParam bad parameters");
            return;
        }
        if (mContext == null) {
            Log.e(TAG, "updatePcRemoteControlParam context is null");
            return;
        }

        // Same order as onVirtualDisplayCreated: the display name is set before
        // applyDisplayMetrics may look the display up by it.
        mDisplayName = remoteCtlFormat.getAppPid();
        rotation = remoteCtlFormat.getRotation();
        displayMode = remoteCtlFormat.getDisplayMode();
        mirrorFlag = remoteCtlFormat.isSendEnabled();
        virtualDisplayMode = remoteCtlFormat.getDisplayType();
        applyDisplayMetrics(remoteCtlFormat);
        sLog.i(TAG, "updatePcRemoteControlParam out.");
    }

    private void applyDisplayMetrics(RemoteControlParams remoteCtlFormat) {
        boolean isFixedMode = false;
        if (mContext != null) {
            // A setting value of 1 selects the fixed projection mode; any other value, or no
            // context, falls back to the physical screen.
            int fullScreenMode = Settings.Secure.getInt(mContext.getContentResolver(),
                    "selected-proj-mode", 0);
            isFixedMode = (fullScreenMode == 1);
        }
        if (isFixedMode) {
            // In fixed mode the display is found by name; when none matches, displayId keeps its
            // current value.
            updateDisplayId();
            if (isCastPlusPcMode()) {
                setScreenSize(remoteCtlFormat.getScreenWidth(),
                        remoteCtlFormat.getScreenHeight());
            } else {
                setScreenSize(remoteCtlFormat.getVideoWidth(),
                        remoteCtlFormat.getVideoHeight());
            }
        } else {
            // for any display, we use real screen physical size
            displayId = 0;
            DisplayMetrics tempMetric = Utils.getRealDisplayMetrics(mContext);
            setScreenSize(tempMetric.widthPixels,
                    tempMetric.heightPixels);
        }
    }

}
