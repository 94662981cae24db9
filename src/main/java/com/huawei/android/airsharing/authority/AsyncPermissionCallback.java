/*
 * Asynchronous permission and signature listener attached by PermissionMessageHandler; both
 * callbacks ignore their results, and permission checks use the handler's synchronous assistant
 * calls instead.
 */
package com.huawei.android.airsharing.authority;

import com.huawei.hwkitassistant.HwKitAssistant.IAsyncPermissionListener;

final class AsyncPermissionCallback implements IAsyncPermissionListener {
    AsyncPermissionCallback() {
    }

    @Override
    public final void onPermissionResult(int uid, int pid, boolean result, String permission) {
    }

    @Override
    public final void onSignatureResult(int uid, int pid, boolean result) {
    }
}
