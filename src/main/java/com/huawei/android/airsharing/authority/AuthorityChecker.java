/*
 * Answers whether a calling app, given by uid and pid, holds a named permission by blocking the
 * caller while a background handler thread talks to the kit assistant. hasPermission first
 * consults cached results and the trusted-caller list, then checkServiceBound starts assistant
 * init and waits for it, checkAppBound waits for the app bind, and finally a check message is
 * posted and awaited. Callbacks and the handler report back through the shared ConcurrentHashMaps
 * and release the matching semaphores, with each wait capped at 3000 ms. When a release call finds
 * all three client flags released, the singleton is dropped and its thread quit.
 */
package com.huawei.android.airsharing.authority;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class AuthorityChecker {
    static com.huawei.android.airsharing.looper.Logger log = com.huawei.android.airsharing.looper.Logger.getInstance();
    /**
     * Set before the init message is posted and cleared by InitCallback, so concurrent callers
     * post one init request per round and a later call can retry after a failed init.
     */
    volatile boolean hmsInitStarted;
    final Object initLock = new Object();
    /**
     * Cached permission outcomes keyed by "uid,pid,permission", written by the handler thread and
     * removed by clearPermissions.
     */
    ConcurrentHashMap permResults;
    /**
     * Semaphores of in-flight permission waits under the same key; the handler stores a result
     * only when it finds one here.
     */
    ConcurrentHashMap permSemaphores;
    final Object bindLock = new Object();
    /**
     * Per-uid semaphores of threads waiting in checkAppBound, added, looked up and removed only
     * under bindLock.
     */
    ConcurrentHashMap bindSemaphores;
    /**
     * Per-uid bind outcome; checkAppBound seeds false before posting, so a wait that times out
     * reads false.
     */
    ConcurrentHashMap bindResults;
    /**
     * Makes stop run once even if several release calls reach it.
     */
    private volatile boolean stopped = false;
    private static volatile AuthorityChecker instance = null; // 添加volatile解决DCL失效问题
    private boolean asyncClientReleased;
    private boolean bindClientReleased;
    private String[] permissionNames;
    private HandlerThread handlerThread;
    private Handler mHandler;
    /**
     * Written by InitCallback; true after assistant init reported code 0.
     */
    volatile boolean serviceBound;
    private final Object serviceLock;
    Context mContext;
    private boolean mainClientReleased;
    /**
     * Created for each wait in checkServiceBound and set back to null after it; InitCallback
     * releases it only while it is non-null.
     */
    Semaphore initSemaphore;

    // DCL（Double Check Lock）双重校验锁, 如果instance为空, 新建一个新的实例
    public static AuthorityChecker getInstance(Context context) {
        if (instance == null) {
            synchronized (AuthorityChecker.class) {
                if (instance == null) {
                    instance = new AuthorityChecker(context);
                }
            }
        }
        return instance;
    }

    private AuthorityChecker(Context context) {
        this.mainClientReleased = true;
        this.asyncClientReleased = true;
        this.bindClientReleased = true;
        this.serviceLock = new Object();
        this.serviceBound = false;
        this.initSemaphore = null;
        this.bindSemaphores = new ConcurrentHashMap();
        this.bindResults = new ConcurrentHashMap();
        this.permSemaphores = new ConcurrentHashMap();
        this.permResults = new ConcurrentHashMap();
        this.mContext = context;
        // Assistant work posted by the checker runs on this thread, while the calling thread
        // blocks on a semaphore.
        this.handlerThread = new HandlerThread("AuthorityUtil", 10);
        this.handlerThread.start();
        this.mHandler = new PermissionMessageHandler(this, this.handlerThread.getLooper(), context);
        // These three names are the only keys clearPermissions removes.
        permissionNames = new String[]{"com.huawei.android.airsharing.permission.common", "com.huawei.android.airsharing.permission.appStream", "com.huawei.android.airsharing.permission.mirror"};
        log.d("AuthorityUtil", "create new AuthorityUtil");
    }

    /**
     * Clearing a flag never stops the checker. Only the release methods can.
     */
    public final synchronized void acquireMainClient() {
        this.mainClientReleased = false;
    }

    // 三个标志都为 true 时停止
    public final synchronized void releaseMainClient() {
        this.mainClientReleased = true;
        if (this.bindClientReleased && this.asyncClientReleased) {
            stop();
        }
    }

    public final synchronized void acquireAsyncClient() {
        this.asyncClientReleased = false;
    }

    public final synchronized void releaseAsyncClient() {
        this.asyncClientReleased = true;
        if (this.bindClientReleased && this.mainClientReleased) {
            stop();
        }
    }

    public final synchronized void acquireBindClient() {
        this.bindClientReleased = false;
    }

    public final synchronized void releaseBindClient() {
        this.bindClientReleased = true;
        if (this.asyncClientReleased && this.mainClientReleased) {
            stop();
        }
    }

    private void stop() {
        synchronized (AuthorityChecker.class) {
            if (this.stopped) {
                return;
            }
            // Clearing instance under the class lock lets the next getInstance build a fresh
            // checker with a new thread.
            instance = null;
            this.stopped = true;
        }
        // Message 2 makes the handler unbind and release the assistant; quitSafely still delivers
        // that already queued message before the looper ends.
        this.mHandler.obtainMessage(2).sendToTarget();
        this.handlerThread.quitSafely();
        log.d("AuthorityUtil", "AuthorityUtil stoped");
    }

    // 清除权限
    public final void clearPermissions(int appUid, int pid) {
        log.d("AuthorityUtil", "cleanPermission appUid = " + appUid + "; pid =" + pid);
        // Example: uid 10123 and pid 4567 drop "10123,4567,<name>" for each of the three names;
        // results for any other permission string stay cached.
        for (String permission : this.permissionNames) {
            this.permResults.remove(appUid + "," + pid + "," + permission);
        }
    }

    // 判断有无注册权限
    public final boolean hasPermission(int appUid, int pid, String permission, boolean isForce) {
        // Order of checks: on a TV device only the trusted list counts; elsewhere a cached true
        // result, then the trusted list when isForce is false, then a live check that needs
        // service init and app bind to succeed first. A cached false is not reused and leads to a
        // new live check, and any failed step yields false.
        log.d("AuthorityUtil", "hasPermission appUid = " + appUid + "; pid = " + pid + "; permission = " + permission);
        boolean isTrustedCaller = false;

        // 如果是TV设备, 直接使用 trustedList 列表中 pid 进行权限推断
        if (UtilTools.isTvDevice()) {
            if (UtilTools.isTrustedCaller(this.mContext, pid)) {
                isTrustedCaller = true;
            } else {
                log.e("AuthorityUtil", "app is not belong to trustedList, hasPermission return false");
                return false;
            }
        } else {
            String permKey = appUid + "," + pid + "," + permission;

            if ((this.permResults.containsKey(permKey)) && (((Boolean) this.permResults.get(permKey)).booleanValue())) {
                log.d("AuthorityUtil", "already has permission : " + permKey);
                isTrustedCaller = true;
            } else {
                // 当不强制鉴权时可兼容旧版本
                if (!isForce && UtilTools.isTrustedCaller(this.mContext, pid)) {
                    isTrustedCaller = true;
                    log.d("AuthorityUtil", "Compatible with old versions, belong to trusted list");
                } else if (checkServiceBound() && checkAppBound(appUid, pid)) {
                    Semaphore semaphore = new Semaphore(0);
                    // A check of the same key already waiting shares its semaphore.
                    Semaphore waiting = (Semaphore) this.permSemaphores.putIfAbsent(permKey, semaphore);
                    if (waiting != null) {
                        semaphore = waiting;
                    }

                    // 添加详细信息数据: APP_UID PID PERMISSION 到 message 中, 发送到 Handler 检查
                    Message message = this.mHandler.obtainMessage(3);
                    message.getData().putInt("APP_UID", appUid);
                    message.getData().putInt("PID", pid);
                    message.getData().putString("PERMISSION", permission);
                    message.sendToTarget();

                    try {
                        // After 3000 ms without a release the call gives up with false; a result
                        // the handler stores later stays cached for the next call.
                        if (!semaphore.tryAcquire(3000, TimeUnit.MILLISECONDS)) {
                            log.d("AuthorityUtil", "checkAppBindHmsSuccess: can not get app bind result");
                            isTrustedCaller = false;
                        } else {
                            // Passed on, so another check waiting on this key reads the stored result too.
                            semaphore.release();
                            isTrustedCaller = ((Boolean) this.permResults.get(permKey)).booleanValue();
                        }
                    } catch (InterruptedException e) {
                        log.e("AuthorityUtil", "interrupt when waiting app bind finish");
                        isTrustedCaller = false;
                    }
                    // The two-argument remove drops the entry only while it still maps to this
                    // semaphore.
                    this.permSemaphores.remove(permKey, semaphore);
                    log.d("AuthorityUtil", "hasPermission result appUid = " + appUid + "; appId = " + pid + "; permission = " + permission);
                }
            }
        }
        return isTrustedCaller;
    }

    private boolean checkServiceBound() {
        log.d("AuthorityUtil", "checkServiceBindHmsSuccess");
        // Already bound returns true at once without waiting.
        if (!this.serviceBound) {
            // 服务未绑定时, 先向 Handler 发送初始化消息, 然后等待 InitCallback 释放信号量
            // init 函数为异步函数, 完成后回调 InitCallback
            if (!this.hmsInitStarted) {
                // Double check of hmsInitStarted under serviceLock, so concurrent callers post
                // message 0 only once.
                synchronized (this.serviceLock) {
                    if (!this.hmsInitStarted) {
                        log.i("AuthorityUtil", "checkServiceBindHmsSuccess: HmsKitAssistant start init");
                        this.hmsInitStarted = true;
                        this.mHandler.obtainMessage(0).sendToTarget();
                    }
                }
            }
            // Each caller installs a new semaphore and waits up to 3000 ms; whatever serviceBound
            // holds afterwards is returned, so a timeout still returns true if init finished
            // meanwhile.
            this.initSemaphore = new Semaphore(0);
            try {
                if (!this.initSemaphore.tryAcquire(3000, TimeUnit.MILLISECONDS)) {
                    log.d("AuthorityUtil", "checkServiceBindHmsSuccess: can not get app bind result");
                }
            } catch (InterruptedException e) {
                log.e("AuthorityUtil", "interrupt when waiting init finish");
            }
            this.initSemaphore = null;
            log.d("AuthorityUtil", "service bind result is " + this.serviceBound);
            return this.serviceBound;
        }
        return true;
    }

    // 检查应用是否已与 HMS 绑定, 未绑定时发起绑定并等待结果
    private boolean checkAppBound(int appUid, int appId) {
        log.d("AuthorityUtil", "checkAppBindHmsSuccess: " + appUid);
        // An unbound service fails without waiting, and a cached true bind result skips the bind.
        if (!this.serviceBound) {
            log.w("AuthorityUtil", "in checkAppBindHmsSuccess, mIsServiceBindSuccess = false");
            return false;
        } else if ((this.bindResults.containsKey(appUid)) && (((Boolean)this.bindResults.get(appUid)).booleanValue())) {
            return true;
        } else {
            // Seeding false makes a timeout or a missing callback read as a failed bind at the
            // end.
            this.bindResults.put(appUid, false);

            Message message = this.mHandler.obtainMessage(1);
            message.getData().putInt("PID", appId);
            message.getData().putInt("APP_UID", appUid);
            message.sendToTarget();

            Semaphore semaphore = new Semaphore(0);
            // Registered under bindLock, the same lock AppBindCallback and the handler hold when
            // they look it up to release it.
            synchronized (this.bindLock) {
                this.bindSemaphores.put(appUid, semaphore);
            }
            try {
                // 当没获取到app Bind结果, 打印"can not get app bind result"
                if (!semaphore.tryAcquire(3000, TimeUnit.MILLISECONDS)) {
                    log.d("AuthorityUtil", "checkAppBindHmsSuccess: can not get app bind result");
                }
            } catch (InterruptedException e) {
                log.e("AuthorityUtil", "interrupt when waiting app bind finish");
            }

            // Removed under bindLock whether the wait succeeded, timed out or was interrupted.
            synchronized (this.bindLock) {
                this.bindSemaphores.remove(appUid);
            }
            // Read even after a timeout: false as seeded unless a callback has written true.
            boolean result = ((Boolean) this.bindResults.get(appUid)).booleanValue();
            log.d("AuthorityUtil", "app bind result is " + result);
            return result;
        }
    }
}
