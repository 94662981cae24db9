package com.huawei.android.os;

import android.os.UserHandle;

/**
 * Stand-in for the phone vendor's user handle constants (framework SDK): the platform's.
 */
public final class UserHandleEx {
    public static final UserHandle ALL = UserHandle.ALL;

    private UserHandleEx() {
    }
}
