package com.huawei.android.multiscreen.dlna.sdk.common;

/**
 * Kind of a sync failure passed to SyncFailedListener.
 */
public enum ESyncFailedType {
    /** The renderer could not be read, or a sync thread failed. */
    System
}
