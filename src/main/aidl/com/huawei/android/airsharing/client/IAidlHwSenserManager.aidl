package com.huawei.android.airsharing.client;

/** Pause and resume gestures (flag 0x1) and call or SMS alerts (flag 0x10). */
interface IAidlHwSenserManager {
    boolean open(int flag);
    boolean close();
}
