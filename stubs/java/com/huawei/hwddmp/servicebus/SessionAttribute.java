package com.huawei.hwddmp.servicebus;

import android.util.SparseArray;

/**
 * Stand-in for the vendor soft bus SDK's session attributes: the session type and, per key, a
 * list of values (link types, a BLE MAC).
 */
public class SessionAttribute {
    private final int type;

    private final SparseArray<int[]> attributes = new SparseArray<>();

    public SessionAttribute(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setAttribute(int key, int[] values) {
        attributes.put(key, values);
    }
}
