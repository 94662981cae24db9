/*
 * Static helpers that decide which installed package provides the core services and whether it can
 * be used. resolveHmsPackageName queries the services handling the core AIDL action and accepts
 * the first package, skipping names that start with HIMOVIE_PACKAGE, whose metadata holds a signer
 * and a certificate chain that pass verification. If none passes, it falls back to a default
 * package chosen from the device type system property. isHmsAvailable uses that name and returns 0
 * or an error code derived from the SDK level, the install state, the enabled state and the
 * version code. cachedHmsPackage is rewritten on every resolution.
 */
package com.huawei.hmskit.kitsupport.api.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.hmskit.kitsupport.log.HMSLog;
import com.huawei.hmskit.utils.AppState;
import com.huawei.hmskit.utils.CertificateUtil;
import com.huawei.hmskit.utils.KitChecker;
import com.huawei.hmskit.utils.KitPackageHelper;
import com.huawei.hmskit.utils.KitUtil;

import java.security.cert.X509Certificate;
import java.util.List;

public abstract class MobileServicesUtil {

    /**
     * HMS核心组件的最低的版本号
     */
    protected static final int MIN_HMSCORE_VERSION_CODE = 20700300;
    /**
     * Return codes of isHmsAvailable; 0 means the package is usable.
     */
    private static final int MIN_API_VERSION_ERROR = 11;
    private static final int PERMANENT_DISABLED = 3;
    private static final int VERSION_INVALID = 2;
    private static final int SERVICE_MISSING = 1;
    private static final String AIDLSERVICE_ACTION = "com.huawei.hms.core.aidlservice";
    private static final String DEFAULT_HMS_PACKAGE = "com.huawei.hwid";

    private static final String DEFAULT_TABLE_HMS_PACKAGE = "com.huawei.hwid.tv";

    private static final String DEFAULT_MOBILETV_HMS_PACKAGE = "com.huawei.hms";

    private static final String HIMOVIE_PACKAGE = "com.huawei.himovie";

    /**
     * Separator placed between the package name and its fingerprint in the string that is checked
     * against the signer.
     */
    private static final String HMS_CORE_MODULE = "&";

    /**
     * Rewritten by every resolveHmsPackageName and checkVersion call rather than read back as a
     * cache.
     */
    private static String cachedHmsPackage = null;

    public static int isHmsAvailable(Context context, int minVersion) {
        KitChecker.checkNonNull(context, "context must not be null.");
        int retVal = 0;
        // Order of checks: an API level below 16 gives 11, not installed gives 1, then
        // checkVersion gives 3 for a disabled package, 2 for one that is too old, and otherwise 0.
        if (Build.VERSION.SDK_INT < 16) {
            return MIN_API_VERSION_ERROR;
        } else {
            KitPackageHelper packageHelper = new KitPackageHelper(context);
            AppState state = packageHelper.getAppState(resolveHmsPackageName(context));
            HMSLog.i("MobileServicesUtil", "HMS status is: " + state);
            if (AppState.NOT_INSTALLED.equals(state)) {
                HMSLog.e("MobileServicesUtil", "SERVICE_MISSING");
                return SERVICE_MISSING;
            }
            else{
                retVal = checkVersion(context, state, false, minVersion);
            }
            return retVal;
        }
    }

    private static String findHmsPackageName(Context context) {
        try {
            Intent intent = new Intent(AIDLSERVICE_ACTION);
            PackageManager pm = context.getPackageManager();
            // GET_META_DATA is needed so serviceInfo.metaData is filled; both direct-boot flags
            // are set so that components of either kind are returned.
            List<ResolveInfo> serviceInfos =
                    pm.queryIntentServices(intent, PackageManager.GET_META_DATA
                            | PackageManager.MATCH_DIRECT_BOOT_AWARE | PackageManager.MATCH_DIRECT_BOOT_UNAWARE);
            if (serviceInfos != null && serviceInfos.size() != 0) {
                // Candidates are tried in the order the package manager returns them, and the
                // first one that passes every check is returned.
                for (ResolveInfo sri : serviceInfos) {
                    String name = sri.serviceInfo.applicationInfo.packageName;
                    if (name.startsWith(HIMOVIE_PACKAGE)) {
                        continue;
                    }
                    Bundle metaData = sri.serviceInfo.metaData;
                    if (metaData == null) {
                        HMSLog.w("MobileServicesUtil", "skip package" + name + " for metadata is null");
                        continue;
                    }

                    if (!metaData.containsKey("hms_app_signer")) {
                        HMSLog.w("MobileServicesUtil", "skip package" + name + " for no signer");
                        continue;
                    }

                    if (!metaData.containsKey("hms_app_cert_chain")) {
                        HMSLog.w("MobileServicesUtil", "skip package" + name + " for no cert chain");
                        continue;
                    }

                    // The string checked against the signer is the package name, the separator and
                    // that package's fingerprint, for example a name and fingerprint joined by the
                    // separator.
                    StringBuilder sb = new StringBuilder();

                    sb.append(name);
                    sb.append(HMS_CORE_MODULE);
                    sb.append(new KitPackageHelper(context).getFingerprint(name));

                    if (!verifySignerAndCertChain(
                        context,
                        sb.toString(),
                        metaData.getString("hms_app_signer"),
                        metaData.getString("hms_app_cert_chain"))) {
                        HMSLog.w("MobileServicesUtil", "checkSinger failed");
                        continue;
                    }

                    return name;
                }
                // No candidate passed, so null is returned and resolveHmsPackageName falls back to
                // the default package.
                return null;
            } else {
                return null;
            }
        } catch (IllegalArgumentException e) {
            HMSLog.e("MobileServicesUtil", "getHmsPackageName failed");
            return null;
        }
    }

