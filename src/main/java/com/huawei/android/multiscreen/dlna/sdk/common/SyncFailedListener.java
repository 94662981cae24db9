package com.huawei.android.multiscreen.dlna.sdk.common;

/**
 * Command failure callback listener interface.
 */
public interface SyncFailedListener {

    /**
     * Failed callback.
     * @param eSyncFailedType Failed type of sending command
     * @param syncFaildMessage Failed reason
     */
    void onFailed(ESyncFailedType eSyncFailedType, SyncFaildMessage syncFaildMessage);
}
