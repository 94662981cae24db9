package com.huawei.airsharing.api;

/** The kit's entry: hands out the kit player manager's binder to a permitted caller. */
interface IKitPlayerService {
    IBinder getPlayerManager();
}
