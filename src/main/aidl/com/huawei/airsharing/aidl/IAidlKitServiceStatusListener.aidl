package com.huawei.airsharing.aidl;

/** Tells a kit client the state of the kit service: 1000 when the player manager is ready. */
interface IAidlKitServiceStatusListener {
    void onKitEvent(int event);
}
