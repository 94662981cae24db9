package com.huawei.android.view;

import android.view.IRotationWatcher;

/**
 * Stand-in for the phone vendor's rotation watcher (framework SDK): a binder the window manager
 * calls on each display rotation, registered through IWindowManager.watchRotation with the
 * interface getIRotationWatcherClass() gives.
 */
public abstract class IRotationWatcherEx extends IRotationWatcher.Stub {
    @Override
    public abstract void onRotationChanged(int rotation);

    public Class getIRotationWatcherClass() {
        return IRotationWatcher.class;
    }
}
