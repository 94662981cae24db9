/*
 * A dialog click listener that stores two flags, a process id and an int. On any button click it
 * posts a SourceChangeRunnable carrying these values, plus itself, to the owning
 * PlayerSourceManager's messageHandler.
 */
package com.huawei.android.airsharing.player;

import android.content.DialogInterface;

final class PlayerSourceCallback implements DialogInterface.OnClickListener {
    final PlayerSourceManager owner;
    private boolean flagOne;
    private boolean flagTwo;
    private int pid;
    private int extraInt;

    PlayerSourceCallback(PlayerSourceManager manager, boolean first, boolean second,
            int processId, int extra) {
        super();
        this.owner = manager;
        this.flagOne = first;
        this.flagTwo = second;
        this.pid = processId;
        this.extraInt = extra;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog and the clicked button are ignored, so each click posts the same stored
        // values.
        this.owner.messageHandler.post(new SourceChangeRunnable(this, this.flagOne, this.flagTwo, this.pid, this.extraInt));
    }
}
