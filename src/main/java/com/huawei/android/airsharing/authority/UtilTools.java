/*
 * Static helpers for a screen-projection service that decide how far a calling process is trusted
 * and hide real device identities from untrusted callers. Trust comes from the caller's own pid or
 * from the string Utils.getDisplayString gives for it being in a fixed package set. For other
 * callers, convertFromRealIdToClientId swaps each real id for a random HMAC-based id kept in
 * two-way maps, and getClientProjectionDevice builds masked device copies; getRealProjectionDevice
 * and isDeviceTrusted later map client ids back through realDeviceMap. The rest covers media path
 * and MIME checks, per-pid process-name caches, Wi-Fi and Bluetooth switches, settings flags,
 * dialog sizing and a remote-diagnosis settings observer. updateRemoteDiagnosisState reads
 * appContext, so setApplicationContext must run before it or before the observer fires.
 */
package com.huawei.android.airsharing.authority;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.airsharing.reflect.ReflectTools;
import com.huawei.android.airsharing.reflect.SystemPropUtil;
import com.huawei.android.net.wifi.WifiManagerEx;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.android.os.UserHandleEx;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

/**
 * Has only static members, so every map, set and cache below is shared by all callers in the
 * process.
 */
public final class UtilTools {
    /**
     * Created lazily under keyLock by convertFromRealIdToClientId; if the algorithm lookup fails
     * there, that call returns null and the next call tries again.
     */
    private static SecretKeyFactory secretKeyFactory;

    private static final Logger logger = Logger.getInstance();
    private static Context appContext;

    /**
     * Upper-case digits, so toHex always yields upper-case text; the digest checks compare with
     * equalsIgnoreCase, so lower-case input digests still match.
     */
    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();
    /**
     * Maps pid to the short process name from getProcessShortName; a synchronized wrapper, and
     * entries stay until removeProcessCache drops that pid.
     */
    private static Map shortProcessNameCache = Collections.synchronizedMap(new HashMap(16));
    /**
     * Maps pid to the full process name from getProcessName, with the same lifetime rules as the
     * short-name cache.
     */
    private static Map fullProcessNameCache = Collections.synchronizedMap(new HashMap(16));

    /**
     * Read once when the class loads; with the default "unknown", isSpecialPlatform returns false.
     */
    private static final String boardPlatform = SystemPropUtil.getString("ro.board.platform", "unknown");

    private static final Pattern absolutePathPattern = Pattern.compile("^/(.+)$");

    /**
     * Guards the lazy creation of secretKeyFactory and the HMAC step in
     * convertFromRealIdToClientId.
     */
    private static final Object keyLock = new Object();
    /**
     * Held while a pair of putIfAbsent calls runs, so the entries in the two id maps, or in the
     * two device maps, are added together.
     */
    private static final Object mapLock = new Object();


    /**
     * Filled only by the static block; later code only reads it.
     */
    private static Set trustedPackages = new HashSet();

    /**
     * Real id to client id, paired with clientIdToRealId below; both are written together under
     * mapLock.
     */
    private static Map realIdToClientId = new ConcurrentHashMap();
    private static Map clientIdToRealId = new ConcurrentHashMap();

    /**
     * Keyed by indication: trustedDeviceMap holds devices of trusted callers, clientDeviceMap maps
     * a real indication to its masked copy, and realDeviceMap maps a client indication back to the
     * latest real device.
     */
    private static Map trustedDeviceMap = new ConcurrentHashMap();
    private static Map clientDeviceMap = new ConcurrentHashMap();
    private static Map realDeviceMap = new ConcurrentHashMap();

    /**
     * These three sets are fixed in the static block and are used only by isDeviceTrusted to
     * accept a device's connect type, projection scene and subtype.
     */
    private static Set allowedConnectTypes = new HashSet();
    private static Set allowedProjectionScenes = new HashSet();
    private static Set allowedDeviceSubtypes = new HashSet();

    /**
     * Set by addRemoteDiagnosisListener and used by removeRemoteDiagnosisListener to unregister.
     */
    private static ContentObserver remoteDiagnosisObserver;
    private static final boolean productiveDesktopEnabled = SystemPropertiesEx.getBoolean("hw_mc.pcdesktop.productive_desktop_enable", false);

    /**
     * Checked once at class load, so a service that starts later is not seen;
     * isSoftbusServiceExists and isAuthMsgServiceExists both report this one flag.
     */
    private static boolean authMsgServiceExists = ReflectTools.checkService("DdmpDataBusService") != null;

    static {
        allowedConnectTypes.add(Integer.valueOf(0));
        allowedConnectTypes.add(Integer.valueOf(1));
        allowedProjectionScenes.add(Integer.valueOf(1));
        allowedProjectionScenes.add(Integer.valueOf(2));
        allowedProjectionScenes.add(Integer.valueOf(4));
        allowedProjectionScenes.add(Integer.valueOf(8));
        allowedDeviceSubtypes.add(Integer.valueOf(0));
        allowedDeviceSubtypes.add(Integer.valueOf(51));
        allowedDeviceSubtypes.add(Integer.valueOf(156));
        allowedDeviceSubtypes.add(Integer.valueOf(2562));
        allowedDeviceSubtypes.add(Integer.valueOf(131));

        // Static initialization runs in text order, so logger is already set when isTvDevice logs
        // here. A TV gets one trusted package; any other device gets the 19 names below.
        if (isTvDevice()) {
            trustedPackages.add("com.huawei.homevision.tvcommandserver");
        } else {
            trustedPackages.add("com.huawei.android.airsharing");
            trustedPackages.add("com.huawei.himovie");
            trustedPackages.add("com.huawei.himovie.local");
            trustedPackages.add("com.huawei.hwvplayer");
            trustedPackages.add("com.huawei.himovie.overseas");
            trustedPackages.add("com.huawei.dmsdp");
            trustedPackages.add("com.android.gallery3d");
            trustedPackages.add("com.huawei.photos");
            trustedPackages.add("com.android.mediacenter");
            trustedPackages.add("com.huawei.music");

            trustedPackages.add("com.huawei.filemanager.desktopinstruction");
            trustedPackages.add("com.huawei.desktop.explorer");
            trustedPackages.add("com.huawei.health");
            trustedPackages.add("com.huawei.pcassistant");

            trustedPackages.add("com.huawei.smurfs.lxg");
            trustedPackages.add("com.huawei.test.fts.addon.wfd");
            trustedPackages.add("com.huawei.nearby");
            trustedPackages.add("com.huawei.controlcenter");
            trustedPackages.add("com.huawei.hwddmp");
        }
    }

