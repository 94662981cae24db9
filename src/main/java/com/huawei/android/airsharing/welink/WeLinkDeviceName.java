/*
 * Holds one device name, set in the constructor and returned unchanged by getName.
 */
package com.huawei.android.airsharing.welink;

public final class WeLinkDeviceName {
    private String name = "";

    public WeLinkDeviceName(String name) {
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }
}
