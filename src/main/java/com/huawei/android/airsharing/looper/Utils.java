/*
 * Static helpers: big-endian int and byte conversion, hex encoding and decoding, a cached reader
 * for an asset properties file, Intent extra getters that survive unparcelling errors, and checks
 * on device, display, Wi-Fi and address state. System properties behind the public flags are read
 * once when the class loads. The only state kept between calls is the cached Properties, and
 * several helpers return a default value rather than throw when a service, extra or input is
 * missing.
 */
package com.huawei.android.airsharing.looper;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.reflect.SystemPropUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utils {
    public static final boolean IS_PC_MODE = SystemPropUtil.getBoolean("ro.config.hw_emui_wfd_pc_mode", false);

    public static final boolean IS_WELINK_CAST =
            SystemPropUtil.getBoolean("ro.config.hw_emui_welink_cast", false);

    private static boolean sPcModeCache = IS_PC_MODE;

    private static final String CHAR_FILED_TABLET = "tablet";

    private static String sDeviceCharacteristics =
            SystemPropUtil.getString("ro.build.characteristics", "phone");

    /**
     * An unset property defaults to phone; only the value tablet, compared ignoring case, marks a
     * tablet.
     */
    public static final boolean IS_TABLET = sDeviceCharacteristics.equalsIgnoreCase(CHAR_FILED_TABLET);

    // 是否支持更换品牌定制，true：支持
    public static final boolean IS_BRAND_CUST =
        SystemPropUtil.getBoolean("hw_sc.product.useBrandCust", false);

    private static final String PRO_VALUE_BUILD_PRODUCT =
            SystemPropUtil.getString("ro.build.product", "");
    private static final int PRO_VALUE_USER_TYPE =
            SystemPropUtil.getInt("ro.logsystem.usertype", 0);

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private static Properties sProperties = null;

    private static Logger sLog = Logger.getInstance();

    /**
     * Big-endian: the most significant byte goes first, so 0x01020304 becomes {1, 2, 3, 4}.
     */
    public static byte[] intToByteArray(int number) {
        byte[] data = new byte[4];
        data[0] = (byte) ((number >> 24) & 0xFF);
        data[1] = (byte) ((number >> 16) & 0xFF);
        data[2] = (byte) ((number >> 8) & 0xFF);
        data[3] = (byte) ((number) & 0xFF);
        return data;
    }

    /**
     * Needs at least four bytes and reads only the first four in big-endian order, masking each
     * with 0xFF so negative bytes don't sign-extend; for example {0x00, 0x00, 0x01, 0xFF} gives
     * 511. Null or shorter input is logged and returns 0, which a caller cannot tell apart from a
     * real zero.
     */
    public static int byteArrayToInt(byte[] data) {
        if ((data == null) || (data.length <= 3)) {
            sLog.e("UtilMethod", "byteArrayToInt, byte array is illegal");
            return 0;
        } else {
            return (data[3] & 0x000000FF) | (data[2] & 0x000000FF) << 8 | (data[1]
                                                               & 0x000000FF) << 16 | (data[0]
                                                                                         & 0x000000FF)
                                                                                         << 24;
        }
    }

    /**
     * Reads length bytes starting at startIndex as one big-endian number: for {0x01, 0x02, 0x03}
     * with length 2 and startIndex 1, the bytes 0x02 and 0x03 give 0x0203 = 515. Returns 0 when
     * data is null or the range runs past its end.
     */
    public static int byteArrayToIntAt(byte[] data, int length, int startIndex) {
        if ((data == null) || (data.length < startIndex + length)) {
            sLog.e("UtilMethod", "byteArrayToInt with index, byte array is illegal");
            return 0;
        } else {
            int number = 0;
            for (int i = 0; i < length; i++) {
                number |= (data[startIndex + i] & 0x000000FF) << (length - 1 - i) * 8;
            }
            return number;
        }
    }

    /**
     * Each byte becomes two upper-case hex digits, high nibble first, so {0x0A, 0xFF} gives
     * "0AFF"; null or empty input gives an empty string.
     */
    public static String toHexString(byte[] data) {
        String hexStr = "";
        if ((data != null) && (data.length != 0)) {
            char[] buf = new char[2 * data.length];
            for (int i = 0; i < data.length; i++) {
                int v = data[i] & 0xFF;
                buf[2 * i] = HEX_DIGITS[v >>> 4];
                buf[(2 * i) + 1] = HEX_DIGITS[v & 0xF];
            }
            hexStr = new String(buf);
        }
        return hexStr;
    }

    /**
     * Loads config.properties from the app assets on first use and caches the result in
     * sProperties. A failed load still caches the empty Properties, so later calls return empty
     * values without retrying.
     */
    private static Properties getProperties(Context context) {
        if (sProperties != null) {
            return sProperties;
        }
        Properties prop = new Properties();
        InputStream is = null;
        try {
            is = context.getAssets().open("config.properties");
            prop.load(is);
        } catch (IOException e) {
            sLog.e("UtilMethod", "getProperties failed. " + e.getLocalizedMessage());
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                sLog.e("UtilMethod", "close config.properties failed. " + e.getLocalizedMessage());
            }
        }
        sProperties = prop;
        return prop;
    }

    /**
     * A missing key, or any key after a failed load, gives an empty string rather than null.
     */
    public static String getConfigProperty(Context context, String key) {
        Properties prop = getProperties(context);
        if (prop == null) {
            return "";
        }
        return prop.getProperty(key, "");
    }

    /**
     * Each pair of hex digits becomes one char, so "4142" gives "AB". Empty or odd-length input
     * returns an empty string; a pair that is not valid hex makes parseInt throw
     * NumberFormatException, which is not caught here.
     */
    public static String hexToAscii(String hexStr) {
        StringBuilder asciiStr = new StringBuilder();
        if (TextUtils.isEmpty(hexStr) || ((hexStr.length() % 2) != 0)) {
            sLog.e("UtilMethod", "hexToASCII failed, hexStr is null or its length is not even");
            return "";
        }
        int strLength = hexStr.length();
        asciiStr.ensureCapacity(strLength / 2);
        for (int i = 0; i < (strLength - 1); i = i + 2) {
            char ch = (char) Integer.parseInt(hexStr.substring(i, i + 2), 16);
            asciiStr.append(ch);
        }
        return asciiStr.toString();
    }

    public static boolean isTopActivity(Context context, String activityName) {
        if ((context == null) || TextUtils.isEmpty(activityName)) {
            return false;
        }
        Object activityService = context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager activityManager = (activityService instanceof ActivityManager)
                ? (ActivityManager) activityService : null;

        if (activityManager == null) {
            sLog.e("UtilMethod", "activityManager is null");
            return false;
        }
        // Only the top running task is requested, and the class name of its top activity must
        // equal activityName exactly.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if ((tasks == null) || (tasks.size() == 0)) {
            return false;
        }
        ActivityManager.RunningTaskInfo currentTask = tasks.get(0);
        ComponentName topPkg = currentTask.topActivity;
        String topActivity = topPkg.getClassName();
        return (topActivity.equals(activityName)) ? true : false;
    }

    public static String getDisplayString(Context context, int clientId) {
        return UtilTools.getProcessName(context, clientId);
    }

    public static String getDisplayName(Context context, int clientId) {
        return UtilTools.getProcessShortName(context, clientId);
    }

    /**
     * An empty name maps to the fixed name airSharing; one specific process name is replaced by a
     * package name before UtilTools shortens it.
     */
    public static String getTargetPackage(String processName) {
        if (TextUtils.isEmpty(processName)) {
            return "airSharing";
        }
        if (processName.equals("com.huawei.gallery.multiscreen.MultiScreen")) {
            processName = "com.android.gallery3d";
        }
        return UtilTools.getSimpleProcessName(processName);
    }

    /**
     * Reading extras can throw BadParcelableException when the bundle holds a value that can't be
     * unparcelled; the Safe getters catch it and return the default instead.
     */
    public static int getIntExtraSafe(Intent intent, String name, int defaultValue) {
        try {
            if (intent != null) {
                defaultValue = intent.getIntExtra(name, defaultValue);
            }
        } catch (android.os.BadParcelableException exception) {
            sLog.d("UtilMethod", "getIntExtra catch a BadParcelableException");
        }
        return defaultValue;
    }

    public static Parcelable getParcelableExtraSafe(Intent intent, String name,
            Parcelable defaultValue) {
        Parcelable parcelable = defaultValue;
        try {
            // Reading only when the key exists keeps defaultValue for a missing extra instead of
            // the null that getParcelableExtra would return.
            if ((intent != null) && intent.hasExtra(name)) {
                parcelable = intent.getParcelableExtra(name);
            }
        } catch (android.os.BadParcelableException exception) {
            sLog.d("UtilMethod", "getParcelable catch a BadParcelableException");
        }
        return parcelable;
    }

    public static boolean getBooleanExtraSafe(Intent intent, String name, boolean defaultValue) {
        try {
            if (intent != null) {
                defaultValue = intent.getBooleanExtra(name, defaultValue);
            }
        } catch (android.os.BadParcelableException exception) {
            sLog.d("UtilMethod", "catch a BadParcelableException");
        }
        return defaultValue;
    }

    /**
     * Unlike the other getters there is no default: null comes back for a null intent, a missing
     * extra or a failed unparcel.
     */
    public static String getStringExtraSafe(Intent intent, String name) {
        try {
            if (intent != null) {
                return intent.getStringExtra(name);
            }
        } catch (android.os.BadParcelableException exception) {
            sLog.d("UtilMethod", "catch a BadParcelableException");
        }
        return null;
    }

    /**
     * True only for the values 3 and 5 of the user-type property read at class load; an unset
     * property gives 0 and so false.
     */
    public static boolean isSpecialUserType() {
        if (PRO_VALUE_USER_TYPE == 3 || PRO_VALUE_USER_TYPE == 5) {
            return true;
        }
        return false;
    }

    public static boolean isWorksInstalled(Context context) {
        PackageInfo info = null;
        try {
            if (context.getPackageManager() != null) {
                info = context.getPackageManager().getPackageInfo("com.huawei.works", 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            //ignore;
        }
        if (info != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the current connection's SSID with a fixed name, ignoring case. The quotes stripped
     * here are the ones WifiManager puts around SSIDs it can decode as UTF-8.
     */
    public static boolean isEmployeeWifi(Context context) {
        String ssid = "Example-Employee";
        Object wifiService = context.getSystemService(Context.WIFI_SERVICE);
        WifiManager wifiMgr = (wifiService instanceof WifiManager) ? (WifiManager) wifiService : null;
        if (wifiMgr == null) {
            sLog.e("UtilMethod", "wifiManager is null");
            return false;
        }
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        if (wifiInfo == null) {
            sLog.d("UtilMethod", "wifiInfo is null");
            return false;
        }
        return ssid.equalsIgnoreCase(wifiInfo.getSSID().replace("\"", ""));
    }

    public static boolean isValidIpAddress(String ipAddress) {
        if (TextUtils.isEmpty(ipAddress)) {
            return false;
        }
        // 判断ip格式是否正确
        String regexN = "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])";
        String regex = "^" + regexN + "\\." + ("(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)")
                + "\\." + ("(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)") + "\\."
                + ("(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)") + "$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(ipAddress);
        return m.find();
    }

    // 在虚拟分辨率的时候可以获取到物理分辨率
    public static DisplayMetrics getRealDisplayMetrics(Context context) {
        DisplayMetrics metric = new DisplayMetrics();
        Object windowService = context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager wm = (windowService instanceof WindowManager) ? (WindowManager) windowService : null;
        // Without a window service a fresh, zero-filled DisplayMetrics is returned instead.
        if (wm == null) {
            sLog.e("UtilMethod", "window manager is null");
            return new DisplayMetrics();
        }
        wm.getDefaultDisplay().getRealMetrics(metric);
        return metric;
    }

    // 获取窗口的旋转角
    public static int getDisplayRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    /**
     * Converts each pair of hex digits to one byte, so "0AFF" gives {10, -1}; a pair that doesn't
     * parse becomes 0 and a trailing odd character is ignored. Null or empty input gives an empty
     * array.
     */
    public static byte[] hexToBytes(String hex) {
        if (TextUtils.isEmpty(hex)) {
            return new byte[0];
        }
        int byteCount = hex.length() / 2;
        byte[] bytes = new byte[byteCount];
        for (int i = 0; i < byteCount; i++) {
            try {
                bytes[i] = Integer.valueOf(hex.substring(i * 2, i * 2 + 2), 16).byteValue();
            } catch (NumberFormatException e) {
                bytes[i] = 0;
            }
        }
        return bytes;
    }

    /**
     * Tries the unified_device_name global setting, then the marketing name property, then the
     * model property, taking the first non-empty value; a null context returns the fixed default,
     * which the model lookup also passes as its fallback.
     */
    public static String getDeviceName(Context context) {
        String device = "Example Device";
        if (context == null) {
            sLog.e("UtilMethod", "getDeviceName, context is null");
            return device;
        }
        device = Settings.Global.getString(context.getContentResolver(), "unified_device_name");
        if (TextUtils.isEmpty(device)) {
            device = SystemPropUtil.getString("ro.config.marketing_name");
        }
        if (TextUtils.isEmpty(device)) {
            device = SystemPropUtil.getString("ro.product.model", "Example Device");
        }

        return device;
    }

    /**
     * True only for values strictly between 2400 and 2500, so 2412 counts but 2400 and 2500 do
     * not.
     */
    public static boolean isIn24GHzBand(int channel) {
        return (channel > 2400 && channel < 2500);
    }
}
