package com.huawei.hwkitassistant.access;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-app results. A result code of 0 means valid; 800 means no result has arrived yet.
 */
public class AppInfo {
    /**
     * app id
     */
    private String appId;

    /**
     * app permission list
     */
    private List<String> permissionList = new ArrayList<>();

    /**
     * signature authorization result
     */
    private boolean authorizedSignature = false;

    /**
     * app getPermission result code, 800 until a result arrives
     */
    private int permissionResultCode = 800;

    /**
     * app signature result code, 800 until a result arrives
     */
    private int signatureResultCode = 800;

    /**
     * app signature and permission  init flag
     */
    private boolean signatureInitDone = false;
    private boolean permissionInitDone = false;

    /**
     * @param appId app id
     */
    public AppInfo(String appId) {
        this.appId = appId;
        // Without an app id the permission result counts as already done
        if (TextUtils.isEmpty(appId)) {
            permissionResultCode = 0;
        }
    }

    public boolean isNotifyReady() {
        return signatureInitDone && permissionInitDone;
    }

    public boolean isAuthorizedSignature() {
        return authorizedSignature;
    }

    public String getAppId() {
        return appId;
    }

    public int getPermissionResultCode() {
        return permissionResultCode;
    }

    public int getSignatureResultCode() {
        return signatureResultCode;
    }

    public boolean isPermissionResultValid() {
        return permissionResultCode == 0;
    }

    public boolean isSignatureResultValid() {
        return signatureResultCode == 0;
    }

    // Used by AppDataStore local function
    public void setNotifyInitFlag(boolean permission, boolean signature) {
        // Flags are only ever set, never cleared, so the two callbacks may arrive in either order.
        // A fresh AppInfo is the only way to reset them.
        permissionInitDone |= permission;
        signatureInitDone |= signature;
    }

    public void setAuthorizedSignature(int resultCode, boolean isAuthorizedSignature) {
        // A failed result keeps the previous value but still overwrites the code, so the result
        // reads as not valid and the next check requests it again.
        if (resultCode == 0) {
            this.authorizedSignature = isAuthorizedSignature;
        }
        // Refresh the status when calling check interface
        this.signatureResultCode = resultCode;
    }

    public void setPermissionList(int resultCode, List<String> permissionList) {
        if (resultCode == 0) {
            // The list is replaced, not merged. A null list with code 0 leaves it empty.
            this.permissionList.clear();
            if (permissionList != null) {
                this.permissionList.addAll(permissionList);
            }
        }
        // Refresh the status when calling check interface
        this.permissionResultCode = resultCode;
    }

    public boolean hasPermission(String perm) {
        return permissionList.contains(perm);
    }
}
