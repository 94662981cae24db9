package com.huawei.android.airsharing.player;

import android.content.DialogInterface;

final class PlayerSourceManager$10 implements DialogInterface.OnClickListener {
    PlayerSourceManager$10(PlayerSourceManager manager) {
        super();
    }

    /**
     * Cancel only logs; the dialog closes with no state change.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PlayerSourceManager.sLog.d("PlayerSourceManager", "choose cancel");
    }
}
