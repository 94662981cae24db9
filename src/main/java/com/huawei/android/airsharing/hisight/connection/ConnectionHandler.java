/*
 * Handles connection messages on the given looper, passing each msg.what code to the matching
 * ConnectionManager singleton call. The handshake and auth-data steps return a result and can
 * fail. A failure is reported to DftManager when its error type is positive, and every failure
 * then raises onConnectionException(9). Disconnect and exception messages are never counted as
 * failures.
 */
package com.huawei.android.airsharing.hisight.connection;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.looper.Logger;

public final class ConnectionHandler extends Handler {

    private static Logger sLog = Logger.getInstance();

    ConnectionHandler(Looper looper) {

        super(looper);
    }

    @Override
    public final void handleMessage(Message msg) {
        // NULL check to avoid Null pointer exception
        if (msg == null) {
            sLog.w("HiSight-ConnectionHandler", "handleMessage: msg is null");
            return;
        }
        sLog.d("HiSight-ConnectionHandler", "handleMessage: msg.what=" + msg.what);
        // Defaults to true, so cases 6, 7, 8 and unknown codes never take the failure path.
        boolean ret = true;
        int errorCode = -1;
        // Cases 2, 3 and 4 set the type to -1, so a failure there raises exception 9 without a
        // fault report.
        int errorType = 1;
        switch (msg.what) {
        case 5:
            ret = ConnectionManager.getInstance().startHandshake(msg.arg1);
            errorCode = 4;
            break;
        case 1:
            ret = ConnectionManager.getInstance().sendAuthData(msg.getData());
            errorType = 2;
            errorCode = 6;
            break;
        case 2:
            ret = ConnectionManager.getInstance().receiveAuthData(msg.getData());
            errorType = -1;
            break;
        case 3:
            ret = ConnectionManager.getInstance().setAuthData(msg.getData());
            errorType = -1;
            break;
        case 4:
            ret = ConnectionManager.getInstance().handleAuthResult(msg.getData());
            errorType = -1;
            break;
        case 6:
            ConnectionManager.getInstance().disconnectAuthChannel();
            break;
        case 7:
            ConnectionManager.getInstance().disconnectDevice();
            break;
        case 8:
            // For message 8, arg1 carries the error type that is passed on.
            int errType = msg.arg1;
            ConnectionManager.getInstance().onConnectionException(errType);
            break;
        default:
            break;
        }

        // For example, a failed msg.what 1 reports type 2 with code 6 and then raises 9, while a
        // failed msg.what 5 reports type 1 with code 4.
        if (!ret) {
            DftManager instance = DftManager.getInstance();
            if (instance != null && errorType > 0) {
                instance.reportCastPlusConnFault(errorType, errorCode, 0);
            }
            ConnectionManager.getInstance().onConnectionException(9);
        }
    }
}
