package com.huawei.android.airsharing.authority;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.huawei.android.airsharing.looper.Logger;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static permission checks that decide whether a source package may have a media URL or file read
 * on its behalf. Every check answers false instead of throwing.
 */
public final class SecurityUtil {

    private static final Logger sLog = Logger.getInstance();

    /**
     * to check whether the media url of a media item can be read by the source package
     *
     * @param context     system context, used to get some system services
     * @param processName the source package name of mediaitem
     * @param mediaItem   array holding the media item to be checked
     * @param index       index of the media item in the array
     * @return true if has permission to read, else false
     */
    public static boolean checkMediaMetadataPermission(Context context, String processName,
                                                       JSONArray mediaItem, int index) {
        boolean bReturn = false;
        try {
            // getJSONObject and getString throw JSONException for a missing index or key. That
            // exception is caught below and the method answers false.
            JSONObject mediaMetadata = mediaItem.getJSONObject(index);
            if (mediaMetadata != null) {
                String mediaUrl = mediaMetadata.getString("MEDIA_URL");
                // A leading "/" marks a local file, which needs a full storage check. Any other
                // string must match Patterns.WEB_URL and then needs only INTERNET permission. An
                // empty URL matches neither branch and is rejected.
                if (!TextUtils.isEmpty(mediaUrl) && mediaUrl.startsWith("/")) {
                    boolean isFilePermitted = checkPermissionByFileName(context, processName,
                        mediaUrl);
                    if (isFilePermitted) {
                        bReturn = true;
                    } else {
                        sLog.i("SecurityUtil",
                            "in checkMediaMetadataPermission, local file permission check failed");
                    }
                } else if (Patterns.WEB_URL.matcher(mediaUrl).matches()) {
                    bReturn = checkInternetPermission(context, processName);
                } else {
                    sLog.i("SecurityUtil",
                        "in checkMediaMetadataPermission, is not valid url");
                }
            }
        } catch (JSONException e) {
            sLog.d("SecurityUtil", "checkCastPlayInfo encounter JSONException");
        }

        return bReturn;
    }

    /**
     * to check whether has permission to read the file with path from app stream
     *
     * @param context  system context, used to get some system services
     * @param pkgName  the source package name of file
     * @param filePath to be checked whether has permission to read it
     * @return true if has permission to read, else false
     */
    public static boolean checkPermissionByFileName(Context context, String pkgName, String filePath) {
        boolean bRet = false;

        // resolve the canonical path before checking where the file locates
        try {
            File file = new File(filePath);
            // the path must point to an existing regular file
            if (file.exists() && file.isFile()) {

                // The canonical form resolves ".." and symbolic links, so the location tests below
                // see the real target. For example, "/a/b/../c" is checked as "/a/c".
                String uriPath = file.getCanonicalPath();
                String mimeType = UtilTools.getMimeType(uriPath);
                if (mimeType == null) {
                    sLog.e("SecurityUtil", "checkPermissionByFileName get mime type failed");

                    // without a mime type the permission cannot be checked, consider read permission denied
                    return false;
                }

                // a file in the app's own data path needs no other permission
                if (UtilTools.isInternalDataPath(context, pkgName, uriPath)) {
                    sLog.i("SecurityUtil",
                        "checkPermissionByFileName: file locates in internal data storage of app itself");

                    // judge data storage first
                    bRet = true;
                } else if (UtilTools.isAppExternalDataPath(context, pkgName, mimeType, uriPath)) {
                    sLog.i("SecurityUtil",
                        "checkPermissionByFileName: file locates in external data storage of app itself");

                    // apps can access to their own external storage(data storage) path without READ_EXTERNAL_STORAGE
                    // permission, but access to other apps' external storage(data storage) path need such permission.
                    // judge app data storage then
                    bRet = true;
                } else {
                    // check whether has READ_EXTERNAL_STORAGE permission
                    PackageManager pm = context.getPackageManager();
                    // The permission is looked up for pkgName itself, not for the process that is
                    // running this code.
                    int readExtStorageRet = pm.checkPermission(
                        "android.permission.READ_EXTERNAL_STORAGE", pkgName);
                    if (readExtStorageRet == PackageManager.PERMISSION_GRANTED) {
                        // files in external media storage or in MediaStore need READ_EXTERNAL_STORAGE permission
                        if (UtilTools.isExternalDataPath(context, mimeType, uriPath)) {
                            sLog.i("SecurityUtil",
                                "checkPermissionByFileName: file locates in external media storage");
                            return true;
                        } else if (UtilTools.getMediaUri(context, mimeType, uriPath)
                            .isPresent()) {
                            sLog.i("SecurityUtil",
                                "checkPermissionByFileName: file locates in MediaStore");
                            return true;
                        }
                    }

                    // files owned by distributed file system need WRITE_MEDIA_STORAGE permission
                    if (uriPath.startsWith("/mnt/mdfs/")
                        && pm.checkPermission("android.permission.WRITE_MEDIA_STORAGE", pkgName)
                        == PackageManager.PERMISSION_GRANTED) {
                        // assign its permission to read files
                        sLog.i("SecurityUtil",
                            "checkPermissionByFileName: file locates in distributed file system");
                        bRet = true;
                    } else {
                        // not in any storage path checked above, consider its permission denied
                        sLog.e("SecurityUtil",
                            "checkPermissionByFileName: query failed, this file might be inaccessible");
                    }
                }
            } else {
                sLog.e("SecurityUtil",
                    "checkPermissionByFileName path does not exist or is not file type");
            }
        } catch (IOException e) {
            sLog.e("SecurityUtil", "checkPermissionByFileName: check failed with exception");
        }

        return bRet;
    }

    /**
     * to judge whether source process has internet permission
     *
     * @param context system context, used to get some system services
     * @param uid     the uid of source package
     * @return true if has permission, else false
     */
    public static boolean checkInternetPermissionForUid(Context context, int uid) {
        String processName = UtilTools.getProcessName(context, uid);
        return checkInternetPermission(context, processName);
    }

    private static boolean checkInternetPermission(Context context, String processName) {
        PackageManager pm = context.getPackageManager();
        int result = pm.checkPermission("android.permission.INTERNET", processName);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        sLog.i("SecurityUtil", "in checkInternetPermission, don't have internet permission");

        return false;
    }

    /**
     * to judge whether source process has bluetooth permission
     *
     * @param context system context, used to get some system services
     * @param uid     the uid of source package
     * @return true if has permission, else false
     */
    public static boolean hasBluetoothPermission(Context context, int uid) {
        String processName = UtilTools.getProcessName(context, uid);
        PackageManager pm = context.getPackageManager();
        // Both BLUETOOTH and BLUETOOTH_ADMIN must be granted. Holding only one of them returns
        // false.
        if (pm.checkPermission("android.permission.BLUETOOTH", processName) == PackageManager.PERMISSION_GRANTED
            && pm.checkPermission("android.permission.BLUETOOTH_ADMIN", processName)
            == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        sLog.i("SecurityUtil", "in hasBluetoothPermission, don't have bluetooth permission");

        return false;
    }
}