    /**
     * 判断是否绝对路径
     *
     * @param pathName pathName
     * @return boolean
     */
    public static boolean isAbsolutePath(String pathName) {
        // The pattern needs a leading "/" and at least one more character: "/a" matches, while "/"
        // alone and "a/b" do not; null or empty gives false.
        if (!TextUtils.isEmpty(pathName)) {
            Matcher matcher = absolutePathPattern.matcher(pathName);
            return matcher.find();
        }
        return false;
    }

    public static boolean isMediaPackage(String pkgName) {
        if (pkgName == null) {
            return false;
        }
        // Compares ignoring case against six media packages, all of which are also in the non-TV
        // trusted set.
        return ("com.huawei.himovie".equalsIgnoreCase(pkgName)) || ("com.huawei.himovie.local"
            .equalsIgnoreCase(pkgName)) || ("com.android.gallery3d".equalsIgnoreCase(pkgName)) || ("com.huawei.photos"
            .equalsIgnoreCase(pkgName)) || ("com.android.mediacenter".equalsIgnoreCase(pkgName)) || (
            "com.huawei.music".equalsIgnoreCase(pkgName));
    }

    public static boolean isTvDevice() {
        // Reads the property on every call; a missing property gives the empty default, so the
        // result is false.
        String deviceType = SystemPropUtil.getString("ro.build.characteristics", "");
        logger.d("UtilTools", "device type is " + deviceType);
        return "tv".equalsIgnoreCase(deviceType);
    }

    /**
     * 设置WIFI mode
     *
     * @param context Context
     * @param mode int
     */
    public static void setWifiMode(Context context, int mode) {
        if (context == null) {
            logger.w("UtilTools", "setWifiMode failed because context is null");
        }
        logger.i("UtilTools", "setWifiMode, mode is " + mode);
        try {
            // Looks up the static setWifiMode(Context, int) by reflection and invokes it with a
            // null receiver; every failure is only logged, so the caller cannot tell whether the
            // mode was set.
            Method method = WifiManagerEx.class.getDeclaredMethod("setWifiMode", new Class[] {
                Context.class, Integer.TYPE
            });
            method.invoke(null, new Object[] {
                context, Integer.valueOf(mode)
            });
        } catch (IllegalArgumentException e) {
            logger.e("UtilTools", "IllegalArgumentException");
        } catch (NoSuchMethodException e) {
            logger.e("UtilTools", "NoSuchMethodException");
        } catch (IllegalAccessException e) {
            logger.e("UtilTools", "IllegalAccessException");
        } catch (InvocationTargetException e) {
            logger.e("UtilTools", "InvocationTargetException");
        } catch (SecurityException e) {
            logger.e("UtilTools", "SecurityException");
        }
    }

