package com.huawei.android.airsharing.hisight;

import android.view.WindowManagerGlobal;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

/**
 * The host's part for the phone's window manager: a window whose display has gone meanwhile (the
 * mirror's display, released while the redraw window that the phone adds on it once the mirror
 * plays still waits for its frame) is laid out no more, and the app's thread goes on, as on a
 * phone. Robolectric's window manager fails the thread instead.
 */
@Implements(value = WindowManagerGlobal.class, isInAndroidSdk = false)
public class GoneDisplayWindowShadow extends ShadowWindowManagerGlobal {
    @Override
    protected WindowSessionDelegate createWindowSessionDelegate() {
        return new WindowSessionDelegate() {
            @Override
            protected int relayout(Object[] args) {
                try {
                    return super.relayout(args);
                } catch (IllegalArgumentException e) {
                    if (String.valueOf(e.getMessage()).startsWith("No display with id")) {
                        return 0;
                    }
                    throw e;
                }
            }
        };
    }
}
