/*
 * Hands bound clients the player manager supplied by the hosting service, but only after a
 * permission check on the calling process for each request.
 */
package com.huawei.android.airsharing.kitadapter;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;

import com.huawei.airsharing.api.KitPlayerServiceStub;
import com.huawei.android.airsharing.authority.AuthorityChecker;

public final class KitPlayerBinder extends KitPlayerServiceStub {
    private KitAidlPlayerManager playerManager = null;
    private Context mContext = null;

    public KitPlayerBinder(Context context, KitAidlPlayerManager kitAidlPlayerManager) {
        mContext = context;
        playerManager = kitAidlPlayerManager;
    }

    // Hands out the player manager only to callers holding the common permission
    @Override
    public IBinder getPlayerManager() {
        // Calling uid and pid are read inside the binder call because only then do they name the
        // remote caller; a refused caller gets null.
        if (!AuthorityChecker.getInstance(mContext).hasPermission(
                Binder.getCallingUid(), Binder.getCallingPid(), "com.huawei.android.airsharing.permission.common", true)) {
            return null;
        } else {
            return playerManager;
        }
    }
}