    private static String toHex(byte[] buffer) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < buffer.length; i++) {
            // The >>> 4 & 0xF keeps sign extension out of the high nibble: byte 0xA5 (-91) widens
            // to 0xFFFFFFA5, shifting gives 0x0FFFFFFA, masking gives A, and the low nibble gives
            // 5, so "A5".
            builder.append(hexDigits[(buffer[i] >>> 4 & 0xF)]);
            builder.append(hexDigits[(buffer[i] & 0xF)]);
        }
        return builder.toString();
    }

    public static boolean isWifiEnabled(Context sContext) {
        WifiManager wifiManager = (WifiManager) sContext.getSystemService("wifi");
        if (wifiManager != null) {
            return wifiManager.isWifiEnabled();
        }
        return false;
    }

    public static boolean enableWifi(Context sContext) {
        WifiManager wifiManager = (WifiManager) sContext.getSystemService("wifi");
        boolean result = false;
        // Returns true only when Wi-Fi was off and the enable request was accepted; false also
        // means Wi-Fi was already on or no WifiManager exists.
        if ((wifiManager != null) && (!wifiManager.isWifiEnabled())) {
            logger.i("UtilTools", "Wifi is opened now");
            result = wifiManager.setWifiEnabled(true);
        }
        return result;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            return adapter.isEnabled();
        }
        return false;
    }

    public static boolean enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean result = false;
        // As with enableWifi, false is returned when Bluetooth is already on or the device has no
        // adapter, not only when enabling fails.
        if ((adapter != null) && (!adapter.isEnabled())) {
            logger.i("UtilTools", "Bluetooth is opened now");
            result = adapter.enable();
        }
        return result;
    }

    public static boolean isWifiAndBluetoothEnabled(Context context) {
        return (isWifiEnabled(context)) && (isBluetoothEnabled());
    }

    /**
     * 提供normalize接口（NFKC）
     * @param str String
     * @return String
     */
    public static String normalizeString(String str) {
        if (str == null) {
            return null;
        }
        // NFKC folds compatibility forms, so full-width "ＡＢ" becomes "AB" and the ligature "ﬁ"
        // becomes "fi"; null passes through as null.
        return Normalizer.normalize(str, Normalizer.Form.NFKC);
    }

    /**
     * 判断调用者是否可信
     *
     * @param context       上下文
     * @param callingId     Caller pid/uid
     * @return boolean      boolean
     */
    public static boolean isTrustedCaller(Context context, int callingId) {
        // Ids of zero or below are rejected and the service's own pid is always trusted; any other
        // id is trusted only if the string Utils.getDisplayString gives for it is in
        // trustedPackages.
        if (callingId <= 0) {
            return false;
        }
        if (callingId == Process.myPid()) {
            return true;
        }
        String displayText = Utils.getDisplayString(context, callingId);
        return isTrustedPackage(displayText);
    }

    private static boolean isTrustedPackage(String pkgName) {
        if (pkgName == null || pkgName.isEmpty()) {
            return false;
        }
        // Exact, case-sensitive set lookup, unlike isMediaPackage, which ignores case.
        return trustedPackages.contains(pkgName);
    }

    public static String getMimeType(String path) {
        String ext = "";
        if (!TextUtils.isEmpty(path)) {
            int index = path.lastIndexOf('#');
            if (index > 0) {
                path = path.substring(0, index);
            }
            index = path.lastIndexOf('?');
            if (index > 0) {
                path = path.substring(0, index);
            }
            index = path.lastIndexOf('/');
            if (index >= 0) {
                path = path.substring(index + 1);
            }
            if (!path.isEmpty()) {
                index = path.lastIndexOf('.');
                if (index >= 0) {
                    ext = path.substring(index + 1);
                }
            }
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    public static boolean agreeDisclaimer(Context context) {
        boolean ret = false;
        if (context == null) {
            logger.e("UtilTools", "handleAgreedDisclaimer context is null");
        } else {
            // Stores the consent flag as 1 in secure settings; the result is the settings write
            // result, or false for a null context.
            ret = Settings.Secure.putInt(context.getContentResolver(), "projection_privacy_agree", 1);
        }
        return ret;
    }

    public static boolean isDisclaimerAgreed(Context context) {
        boolean ret = false;
        if (context == null) {
            logger.e("UtilTools", "isAgreeDisclaimer context is null");
        } else if (Settings.Secure.getInt(context.getContentResolver(), "projection_privacy_agree", 0) == 1) {
            ret = true;
        }
        return ret;
    }

    public static boolean isVideoApp(Context context, int pid) {
        String appName = Utils.getDisplayString(context, pid);
        // Expects a non-null display string. The match is exact and case-sensitive, and the two
        // music packages count as video apps here as well.
        return (appName.equals("com.huawei.himovie")) || (appName.equals("com.huawei.hwvplayer")) || (appName
            .equals("com.huawei.himovie.local")) || (appName.equals("com.huawei.music")) || (appName
            .equals("com.android.mediacenter"));
    }

    public static boolean isMusicApp(Context context, int pid) {
        String appName = Utils.getDisplayString(context, pid);
        return (appName.equals("com.huawei.music")) || (appName.equals("com.android.mediacenter"));
    }

    public static boolean isPhotoApp(Context context, int pid) {
        String appName = Utils.getDisplayString(context, pid);
        return (appName.equals("com.huawei.photos")) || (appName.equals("com.android.gallery3d"));
    }

    public static boolean isPcCastMode() {
        try {
            // Calls the static no-argument isPcCastMode through reflection; any reflection failure
            // or a non-Boolean result gives false.
            Class clazz = Class.forName("android.util.HwPCUtils");
            if (null != clazz) {
                Method method = clazz.getMethod("isPcCastMode", new Class[0]);
                Object result = method.invoke(clazz, new Object[0]);
                if ((result instanceof Boolean)) {
                    return ((Boolean) result).booleanValue();
                }
            }
        } catch (ClassNotFoundException e) {
            logger.e("UtilTools", "fail to getIsInPCScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            logger.e("UtilTools", "fail to getIsInPCScreen NoSuchMethodException");
        } catch (IllegalAccessException e) {
            logger.e("UtilTools", "fail to getIsInPCScreen IllegalAccessException");
        } catch (InvocationTargetException e) {
            logger.e("UtilTools", "fail to getIsInPCScreen InvocationTargetException");
        } catch (IllegalArgumentException e) {
            logger.e("UtilTools", "fail to getIsInPCScreen IllegalArgumentException");
        }
        return false;
    }

    /**
     * 设置全局上下文
     *
     * @param context Context
     */
    public static void setApplicationContext(Context context) {
        // A plain static field with no locking; updateRemoteDiagnosisState depends on it being set
        // first.
        appContext = context;
    }

    /**
     * 获取全局上下文
     *
     * @return context
     */
    public static Context getApplicationContext() {
        return appContext;
    }

    /**
     * 在指定名称的屏幕上添加并移除一个空视图，触发该屏幕刷新
     *
     * @param context ApplicationContext
     * @param displayName 屏幕名称字符串
     */
    public static void refreshPhoneView(Context context, String displayName) {
        DisplayManager displayManager = null;
        if (context != null) {
            Object displayService = context.getSystemService("display");
            if ((displayService instanceof DisplayManager)) {
                displayManager = (DisplayManager) displayService;
            }
        } else {
            logger.e("UtilTools", "getDisplayContext null");
        }
        Context virtualContext = null;
        if (displayManager != null) {
            // Takes the first display whose name equals displayName exactly; with no match, or no
            // DisplayManager, virtualContext stays null and nothing is drawn.
            for (Display display : displayManager.getDisplays()) {
                if (display.getName().equals(displayName)) {
                    virtualContext = context.createDisplayContext(display);
                    break;
                }
            }
        }
        logger.i("UtilTools", "refreshPhoneView in");
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Gravity 51 is TOP|LEFT, and flags 40 are FLAG_NOT_FOCUSABLE|FLAG_NOT_TOUCH_MODAL.
        // Together with the overlay type they make a zero-sized window that takes no input.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        layoutParams.gravity = 51;
        layoutParams.flags = 40;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = 0;
        layoutParams.height = 0;
        try {
            if (virtualContext == null) {
                logger.e("UtilTools", "virtualContext is null");
            } else {
                WindowManager windowManager = null;
                if (virtualContext == null) {
                    logger.e("UtilTools", "getWindowManager context null!");
                } else {
                    Object windowService = virtualContext.getSystemService("window");
                    if ((windowService instanceof WindowManager)) {
                        windowManager = (WindowManager) windowService;
                    }
                }
                if (windowManager != null) {
                    View view = new View(virtualContext);
                    // Adding a zero-sized overlay to the target display, asking it to redraw and
                    // removing it right away makes that display refresh. Errors from the window
                    // manager, such as a rejected token or a missing overlay permission, are
                    // caught below and only logged.
                    windowManager.addView(view, layoutParams);
                    view.postInvalidate();
                    windowManager.removeView(view);
                    logger.i("UtilTools", "refreshPhoneView success");
                }
            }
        } catch (WindowManager.BadTokenException
            | IllegalArgumentException
            | IllegalStateException
            | SecurityException
            | WindowManager.InvalidDisplayException e1) {
            logger.e("UtilTools", "refreshPhoneView exception " + e1.toString());
        }
    }

    public static ProjectionDevice getRealProjectionDevice(Context aContext, int callingId, ProjectionDevice device) {
        // device must not be null. A device with no indication, or a trusted caller, gets the same
        // object back, because such callers already hold real ids.
        if (device.getIndication() == null) {
            logger.e("UtilTools", "getRealProjectionDevice, indication is null.");
            return device;
        }
        if (isTrustedCaller(aContext, callingId)) {
            logger.e("UtilTools", "getRealProjectionDevice, belong to trusted list.");
            return device;
        }
        // Reverses the masking done by getClientProjectionDevice: the client indication a caller
        // holds keys the real device that was stored when the masked copy was made.
        ProjectionDevice realProjectionDevice = (ProjectionDevice) realDeviceMap.get(device.getIndication());
        if (realProjectionDevice != null) {
            logger.d("UtilTools", "getRealProjectionDevice, realProjectionDevice exist.");
            return realProjectionDevice;
        }
        logger.d("UtilTools", "getRealProjectionDevice, return origin device.");
        return device;
    }

    /**
     * A trusted package keeps the real id; any other package gets the stable client id for it.
     */
    public static String convertIdForPackage(String id, String pkgName) {
        if (!isTrustedPackage(pkgName)) {
            return convertFromRealIdToClientId(id);
        }
        return id;
    }

    /**
     * Same as convertIdForPackage, but trust comes from the calling pid through isTrustedCaller.
     */
    public static String convertIdForCaller(Context context, int pid, String id) {
        if (!isTrustedCaller(context, pid)) {
            return convertFromRealIdToClientId(id);
        }
        return id;
    }

    /**
     * 转换指示器：真实指示器转换成客户端指示器
     *
     * @param realId String
     * @return limitedId
     */
    public static String convertFromRealIdToClientId(String realId) {
        // realId must not be null, since ConcurrentHashMap rejects null keys. A cached non-empty
        // id is returned right away, so each real id maps to one client id for the life of the
        // process.
        String limitedId = (String) realIdToClientId.get(realId);
        if ((limitedId != null && !limitedId.isEmpty())) {
            logger.d("UtilTools", "mRealIdToClientIdMap does not contain the map between realId and clientId");
            return limitedId;
        }
        synchronized (keyLock) {
            if (secretKeyFactory == null) {
                try {
                    secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                } catch (NoSuchAlgorithmException e) {
                    logger.e("UtilTools", "No PBKDF2WithHmacSHA1 algorithm");
                    return null;
                }
            }
        }
        // Each new id uses a fresh random 32-byte HMAC key that is never stored, so a client id
        // cannot be recomputed from the real id; only the maps tie the two together.
        SecureRandom random = new SecureRandom();
        byte[] rand = new byte[32];
        random.nextBytes(rand);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(rand, "HmacSHA256"));
            byte[] tmp;
            synchronized (keyLock) {
                tmp = mac.doFinal(realId.getBytes(StandardCharsets.UTF_8));
            }
            if (tmp == null) {
                limitedId = "";
            } else {
                // BigInteger drops leading zero bytes, while HmacSHA256 gives 32 bytes, which need
                // 64 hex digits. If the MAC begins with byte 0x00, toString(16) yields at most 62
                // digits, neededLength is 2, and "%02d" of 0 adds "00" to restore 64.
                limitedId = new BigInteger(1, tmp).toString(16);
                int neededLength = (tmp.length * 2 - limitedId.length());
                if (neededLength > 0) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(String.format(Locale.ENGLISH, "%0" + neededLength + "d", 0));
                    builder.append(limitedId);
                    limitedId = builder.toString();
                }
            }
            synchronized (mapLock) {
                // Two threads may each build a different id for the same realId; putIfAbsent keeps
                // the first, and the loser takes that stored id, so both return the same value.
                String existId = (String) realIdToClientId.putIfAbsent(realId, limitedId);
                if (existId != null) {
                    limitedId = existId;
                }
                clientIdToRealId.putIfAbsent(limitedId, realId);
            }
            logger.d("UtilTools", "convertFromRealIdToClientId succss!");
            return limitedId;
        } catch (InvalidKeyException e) {
        } catch (NoSuchAlgorithmException e) {
        }
        logger.e("UtilTools", "convertFromRealIdToClientId hash failed");
        // Reached only when the HMAC setup fails, so callers see "" here and null when the key
        // factory was unavailable.
        return "";
    }

    public static ProjectionDevice toClientProjectionDevice(Context context, ProjectionDevice device, int pid) {
        // Untrusted callers get a masked device. Trusted callers get the original device, and it
        // is recorded in trustedDeviceMap under its indication.
        if (!isTrustedCaller(context, pid)) {
            device = getClientProjectionDevice(device);
        } else {
            trustedDeviceMap.put(device.getIndication(), device);
        }
        return device;
    }

    private static ProjectionDevice getClientProjectionDevice(ProjectionDevice device) {
        if ((device == null) || (device.getIndication() == null)) {
            logger.e("UtilTools", "getClientProjectionDevice, indication is null");
            return device;
        }
        // The masked copy is cached per real indication. On later calls it is updated in place
        // from the new device, so every holder of that copy sees the fresh fields, and
        // realDeviceMap is pointed at the newest real device.
        ProjectionDevice clientDevice = (ProjectionDevice) clientDeviceMap.get(device.getIndication());
        if (clientDevice != null) {
            logger.d("UtilTools", "getClientProjectionDevice, already transfered");
            clientDevice.setDeviceName(device.getDeviceName());
            clientDevice.setPriority(device.getPriority());
            clientDevice.setCapability(device.getCapability());
            clientDevice.setDeviceType(device.getDeviceType());
            clientDevice.setLocalIpAddress(device.getLocalIpAddress());
            clientDevice.setRemoteIpAddress(device.getRemoteIpAddress());
            clientDevice.setConnectType(device.getConnectType());
            clientDevice.setSessionKey(device.getSessionKey());
            clientDevice.setProjectionScene(device.getProjectionScene());
            clientDevice.setDeviceSubtype(device.getDeviceSubtype());
            realDeviceMap.put(clientDevice.getIndication(), device);
        } else {
            // convertFromRealIdToClientId returns the cached id when one exists, so threads racing
            // here get the same tmpIndication for one real indication.
            String tmpIndication = convertFromRealIdToClientId(device.getIndication());
            clientDevice = new ProjectionDevice(device.getDeviceName(), tmpIndication, device.getPriority(), device
                .getCapability(), device.getDeviceType(), device.getProjectionScene());
            clientDevice.setLocalIpAddress(device.getLocalIpAddress());
            clientDevice.setRemoteIpAddress(device.getRemoteIpAddress());
            clientDevice.setConnectType(device.getConnectType());
            clientDevice.setSessionKey(device.getSessionKey());
            clientDevice.setDeviceSubtype(device.getDeviceSubtype());
            logger.e("UtilTools", "getClientProjectionDevice transfer success");
            synchronized (mapLock) {
                // If another thread stored a copy first, that copy is returned instead, so one
                // real indication never has two masked copies in clientDeviceMap.
                ProjectionDevice tmp = (ProjectionDevice) clientDeviceMap.putIfAbsent(device.getIndication(),
                    clientDevice);
                if (tmp != null) {
                    clientDevice = tmp;
                }
                realDeviceMap.putIfAbsent(tmpIndication, device);
            }
        }
        return clientDevice;
    }

    public static boolean isDeviceTrusted(Context context, int callingPid, ProjectionDevice projectionDevice) {
        boolean result = false;
        // Unlike isTrustedCaller, the own pid gets no shortcut here; it passes only through the
        // package set or the device checks below.
        if ((callingPid <= 0) || (projectionDevice == null)) {
            result = false;
            logger.e("UtilTools", "callingPid <= 0 or device == null");
        } else if (trustedPackages.contains(Utils.getDisplayString(context, callingPid))) {
            result = true;
            logger.d("UtilTools", "is in mTrustedAppSet");
        } else {
            // The indication given here is looked up as a client indication, so only devices
            // handed out masked by getClientProjectionDevice can pass this branch.
            ProjectionDevice deviceToCheck = (ProjectionDevice) realDeviceMap.get(projectionDevice.getIndication());
            if (deviceToCheck == null) {
                result = false;
                logger.e("UtilTools", "deviceToCheck is null");
            } else {
                logger.e("UtilTools", "device = " + projectionDevice.toString() + "; deviceToCheck = " + deviceToCheck
                    .toString());
                // The device type must equal the stored real device's type, while scene, connect
                // type and subtype are checked against fixed sets. With connect type 1, scene 2
                // and subtype 0 the result is true; scene 3 fails because the allowed scenes are
                // 1, 2, 4 and 8.
                result = (projectionDevice.getDeviceType() == deviceToCheck.getDeviceType())
                    && (allowedProjectionScenes.contains(Integer.valueOf(projectionDevice.getProjectionScene())))
                    && (allowedConnectTypes.contains(Integer.valueOf(projectionDevice.getConnectType())))
                    && (allowedDeviceSubtypes.contains(Integer.valueOf(projectionDevice.getDeviceSubtype())));
            }
        }
        return result;
    }

    public static Optional getMediaUri(Context context, String mimeType, String path) {
        Uri contentUri;
        String srcUriPrefix;
        // The MIME prefix picks the MediaStore collection and the matching URI prefix; any other
        // type returns empty without a query.
        if (mimeType.startsWith("audio")) {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            srcUriPrefix = "content://media/external/audio/media";
        } else if (mimeType.startsWith("video")) {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            srcUriPrefix = "content://media/external/video/media";
        } else if (mimeType.startsWith("image")) {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            srcUriPrefix = "content://media/external/images/media";
        } else {
            return Optional.empty();
        }
        // Looks up the row whose _data column equals the given path; try-with-resources closes the
        // cursor on every return path.
        try (Cursor cursor = context.getContentResolver().query(contentUri,
            new String[] {
                "_id"
            }, "_data"
            + "=? ", new String[] {
                path
            }, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    return Optional.of(Uri.withAppendedPath(Uri.parse(srcUriPrefix), "" + id));
                }
            }
        }
        return Optional.empty();
    }

    private static boolean isPathUnderPrefix(Context context, String filePath, String mimeType, String internalPrefix) {
        // The prefix is cut at the first occurrence of the package name, and the given segment and
        // a "/" are appended. For example, "/data/user/0/com.x/files" with package "com.x" and
        // segment "com.y" gives "/data/user/0/com.y/", which files of "com.yz" do not match.
        String cutedInternalPrefix = internalPrefix.split(Pattern.quote(context.getPackageName()))[0] + mimeType
            + "/";
        return filePath.startsWith(cutedInternalPrefix);
    }

    private static boolean isPathWithinRoot(String path, String root) {
        // Cuts root just after its third "/": "/storage/sdcard1/Android/data/p/files" has slashes
        // at 0, 8 and 16, so root becomes "/storage/sdcard1/", and any path on that volume then
        // matches.
        if (!TextUtils.isEmpty(root)) {
            // 截取到第三个"/"（含）为止的根路径
            int index = 0;
            for (int i = 0; i < 3; i++) {
                index = root.indexOf("/", index) + 1;
            }
            if ((index > 0) && (index <= root.length())) {
                root = root.substring(0, index);
            }
        }
        // An empty root makes startsWith return true for every path.
        return path.startsWith(root);
    }

    public static boolean isInternalDataPath(Context context, String mimeType, String path) throws IOException {
        // Both sides are canonical, so ".." segments and symbolic links are resolved before the
        // prefix test; getCanonicalPath failures surface as IOException.
        String internalRoot = context.getFilesDir().getCanonicalPath();
        String canonicalPath = new File(path).getCanonicalPath();
        return isPathUnderPrefix(context, canonicalPath, mimeType, internalRoot);
    }

    public static boolean isAppExternalDataPath(Context context, String folderPath, String mimeType, String filePath)
        throws IOException {
        String askFolder;
        // The MIME type only chooses which external files folder to scan; the segment used in the
        // prefix is folderPath.
        if (mimeType.startsWith("audio")) {
            askFolder = Environment.DIRECTORY_MUSIC;
        } else if (mimeType.startsWith("video")) {
            askFolder = Environment.DIRECTORY_MOVIES;
        } else if (mimeType.startsWith("image")) {
            askFolder = Environment.DIRECTORY_PICTURES;
        } else {
            logger.e("UtilTools", "isAppExternalDataPath unsupported mime type " + mimeType);
            return false;
        }
        String externalRoot;
        String canonicalFilePath = new File(filePath).getCanonicalPath();
        File[] roots = context.getExternalFilesDirs(askFolder);
        for (File dir : roots) {
            externalRoot = dir.getCanonicalPath();
            // Accepts the path if it lies under any app data folder on any volume named by
            // folderPath; for example, root "/storage/emulated/0/Android/data/<own>/files/Movies"
            // with folderPath "com.y" gives prefix "/storage/emulated/0/Android/data/com.y/".
            if (isPathUnderPrefix(context, canonicalFilePath, folderPath, externalRoot)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isExternalDataPath(Context context, String mime, String path) throws IOException {
        String canonicalPath = new File(path).getCanonicalPath();
        // Anything on the primary emulated storage is accepted at once, whatever its MIME type.
        if (canonicalPath.startsWith("/storage/emulated/0")) {
            return true;
        }
        String askFolder;
        if (mime.startsWith("audio")) {
            askFolder = Environment.DIRECTORY_MUSIC;
        } else if (mime.startsWith("video")) {
            askFolder = Environment.DIRECTORY_MOVIES;
        } else if (mime.startsWith("image")) {
            askFolder = Environment.DIRECTORY_PICTURES;
        } else {
            logger.e("UtilTools", "isExternalDataPath unsupported mime type " + mime);
            return false;
        }
        for (File file : context.getExternalFilesDirs(askFolder)) {
            String rootDir = file.getCanonicalPath();
            // Volumes under "/storage/emulated" are skipped; each other volume is tested by its
            // root from isPathWithinRoot, so any file on that volume passes.
            if (!rootDir.startsWith("/storage/emulated")) {
                if (isPathWithinRoot(canonicalPath, rootDir)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void cacheProcessName(int type, int pid, String processName) {
        // Type 0 is the short-name cache and type 1 the full-name cache; other types, pids at or
        // below zero and empty names are ignored.
        if ((pid <= 0) || (TextUtils.isEmpty(processName))) {
            return;
        }
        if ((type == 0) && (shortProcessNameCache != null)) {
            shortProcessNameCache.put(Integer.valueOf(pid), processName);
        }
        if ((type == 1) && (fullProcessNameCache != null)) {
            fullProcessNameCache.put(Integer.valueOf(pid), processName);
        }
    }

    /**
     * Drops the pid from both caches, so the next lookup queries running processes again.
     */
    public static void removeProcessCache(int pid) {
        if (pid <= 0) {
            return;
        }
        if (shortProcessNameCache != null) {
            shortProcessNameCache.remove(Integer.valueOf(pid));
        }
        if (fullProcessNameCache != null) {
            fullProcessNameCache.remove(Integer.valueOf(pid));
        }
    }

    /**
     * Checks only the cache chosen by type; an unknown type gives false.
     */
    private static boolean hasProcessCache(int type, int pid) {
        if (pid <= 0) {
            return false;
        }
        if ((type == 0) && (shortProcessNameCache != null)) {
            return shortProcessNameCache.containsKey(Integer.valueOf(pid));
        }
        if ((type == 1) && (fullProcessNameCache != null)) {
            return fullProcessNameCache.containsKey(Integer.valueOf(pid));
        }
        return false;
    }

    /**
     * 获取简短的进程名称
     *
     * @param processName String
     * @return String
     */
    public static String getSimpleProcessName(String processName) {
        String existProcessName = processName;
        if (TextUtils.isEmpty(processName)) {
            existProcessName = "airSharing";
        } else if (processName.lastIndexOf(".") != -1) {
            // Keeps the text after the last ".": "com.a.b" gives "b", a name with no dot is kept,
            // and null or empty gives "airSharing".
            existProcessName = processName.substring(processName.lastIndexOf(".") + 1);
        }
        return existProcessName;
    }

    public static String getProcessName(Context context, int pid) {
        // A cached name wins, so a reused pid keeps its old name until removeProcessCache is
        // called.
        if (hasProcessCache(1, pid)) {
            return (String) fullProcessNameCache.get(pid);
        }
        String processName = "airSharing";
        if (pid == 0) {
            processName = "airSharing";
        } else {
            ActivityManager am = null;
            Object activityService = context.getSystemService("activity");
            if ((activityService instanceof ActivityManager)) {
                am = (ActivityManager) activityService;
                List<ActivityManager.RunningAppProcessInfo> targetList = am.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo rappinfo : targetList) {
                    if (pid == rappinfo.pid) {
                        processName = rappinfo.processName;
                        break;
                    }
                }
                // When no running process has this pid, the default "airSharing" is cached too and
                // returned for that pid on later calls.
                cacheProcessName(1, pid, processName);
            }
        }
        return processName;
    }

    public static String getProcessShortName(Context context, int pid) {
        if (hasProcessCache(0, pid)) {
            return (String) shortProcessNameCache.get(pid);
        }
        String processName = "airSharing";
        if (pid == 0) {
            processName = "airSharing";
        } else {
            ActivityManager am = null;
            Object activityService = context.getSystemService("activity");
            if ((activityService instanceof ActivityManager)) {
                am = (ActivityManager) activityService;
                List<ActivityManager.RunningAppProcessInfo> targetList = am.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo rappinfo : targetList) {
                    if (pid == rappinfo.pid) {
                        processName = rappinfo.processName;
                        break;
                    }
                }
                // The short form is made before caching, so the short-name cache holds only
                // simplified names.
                processName = getSimpleProcessName(processName);
                cacheProcessName(0, pid, processName);
            }
        }
        return processName;
    }

    public static String maskString(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        int len = str.length();
        // Keeps three characters at each end: "abcdefgh" gives "abc***fgh". Strings of 3 to 5
        // characters repeat characters, for example "abcd" gives "abc***bcd", and shorter ones
        // give "".
        if (len < 3) {
            return "";
        }
        return str.substring(0, 3) + "***" + str.substring(len - 3, len);
    }

    public static boolean isIdMatchingSha256(String id, String digest) {
        if ((TextUtils.isEmpty(id)) || (TextUtils.isEmpty(digest))) {
            return false;
        }
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(id.getBytes(StandardCharsets.UTF_8));
            // Only the first 8 bytes of the SHA-256 hash are compared, so digest must be those 16
            // hex characters, in either case.
            return digest.equalsIgnoreCase(toHex(Arrays.copyOf(sha256.digest(), 8)));
        } catch (NoSuchAlgorithmException e) {
            logger.e("UtilTools", "NoSuchAlgorithmException:" + e.toString());
        }
        return false;
    }

    public static boolean isIdMatchingSha256Variants(String id, String digest) {
        if ((TextUtils.isEmpty(id)) || (TextUtils.isEmpty(digest))) {
            return false;
        }
        try {
            if (isIdMatchingSha256(id, digest)) {
                return true;
            }
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // Retries with the id in lower case and then in upper case; each digest() call resets
            // the MessageDigest, so every hash covers only its own variant's bytes.
            sha256.update(id.toLowerCase(Locale.ENGLISH).getBytes(StandardCharsets.UTF_8));
            if (digest.equalsIgnoreCase(toHex(Arrays.copyOf(sha256.digest(), 8)))) {
                return true;
            }
            sha256.update(id.toUpperCase(Locale.ENGLISH).getBytes(StandardCharsets.UTF_8));
            return digest.equalsIgnoreCase(toHex(Arrays.copyOf(sha256.digest(), 8)));
        } catch (NoSuchAlgorithmException e) {
            logger.e("UtilTools", "NoSuchAlgorithmException:" + e.toString());
            return false;
        }
    }

    /**
     * 是否支持生产力桌面
     *
     * @return boolean productiveDesktop
     */
    public static boolean isProductiveDesktopEnabled() {
        // Read once from the system property when the class loads.
        return productiveDesktopEnabled;
    }

    /**
     * softbus服务是否存在
     *
     * @return 服务状态
     */
    public static boolean isSoftbusServiceExists() {
        logger.d("UtilTools", "softbus service=" + authMsgServiceExists);
        return authMsgServiceExists;
    }

    /**
     * 授权托管service是否存在
     *
     * @return 服务状态
     */
    public static boolean isAuthMsgServiceExists() {
        logger.d("UtilTools", "mIsAuthMsgServiceExists=" + authMsgServiceExists);
        return authMsgServiceExists;
    }

    /**
     * 获取无线网络IP
     *
     * @param context 上下文
     * @return IP
     */
    public static String getWifiIpAddress(Context context) {
        Object service = context.getApplicationContext().getSystemService("wifi");
        if ((service instanceof WifiManager)) {
            WifiInfo wiffo = ((WifiManager) service).getConnectionInfo();
            if (wiffo != null) {
                int ipNum = wiffo.getIpAddress();

                String ipStr = (ipNum & 0xFF) + "." + (ipNum >> 8 & 0xFF) + "." + (ipNum >> 16 & 0xFF) + "." + (ipNum >> 24 & 0xFF);
                logger.d("UtilTools", "get Wifi Ip Address succeed. ");
                return ipStr;
            }
        }
        logger.d("UtilTools", "get Wifi Ip Address failed!!!!!!");
        return "";
    }

    /**
     * 无线投屏开启关闭状态同步到tv无线投屏组件.
     *
     * @param context 调用者上下文
     * @param state 投屏状态：true进行投屏；false取消投屏
     */
    public static void notifyWirelessProjection(Context context, boolean state) {
        logger.d("UtilTools", "notify wireless projection status to open: " + state);
        // The global state is written before the broadcast goes out.
        Settings.Global.putInt(context.getContentResolver(), "wireless_projection_state", state ? 1 : 0);
        Intent mIntent = new Intent("com.android.tv.settings.action.WIRELESS_VOTING_SCREEN");
        mIntent.putExtra("isOpen", state);
        // Sent to all users, and only receivers holding the named permission get it.
        context.sendBroadcastAsUser(mIntent, UserHandleEx.ALL, "com.android.permission.airsharing_play_interface");
    }


    /**
     * 是否显示免责声明
     *
     * @return 是否显示免责声明
     */
    public static boolean shouldIndicateDisclaimer(String pkgName, int scene) {
        // The two listed packages never get the disclaimer; any other package gets it unless scene
        // is 101, so ("com.x", 101) gives false and ("com.x", 0) gives true.
        if (!("com.huawei.dmsdp".equalsIgnoreCase(pkgName))
            && !("com.huawei.controlcenter".equalsIgnoreCase(pkgName))) {
            if (scene != 101) {
                return true;
            }
            logger.i("UtilTools", "isShouldIndicateDisclaimer false");
        }
        return false;
    }

    /**
     * 字体放大（fontScale >= 1.75）时调整对话框布局尺寸
     *
     * @param dialog AlertDialog
     * @param mLayoutStyle int
     * @param width double
     */
    public static void setDialogLayoutSize(AlertDialog dialog, int mLayoutStyle, double width) {
        logger.d("UtilTools", "setDialogLayoutSizeConversion in, flag: " + mLayoutStyle);
        if (dialog == null) {
            logger.w("UtilTools", "dialog is null");
            return;
        }
        Context context = dialog.getContext();
        Configuration config = context.getResources().getConfiguration();
        float fontScale = config.fontScale;
        // Below a font scale of 1.75 the dialog keeps its own layout.
        if (fontScale < 1.75F) {
            return;
        }
        WindowManager windowManager = (WindowManager) dialog.getContext().getSystemService("window");
        Display d = windowManager.getDefaultDisplay();
        if (d == null) {
            logger.w("UtilTools", "display is null");
            return;
        }
        android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        if (mLayoutStyle == 1) {
            // Style 1 wraps the content height (-2), fills the width (-1) and sits at the bottom
            // (gravity 80).
            params.height = -2;
            params.width = -1;
            params.gravity = 80;
        } else if (mLayoutStyle == 2) {
            params.height = -2;
            // Style 2 takes three quarters of the display width: 1080 pixels gives 810.
            params.width = ((int)(d.getWidth() * 0.75));
        } else {
            logger.w("UtilTools", "error layout");
        }
        // An unknown style is logged but the unchanged attributes are still written back.
        dialog.getWindow().setAttributes(params);
    }

    /**
     * 根据平台信息区分不同芯片，适配不同类型流程
     *
     * @return 是否为特殊流程
     */
    public static boolean isSpecialPlatform() {
        // Exact, case-sensitive match against three board names read when the class loads.
        return (boardPlatform.equals("mt6853")) || (boardPlatform.equals("kirin810")) || (boardPlatform
            .equals("kirin710"));
    }

    /**
     * 是否为特殊模式（mode为5且castType为0）
     *
     * @param mode 特殊模式
     * @param castType 特殊类型
     * @return 是否为特殊流程
     */
    public static boolean isSpecialMode(int mode, int castType) {
        return mode == 5 && castType == 0;
    }

    /**
     * 是否支持能力windowcast
     *
     * @return 是否支持能力
     */
    public static boolean isWindowCastEnabled() {
        // Unlike the cached flags above, this property is read again on every call.
        return SystemPropUtil.getBoolean("hw_mc.multiscreen.windowcast.value", false);
    }

    public static void updateRemoteDiagnosisState() {
        // appContext must already be set by setApplicationContext.
        String logState = Settings.Global.getString(appContext.getContentResolver(), "hiview_remote_log_state");
        // Enabled when the setting contains "907" anywhere in its text; an absent setting counts
        // as disabled.
        if ((logState != null) && (logState.contains("907"))) {
            logger.i("UtilTools", "Remote assistance is enabled.");
            Logger.setRemoteDiagnosisEnabled(true);
        } else {
            logger.i("UtilTools", "Remote assistance is disabled.");
            Logger.setRemoteDiagnosisEnabled(false);
        }
    }

    /**
     * 添加远程诊断监听
     *
     * @param context Context
     * @param mHandler Handler
     */
    public static void addRemoteDiagnosisListener(Context context, Handler mHandler) {
        if (context == null) {
            logger.e("UtilTools", "addRemoteDiagnosisListener context is null");
        } else {
            // onChange runs on mHandler's thread and re-reads the setting rather than using the
            // change arguments.
            remoteDiagnosisObserver = new ContentObserver(mHandler) {
                @Override
                public final void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    UtilTools.updateRemoteDiagnosisState();
                }
            };
            ContentResolver resolver = context.getContentResolver();
            // Only the exact setting URI is watched, not descendants. Registering does not refresh
            // the state, so the state changes only after the setting itself changes.
            resolver.registerContentObserver(Settings.Global.getUriFor("hiview_remote_log_state"), false,
                remoteDiagnosisObserver);
        }
    }

    /**
     * 移除远程诊断监听
     *
     * @param context Context
     */
    public static void removeRemoteDiagnosisListener(Context context) {
        if (context == null) {
            logger.e("UtilTools", "removeRemoteDiagnosisListener context is null");
        } else if (remoteDiagnosisObserver != null) {
            // The stored observer is unregistered but left in the field.
            context.getContentResolver().unregisterContentObserver(remoteDiagnosisObserver);
        }
    }
}
