/*
 * Checks the arguments of player and projection requests before they run. Scan types and
 * projection modes must be in two fixed integer sets filled in the private constructor and shared
 * through a double-checked singleton. Devices must be trusted for the caller by UtilTools, and
 * media files or URLs must pass SecurityUtil permission checks for the caller's package or uid.
 * The methods answer with a boolean and log a reason for the failures they detect.
 */
package com.huawei.android.airsharing.authority;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.huawei.android.airsharing.api.AuthenticationInfo;
import com.huawei.android.airsharing.api.ConfigInfo;
import com.huawei.android.airsharing.api.ConnectInfo;
import com.huawei.android.airsharing.api.ERepeatMode;
import com.huawei.android.airsharing.api.HwMediaInfo;
import com.huawei.android.airsharing.api.PlayInfo;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.hisight.HiSightManager;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.airsharing.player.PlayerSourceManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class PlayerValidator {
    private static com.huawei.android.airsharing.looper.Logger sLog = com.huawei.android.airsharing.looper.Logger.getInstance();
    private static volatile PlayerValidator instance = null;
    /**
     * Scan types accepted by validateConfig and validateStartScan.
     */
    private Set scanTypes = new HashSet();
    /**
     * Projection modes accepted by isValidMode.
     */
    private Set projectionModes = new HashSet();

    private PlayerValidator() {
        this.scanTypes.add(Integer.valueOf(0));
        this.scanTypes.add(Integer.valueOf(32));
        this.scanTypes.add(Integer.valueOf(16));
        this.scanTypes.add(Integer.valueOf(48));
        this.projectionModes.add(Integer.valueOf(45));
        this.projectionModes.add(Integer.valueOf(13));
        this.projectionModes.add(Integer.valueOf(48));
        this.projectionModes.add(Integer.valueOf(32));
        this.projectionModes.add(Integer.valueOf(16));
        this.projectionModes.add(Integer.valueOf(33));
        this.projectionModes.add(Integer.valueOf(28));
        this.projectionModes.add(Integer.valueOf(61));
    }

    public static PlayerValidator getInstance() {
        if (instance == null) {
            synchronized (PlayerValidator.class) {
                if (instance == null) {
                    instance = new PlayerValidator();
                }
            }
        }
        return instance;
    }

    public final boolean validateConfig(ConfigInfo configInfo) {
        // Only the scan type is checked.
        return this.scanTypes.contains(Integer.valueOf(configInfo.getScanType()));
    }

    /**
     * A scan type outside scanTypes fails; types 48 and 32 from a caller not on the trusted list
     * also need Bluetooth permission, while 0, 16 or any trusted caller pass directly.
     */
    public final boolean validateStartScan(Context context, int callingUid, int deviceScanType) {
        sLog.i("AidlPlayerManagerValidate", "startScanValidate, deviceScanType :" + deviceScanType);
        if (!this.scanTypes.contains(Integer.valueOf(deviceScanType))) {
            sLog.e("AidlPlayerManagerValidate", "startScan failed, deviceScanType is invalid");
            return false;
        } else if (!UtilTools.isTrustedCaller(context, callingUid)
                && (deviceScanType == 48 || deviceScanType == 32)) {
            return SecurityUtil.hasBluetoothPermission(context, callingUid);
        } else {
            return true;
        }
    }

    public static boolean validateCallerAndValue(int callingUid, int value) {
        // Uid must be positive and value non-negative, so uid 0 fails here.
        return callingUid > 0 && value >= 0;
    }

    public final boolean isValidMode(int callingUid, int projectionMode) {
        // A negative uid fails; unlike validateCallerAndValue, uid 0 is accepted.
        return callingUid >= 0 && this.projectionModes.contains(Integer.valueOf(projectionMode));
    }

    public final boolean validateDeviceForPid(Context context, int callingUid, ProjectionDevice projectionDevice) {
        return isProjectionDeviceValid(context, callingUid, projectionDevice);
    }

    public final boolean validateOptionalDevice(Context context, int callingUid, ProjectionDevice projectionDevice) {
        // Unlike validateDeviceForPid and validateProjectionDevice, a null device passes here;
        // only a supplied device is checked.
        if (projectionDevice != null) {
            return isProjectionDeviceValid(context, callingUid, projectionDevice);
        }
        return true;
    }

    public final boolean validateProjectionDevice(Context context, int callingUid, ProjectionDevice projectDevice) {
        return isProjectionDeviceValid(context, callingUid, projectDevice);
    }

    private static boolean isProjectionDeviceValid(Context context, int callingUid, ProjectionDevice projectionDevice) {
        if (callingUid <= 0 || projectionDevice == null) {
            sLog.e("AidlPlayerManagerValidate", "isProjectionDeviceValid (callingPid <= 0) || (device == null)");
            return false;
        }
        return UtilTools.isDeviceTrusted(context, callingUid, projectionDevice);
    }

    public static boolean validateCastConnect(Context context, int callingUid, ConnectInfo connInfo) {
        // Connection info, its device and its mode must all be non-null; then the device must be
        // trusted for the caller and the mode must report itself valid.
        if (connInfo == null || connInfo.getProjectionDevice() == null || connInfo.getProjectionMode() == null) {
            sLog.e("AidlPlayerManagerValidate", "castConnectDeviceValidate check failed for connInfo == null");
            return false;
        }
        return UtilTools.isDeviceTrusted(context, callingUid, connInfo.getProjectionDevice())
                && connInfo.getProjectionMode().isProjectionModeValid();
    }

    public static boolean validateUpdatePlayInfo(Context context, int callingUid, PlayInfo playInfo) {
        boolean isValid = false;
        // Allowed only while PlayerSourceManager reports media resource mode for the caller; then
        // every media item must pass checkCastPlayMedia.
        if (!PlayerSourceManager.getInstance().isMediaResourceMode(callingUid)) {
            sLog.e("AidlPlayerManagerValidate", "updatePlayInfoValidate failed for hisight is not connected");
        } else {
            isValid = checkCastPlayMedia(context, callingUid, playInfo);
        }
        return isValid;
    }

    public static boolean isDmsdpPackage(Context context, int callingPid) {
        // True only when the package resolved for the pid equals the fixed dmsdp package name.
        return "com.huawei.dmsdp".equals(Utils.getDisplayString(context, callingPid));
    }

    public static boolean validateRepeatMode(ERepeatMode repeatMode) {
        if (repeatMode == null) {
            sLog.e("AidlPlayerManagerValidate", "setRepeatMode failed repeatMode is null");
            return false;
        }
        return repeatMode.isValid();
    }

    public static boolean validateCastPlay(Context context, int callingUid, PlayInfo castPlayInfo) {
        boolean isValid = false;
        // In media resource mode every item is checked and a failure also sends error event 104 to
        // the caller; otherwise only the item at EXTRA_START_INDEX is checked.
        if (castPlayInfo == null || castPlayInfo.getPlayerSettings() == null || castPlayInfo.getMediaMetadataArray() == null) {
            sLog.e("AidlPlayerManagerValidate", "castPlayValidate failed because playInfo is null");
            return false;
        } else if (PlayerSourceManager.getInstance().isMediaResourceMode(callingUid)) {
            if (checkCastPlayMedia(context, callingUid, castPlayInfo)) {
                isValid = true;
            } else {
                HiSightManager.getInstance().notifyErrorEvent(callingUid, 104, "access violation of local resource.");
                sLog.e("AidlPlayerManagerValidate", "castPlayValidate failed, because checkAllMediaData failed");
            }
            return isValid;
        } else {
            return SecurityUtil.checkMediaMetadataPermission(context, Utils.getDisplayString(context, callingUid),
                    castPlayInfo.getMediaMetadataArray(), castPlayInfo.getInt("EXTRA_START_INDEX"));
        }
    }

    private static boolean checkCastPlayMedia(Context context, int callingUid, PlayInfo playInfo) {
        String pkgName = Utils.getDisplayString(context, callingUid);
        JSONArray playItems = playInfo.getMediaMetadataArray();
        // Stops at the first item that fails; an empty array passes.
        for (int i = 0; i < playItems.length(); i++) {
            if (!SecurityUtil.checkMediaMetadataPermission(context, pkgName, playItems, i)) {
                sLog.e("AidlPlayerManagerValidate", "checkCastPlayInfo file/url permission check failed");
                return false;
            }
        }
        return true;
    }

    public static boolean validatePlayMedia(Context context, int callingUid, HwMediaInfo mediaInfo) {
        boolean isValid = false;
        // URL dispatch: a leading "/" means a local file checked by name for the caller's package,
        // a match of Patterns.WEB_URL needs internet permission for the uid, anything else fails.
        // Example: "/sdcard/a.mp4" takes the file branch.
        if (callingUid < 0 || TextUtils.isEmpty(mediaInfo.getUrl())) {
            sLog.e("AidlPlayerManagerValidate", "playMedia validate failed ");
        } else if (mediaInfo.getUrl().startsWith("/")) {
            isValid = SecurityUtil.checkPermissionByFileName(context, Utils.getDisplayString(context, callingUid),
                    mediaInfo.getUrl());
        } else if (Patterns.WEB_URL.matcher(mediaInfo.getUrl()).matches()) {
            isValid = SecurityUtil.checkInternetPermissionForUid(context, callingUid);
        } else {
            sLog.e("AidlPlayerManagerValidate", "invalid url");
        }
        return isValid;
    }

    public final boolean validatePlay(Context context, int callingUid, HwMediaInfo mediaInfo,
                                 ProjectionDevice projectionDevice) {
        if (mediaInfo == null) {
            sLog.e("AidlPlayerManagerValidate", "Play failed， mediaInfo is null");
            return false;
        }

        // Absolute paths need file permission for the caller's package; any other URL needs
        // internet permission for the uid.
        if (UtilTools.isAbsolutePath(mediaInfo.getUrl())) {
            if (!SecurityUtil.checkPermissionByFileName(context, Utils.getDisplayString(context, callingUid),
                    mediaInfo.getUrl())) {
                sLog.e("AidlPlayerManagerValidate", "playValidate function local file permission check failed");
                return false;
            }
        } else if (!SecurityUtil.checkInternetPermissionForUid(context, callingUid)) {
            sLog.e("AidlPlayerManagerValidate", "playValidate function internet permission check failed");
            return false;
        }

        // The device check runs last, only after the media permission passed.
        if (!isProjectionDeviceValid(context, callingUid, projectionDevice)) {
            sLog.e("AidlPlayerManagerValidate", "playValidate function ProjectionDevice check failed");
            return false;
        }
        return true;
    }

    public static boolean validateAuthInfo(AuthenticationInfo authInfo) {
        // The code must be non-empty and exactly six characters after trimming: " 123456 " passes,
        // while "12345" or six spaces fail.
        if (TextUtils.isEmpty(authInfo.getAuthCode()) || authInfo.getAuthCode().trim().length() != 6) {
            sLog.e("AidlPlayerManagerValidate", "setAuthenticationInfoValidate AuthCode is empty");
            return false;
        }
        return true;
    }
}
