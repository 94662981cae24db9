package com.huawei.android.airsharing.welink;

public enum HwWelinkManager$EWeLinkDevStatus {

    /**
     * Each constant stores an int code from 0 to 4 in declaration order, equal to its ordinal.
     */
    INVALID(0),
    DISCONNECTED(1),
    CONNECTED(2),
    ADD(3),
    REMOVE(4);
    private int value;

    private HwWelinkManager$EWeLinkDevStatus(int value) {
        this.value = value;
    }
}
