/*
 * Queries the PackageManager about other packages by name: their signing-certificate fingerprint,
 * whether they are installed and enabled, and their version code. The manager is captured once in
 * the constructor. Each query turns a lookup failure into a fallback value instead of throwing.
 * getFingerprint chains getSignatureBytes, Sha256Util and HexUtil.
 */
package com.huawei.hmskit.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.huawei.hmskit.kitsupport.log.HMSLog;

public class KitPackageHelper {
    /**
     * This is null when the helper is built from a null context, and each query then returns its
     * fallback: null fingerprint, NOT_INSTALLED or 0.
     */
    private final PackageManager packageManager;

    public KitPackageHelper(Context context) {
        if (context == null) {
            this.packageManager = null;
        } else {
            this.packageManager = context.getPackageManager();
        }

    }

    /**
     * Returns the encoded bytes of the first signature only. It returns an empty array when there
     * is no manager, the package is unknown, or no signature is present.
     */
    private byte[] getSignatureBytes(String packageName) {
        byte[] bytes;
        if (this.packageManager == null) {
            bytes = new byte[0];
        } else {
            try {
                // 64 = PackageManager.GET_SIGNATURES
                PackageInfo info = this.packageManager.getPackageInfo(packageName, 64);
                if (null != info && null != info.signatures && info.signatures.length > 0) {
                    return info.signatures[0].toByteArray();
                }
            } catch (PackageManager.NameNotFoundException e) {
                HMSLog.e("KitPackageManagerHelper", "Failed to get application signature certificate fingerprint." + e.getMessage());
            }

            // This line is reached after a lookup failure and also when the package has no
            // signatures, so an unknown package is logged twice.
            HMSLog.e("KitPackageManagerHelper", "Failed to get application signature certificate fingerprint.");
            bytes = new byte[0];
        }

        return bytes;
    }

    public String getFingerprint(String packageName) {
        byte[] signatureBytes = this.getSignatureBytes(packageName);
        // Empty signature bytes give null instead of a hash of nothing. Otherwise the SHA-256
        // digest of the certificate is rendered by HexUtil.toHexString.
        return signatureBytes != null && signatureBytes.length != 0 ? HexUtil.toHexString(Sha256Util.sha256(signatureBytes), true) : null;
    }

    public AppState getAppState(String packageName) {
        if (this.packageManager == null) {
            return AppState.NOT_INSTALLED;
        } else {
            AppState state;
            try {
                ApplicationInfo info = this.packageManager.getApplicationInfo(packageName, 0);
                // An installed app that is switched off maps to DISABLED, which is kept separate
                // from NOT_INSTALLED.
                state = info.enabled ? AppState.ENABLED : AppState.DISABLED;
            } catch (PackageManager.NameNotFoundException e) {
                state = AppState.NOT_INSTALLED;
            }

            return state;
        }
    }

    /**
     * Returns 0 when there is no manager or the package is unknown. Callers therefore cannot tell
     * those cases apart from a real version code of 0.
     */
    public int getVersionCode(String packageName) {
        int versionCode = 0;
        if (this.packageManager != null) {
            try {
                PackageInfo info = this.packageManager.getPackageInfo(packageName, 16);
                if (null != info) {
                    versionCode = info.versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
                versionCode = 0;
            }
        }

        return versionCode;
    }
}
