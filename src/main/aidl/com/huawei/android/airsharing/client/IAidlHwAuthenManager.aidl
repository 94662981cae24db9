package com.huawei.android.airsharing.client;

/** The SDK's entry: hands out the player manager's binder to a permitted caller. */
interface IAidlHwAuthenManager {
    IBinder getPlayerService();
}
