package com.huawei.android.view;

import android.graphics.Rect;

/**
 * Stand-in for the phone vendor's display side region (framework SDK): the insets that keep
 * content off a curved display edge.
 */
public class DisplaySideRegionEx {
    private final Rect safeInsets;

    public DisplaySideRegionEx(Rect safeInsets) {
        this.safeInsets = safeInsets;
    }

    public Rect getSafeInsets() {
        return safeInsets;
    }
}
