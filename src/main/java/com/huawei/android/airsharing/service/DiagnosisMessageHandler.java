/*
 * Attaches and detaches the remote-diagnosis listener on whichever looper thread the service
 * supplies, driven by message codes posted to this handler.
 */
package com.huawei.android.airsharing.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.android.airsharing.authority.UtilTools;

/**
 * the message handler to receive message to operate the remote diagnosis
 */
final class DiagnosisMessageHandler extends Handler {
    private PlayerService service;

    DiagnosisMessageHandler(PlayerService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override // android.os.Handler
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        // Code 1 refreshes the diagnosis state before adding the listener, passing this handler.
        // Code 2 removes the listener. Both use the application context rather than the service
        // itself, and any other code is ignored.
        switch (message.what) {
            case 1:
                PlayerService.sLog.i("PlayerService", "MSG_ADD_REMOTE_DIAGNOSIS_LISTENER in");
                UtilTools.updateRemoteDiagnosisState();
                UtilTools.addRemoteDiagnosisListener(this.service.getApplicationContext(), this);
                return;
            case 2:
                PlayerService.sLog.i("PlayerService", "MSG_REMOVE_REMOTE_DIAGNOSIS_LISTENER in");
                UtilTools.removeRemoteDiagnosisListener(this.service.getApplicationContext());
                return;
            default:
                return;
        }
    }
}
