package com.huawei.android.airsharing.player;

import android.content.DialogInterface;

final class PlayerSourceManager$3 implements DialogInterface.OnClickListener {
    PlayerSourceManager$3(PlayerSourceManager manager) {
        super();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PlayerSourceManager.sLog.d("PlayerSourceManager", "cancel enable wifi");
    }
}