    private static int checkVersion(Context context, AppState state, boolean checkAppEnabled,
        int minVersion) {
        HMSLog.i("MobileServicesUtil", "check HMS Installed");
        // 检查应用包是否可用
        if (AppState.DISABLED.equals(state)){
            return PERMANENT_DISABLED;
        }
        // The package is resolved again here; a null result falls back to DEFAULT_HMS_PACKAGE.
        cachedHmsPackage = resolveHmsPackageName(context);
        if(cachedHmsPackage == null) {
            cachedHmsPackage = DEFAULT_HMS_PACKAGE;
        }
        // 获取包版本号
        int versionCode = new KitPackageHelper(context).getVersionCode(cachedHmsPackage);
        HMSLog.i("MobileServicesUtil", "connect versionCode:" + versionCode);
        // 检查HMS包版本号是否需要升级
        if (versionCode < minVersion) {
            return VERSION_INVALID;
        }
        return 0;
    }

    private static boolean verifySignerAndCertChain(
        Context mContext,
        String estoreinfo,
        String signer,
        String certChain) {
        // Passes only when both strings are non-empty, the chain parses to at least one
        // certificate and verifies against the root from CertificateUtil, and its last certificate
        // has the expected CN and OU and verifies signer over estoreinfo.
        if (!TextUtils.isEmpty(signer) && !TextUtils.isEmpty(certChain)) {
            List<X509Certificate> certs = CertificateUtil.parseCertChain(certChain);
            if (certs.size() == 0) {
                HMSLog.w("MobileServicesUtil", "certChain is empty");
                return false;
            } else if (
                !CertificateUtil.verifyCertChain(CertificateUtil.getRootCertificate(mContext), certs)) {
                HMSLog.w("MobileServicesUtil", "failed to verify cert chain");
                return false;
            } else {
                // The last certificate of the parsed chain is the one whose subject fields and
                // signature are checked.
                X509Certificate root = certs.get(certs.size() - 1);
                if (!CertificateUtil.checkCommonName(root, "Huawei CBG HMS")) {
                    HMSLog.w("MobileServicesUtil", "CN is invalid");
                    return false;
                } else if (
                    !CertificateUtil.checkOrganizationalUnit(root, "Huawei CBG Cloud Security Signer")) {
                    HMSLog.w("MobileServicesUtil", "OU is invalid");
                    return false;
                } else if (
                    !CertificateUtil.verifySignature(root, estoreinfo, signer)) {
                    HMSLog.w("MobileServicesUtil", "signature is invalid: " + estoreinfo);
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            HMSLog.w("MobileServicesUtil", "args is invalid");
            return false;
        }
    }

    private static String getDefaultHmsPackage() {
        String pkg = null;
        // Unrecognised values fall into the default branch and, like tablet, watch and default,
        // get DEFAULT_HMS_PACKAGE; mobiletv and tv get their own constants.
        switch (getDeviceType()) {
            default:
            case "tablet":
            case "watch":
            case "default":
                pkg = DEFAULT_HMS_PACKAGE;
                break;
            case "mobiletv":
                pkg = DEFAULT_MOBILETV_HMS_PACKAGE;
                break;
            case "tv":
                pkg = DEFAULT_TABLE_HMS_PACKAGE;
                break;
        }
        return pkg;
    }

    public static String resolveHmsPackageName(Context context) {
        // Runs the full query and signature checks on each call. It returns null only for a null
        // context, because every branch of getDefaultHmsPackage yields a constant.
        String pkg = null;
        if (context == null) {
            HMSLog.e("MobileServicesUtil", "context is null");
            return null;
        }
        cachedHmsPackage = findHmsPackageName(context);
        HMSLog.i("MobileServicesUtil", "Succeed to find HMS apk: " + cachedHmsPackage);
        pkg = cachedHmsPackage;
        if (pkg == null) {
            pkg = getDefaultHmsPackage();
        }
        return pkg;
    }

    private static String getDeviceType() {
        // Falls back to "default" when the property is unset; only exact matches of the switch
        // labels select a non-default package.
        String deviceType = KitUtil.getSystemProperty("ro.build.characteristics", "default");
        HMSLog.e("MobileServicesUtil", "device type:" + deviceType);
        return deviceType;
    }
}
