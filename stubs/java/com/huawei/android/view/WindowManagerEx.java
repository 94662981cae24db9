package com.huawei.android.view;

import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * Stand-in for the phone vendor's window manager extension (framework SDK). This display has no
 * curved side region: there is no side mode to set and no side region to report.
 */
public final class WindowManagerEx {
    private WindowManagerEx() {
    }

    public static class LayoutParamsEx {
        public LayoutParamsEx(WindowManager.LayoutParams params) {
        }

        public void setDisplaySideMode(int mode) {
        }

        /**
         * The side region of the display the insets belong to; null when it has none.
         */
        public static DisplaySideRegionEx getDisplaySideRegion(WindowInsets insets) {
            return null;
        }
    }
}
