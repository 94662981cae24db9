package com.huawei.android.fsm;

/**
 * Stand-in for the phone vendor's fold screen manager (framework SDK). This device does not fold:
 * its display mode is 0 (unknown) and never changes, so listeners are never called.
 */
public final class HwFoldScreenManagerEx {
    private HwFoldScreenManagerEx() {
    }

    public interface FoldDisplayModeListener {
        void onScreenDisplayModeChange(int displayMode);
    }

    public static int getDisplayMode() {
        return 0;
    }

    public static void registerFoldDisplayMode(FoldDisplayModeListener listener) {
    }

    public static void unregisterFoldDisplayMode(FoldDisplayModeListener listener) {
    }
}
