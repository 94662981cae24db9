package com.huawei.hwkitassistant;

import android.content.Context;

import com.huawei.hwkitassistant.compatibility.UpdateStrategyBase;
import com.huawei.hwkitassistant.compatibility.Version;
import com.huawei.hwkitassistant.manager.KitManager;
import com.huawei.hwkitassistant.log.HwLog;

/**
 * 外部调用HwKitAssistant
 *
 */
public class HwKitAssistant {
    /**
     * Assigned once in the constructor and never reassigned; every public method forwards to it
     * without a null check.
     */
    private KitManager implementation;

    /**
     * KitAssistant构造函数
     *
     * @param context   调用者的context
     * @param appId     调用者apk的appId
     * @param appSecret 调用者apk的appSecret
     */
    public HwKitAssistant(Context context, String appId, String appSecret) {
        // The version in this log text is a hard-coded literal, so it must be edited by hand when
        // the version changes.
        HwLog.info("HwKitAssistant", "update kitAssistant versionCode : 1.1.5");
        // Context, appId and appSecret are handed to KitManager as given; this class keeps no
        // fields for them.
        implementation = new KitManager(context, appId, appSecret);
    }

    /**
     * 判断是否兼容，根据策略以及传入参数进行ui展示及更新
     *
     * @param hmsVersion hms版本
     * @param manualCompatibleVersion 手动配置的兼容版本
     * @param updateStrategy 更新策略
     * @return 更新状态
     */
    public int checkCompatibleAndUpdate(Version hmsVersion, Version manualCompatibleVersion,
        UpdateStrategyBase updateStrategy) {
        // The status code from KitManager is returned unchanged; this class adds no mapping.
        return implementation.checkCompatibleAndUpdate(hmsVersion, manualCompatibleVersion, updateStrategy);
    }

    /**
     * 判断传入uid的应用是否有permission权限
     *
     * @param uid        应用uid
     * @param permission 权限
     * @return 判断结果
     */
    public boolean hasPermission(int uid, String permission) {
        // Synchronous check; the boolean comes straight back from KitManager.
        return implementation.hasPermissionFor(uid, permission);
    }

    /**
     * 判断传入uid的应用是否有permission权限
     *
     * @param uid        应用uid
     * @param permission 权限
     */
    public void hasPermissionAsync(int uid, String permission) {
        // Returns nothing here; register a listener through setAsyncListener before calling.
        implementation.onPermissionResult(uid, permission);
    }

    /**
     * setListener 方法
     *
     * @param listener listener
     */
    public void setAsyncListener(IAsyncPermissionListener listener) {
        implementation.setAsyncPermissionListener(listener);
    }

    /**
     * registe callback access interface.
     *
     * @param listener listener
     */
    public void init(IInitListener listener) {
        // Only registers the listener; this method starts nothing else itself.
        implementation.setInitListener(listener);
    }

    /**
     * 当应用绑定KitAssistant后回调
     *
     * @param pkg 包名
     * @param uid application's uid
     */
    public void onAppBind(String pkg, int uid) {
        implementation.onAppBind(pkg, uid);
    }

    /**
     * 当应用断开KitAssistant后回调
     */
    public void onAppUnbind() {
        implementation.onAppUnbind();
    }

    /**
     * KitAssistant destroy method
     */
    public void release() {
        // The KitManager reference is kept after release, so later calls still reach the same
        // instance.
        implementation.release();
    }

    /**
     * 根据signature匹配uid，同步查询是否为kit白名单应用
     *
     * @param uid application's uid
     * @return boolean 是否是kit白名单AidlService
     */
    public boolean isAuthorizedSignature(int uid) {
        return implementation.checkPermission(uid);
    }

    /**
     * 异步查询是否为kit白名单应用, 结果回调{@link IAsyncPermissionListener#onSignatureResult}
     *
     * @param uid application 's uid
     */
    public void isAuthorizedSignatureAsync(int uid) {
        implementation.unbindApp(uid);
    }

    /**
     * 提供给hwid强制更新
     *
     * @return 是否弹出
     */
    public boolean popupUpdateActivity() {
        return implementation.popupUpdateActivity();
    }

    /**
     * 设置应用绑定结果监听
     *
     * @param listener listener
     */
    public void setAppBindListener(IOnAppBindListener listener) {
        implementation.setAppBindListener(listener);
    }

    /**
     * 异步权限判断监听接口
     */
    public interface IAsyncPermissionListener {
        /**
         * signature callback method
         *
         * @param insertState 插入签名状态
         * @param uid application uid
         * @param result check 结果
         */
        void onSignatureResult(int insertState, int uid, boolean result);

        /**
         * 权限校验结果
         *
         * @param requestCode 请求code
         * @param uid         请求方uid
         * @param result      校验结果
         * @param errMsg      错误信息
         */
        void onPermissionResult(int requestCode, int uid, boolean result, String errMsg);
    }

    /**
     * @ClassName HwKitAssistant.IInitListener
     * @Description 初始化信息，用于回调函数
     */
    public interface IInitListener {
        /**
         * Status codes are plain ints; this interface declares no constants for them.
         */
        void onInitFinish(int code);

        void onLoadCompatibleDataFinish(int code);
    }

    /**
     * Registered through HwKitAssistant.setAppBindListener; reports one result per uid.
     */
    public interface IOnAppBindListener {
        /**
         * 获取app的绑定结果
         *
         * @param uid app的uid
         * @param resultCode 绑定结果
         */
        void onAppBindResult(int uid, int resultCode);
    }
}
