/*
 * Receiver for encoded frames and error codes from the cast poll loop.
 */
package com.huawei.android.airsharing.hisight.encoder;

import com.selnelor.android.tvapi.vo.cast.HiUnfVencStreamInfo;

public interface StreamListener {
    void onStreamInfo(HiUnfVencStreamInfo streamInfo);

    void onError(String errorCode);
}
