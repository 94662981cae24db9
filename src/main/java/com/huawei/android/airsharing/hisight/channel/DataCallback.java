/*
 * Delivers bytes received on a channel together with a timestamp.
 */
package com.huawei.android.airsharing.hisight.channel;

public interface DataCallback {
    void onData(byte[] data, long timeStamp);
}
