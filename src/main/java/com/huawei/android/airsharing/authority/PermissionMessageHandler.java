/*
 * Runs the checker's requests on its handler thread: message 0 starts assistant init, 1 binds an
 * app, 2 unbinds and releases the assistant on stop, and 3 checks a permission. Results return
 * through the checker's shared maps and semaphores, either directly from here or later from
 * AppBindCallback and InitCallback once the assistant answers. The assistant is built in the
 * constructor with the bind and async listeners attached before any message is handled.
 */
package com.huawei.android.airsharing.authority;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.android.airsharing.looper.Utils;
import com.huawei.hwkitassistant.HwKitAssistant;

import java.util.concurrent.Semaphore;

final class PermissionMessageHandler extends Handler {
    private Context context;
    private HwKitAssistant assistant;
    private InitCallback initListener;
    private AuthorityChecker owner;

    PermissionMessageHandler(AuthorityChecker authCheckerClass, Looper looper, Context context) {
        super(looper);
        this.initListener = new InitCallback(authCheckerClass);
        this.owner = authCheckerClass;
        this.context = context;

        this.assistant = new HwKitAssistant(context, null, "com.huawei.android.airsharing");

        // assistant 设置所需要的应用绑定以及权限回调函数
        this.assistant.setAppBindListener(new AppBindCallback(authCheckerClass));
        this.assistant.setAsyncListener(new AsyncPermissionCallback());
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                AuthorityChecker.log.d("AuthorityUtil", "MSG_BIND_HMS_SERVICE");
                // Init is asynchronous; InitCallback gets the result and wakes the thread in
                // checkServiceBound.
                this.assistant.init(this.initListener);
                return;
            case 1: {
                AuthorityChecker.log.d("AuthorityUtil", "MSG_APP_BIND");

                // 从 manifest 的 com.huawei.hms.client.appid 元数据中读取 appId
                String appId = null;
                int callingPid = msg.getData().getInt("PID");
                int appUid = msg.getData().getInt("APP_UID");

                // Trusted callers bind with a null app id and skip the manifest lookup.
                if (UtilTools.isTrustedCaller(this.owner.mContext, callingPid)) {
                    this.assistant.onAppBind(null, appUid);
                    AuthorityChecker.log.d("AuthorityUtil", "MSG_APP_BIND Belong To Trusted List ");
                    return;
                }

                // Resolves the package from the pid through Utils.getDisplayString, then reads the
                // app id from that package's manifest metadata.
                String packageNameStr = Utils.getDisplayString(this.owner.mContext, callingPid);
                try {
                    ApplicationInfo info = this.context.getPackageManager().getApplicationInfo(packageNameStr, PackageManager.GET_META_DATA);
                    String appIdStr = null;
                    if ((info != null) && (info.metaData != null)) {
                        // 拿到 appId 源字符串
                        appIdStr = info.metaData.getString("com.huawei.hms.client.appid");
                    }
                    // A missing or blank value is kept as is and leads to the failure path below.
                    if ((appIdStr == null) || ("".equals(appIdStr.trim()))) {
                        appId = appIdStr;
                    } else {
                        // 取 "=" 之后的部分作为 appId
                        String[] result = appIdStr.split("=");
                        if ((result != null) && (2 == result.length)) {
                            appId = result[1];
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    AuthorityChecker.log.e("AuthorityUtil", "MSG_APP_BIND failed to get ApplicationInfo: " + e.getLocalizedMessage());
                }

                AuthorityChecker.log.d("AuthorityUtil", "MSG_APP_BIND manifestAppId = " + (appId == null ? "null" : appId) + "; packageName = " + packageNameStr);

                // no app id configured
                if ((appId == null) || ("".equals(appId.trim()))) {
                    this.owner.bindResults.put(appUid, false);
                    synchronized (this.owner.bindLock) {
                        if (this.owner.bindSemaphores.containsKey(appUid)) {
                            AuthorityChecker.log.d("AuthorityUtil", "app bind release for haven't config com.huawei.hms.client.appid");
                            ((Semaphore) this.owner.bindSemaphores.get(appUid)).release();
                        }
                    }
                    return;
                }

                // 用 appId 绑定应用
                this.assistant.onAppBind(appId, appUid);
                return;
            }
            case 2:
                AuthorityChecker.log.d("AuthorityUtil", "MSG_THREAD_STOP");
                // Sent by AuthorityChecker.stop; unbinding comes before the assistant is released.
                this.assistant.onAppUnbind();
                this.assistant.release();
                return;
            case 3: {
                AuthorityChecker.log.d("AuthorityUtil", "MSG_CHECK_HMS_PERMISSION");
                boolean hasSpecificPermission;

                // 从消息bundle中获取相应数据, 再从 assistant 中获取相应的权限
                String permission = msg.getData().getString("PERMISSION");
                int appUid = msg.getData().getInt("APP_UID");
                int pid = msg.getData().getInt("PID");
                // A caller passing isAuthorizedSignature counts as allowed without the permission
                // query; otherwise the assistant's hasPermission decides.
                boolean isHwSignedApp = this.assistant.isAuthorizedSignature(appUid);

                if (!isHwSignedApp) {
                    hasSpecificPermission = this.assistant.hasPermission(appUid, permission);
                } else {
                    hasSpecificPermission = false;
                }

                // Built exactly as in AuthorityChecker.hasPermission so the lookup finds the
                // waiting semaphore.
                String permKey = appUid + "," + pid + "," + permission;
                AuthorityChecker.log.d("AuthorityUtil", "MSG_CHECK_HMS_PERMISSION isHwSignedApp = " + isHwSignedApp + " ; hasSpecificPermission = " + hasSpecificPermission);

                Semaphore semaphore = (Semaphore) this.owner.permSemaphores.get(permKey);
                // With no waiter registered, for instance after it timed out and removed its
                // entry, the result is dropped and not cached.
                if (semaphore != null) {
                    AuthorityChecker.log.d("AuthorityUtil", "MSG_CHECK_HMS_PERMISSION release");
                    this.owner.permResults.put(permKey, isHwSignedApp || hasSpecificPermission);
                    semaphore.release();
                }
                return;
            }
            default:
                AuthorityChecker.log.e("AuthorityUtil", "msg is error.");
        }
    }
}
