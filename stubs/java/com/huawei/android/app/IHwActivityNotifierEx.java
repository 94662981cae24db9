package com.huawei.android.app;

import android.os.Bundle;

/**
 * Stand-in for the phone vendor's activity notifier callback (framework SDK): the activity manager
 * calls call(extras) on the events the notifier was registered for.
 */
public abstract class IHwActivityNotifierEx {
    public abstract void call(Bundle extras);
}
