/*
 * Switches a server agent on and off. startServerAgent sets the system property
 * sys.server_agent_onoff to 1 through the screen-engine JNI singleton, then starts a DatagramSend
 * thread that sends a heartbeat to the access point on port 53. stopServerAgent stops that sender,
 * sets the property back to 0, stops any held ExcuteCommand, and starts a SockStreamSend on port
 * 80 carrying the exit command. mDatagramThread is the state the two calls share.
 */
package com.huawei.android.airsharing.dns;

import android.util.Log;

import com.huawei.android.airsharing.screen.ScreenEngineServerJni;
import com.huawei.android.airsharing.util.DatagramSend;
import com.huawei.android.airsharing.util.ExcuteCommand;
import com.huawei.android.airsharing.util.IICLOG;
import com.huawei.android.airsharing.util.SockStreamSend;

public class AgentAngine {
    private static final String TAG = AgentAngine.class.getSimpleName();

    private static final IICLOG mLog = IICLOG.getInstance();

    private static final String COMMAND_HEART_AGENT = "com.huawei.nowsharing:heart";
    private static final String COMMAND_STOP_HEART = "com.huawei.nowsharing:exit";

    // The access point is this device when it runs the hotspot; the setting airsharing.agent.ip
    // names another address for it (the tests name this machine's).
    private static final String SERVER_AP_IP = System.getProperty("airsharing.agent.ip", "192.168.43.1");
    private final static int SERVER_AP_PORT = 53;

    private ExcuteCommand mExecuteCommand = null;
    private DatagramSend mDatagramThread = null;

    /**
     * Returns true even when the heartbeat sender failed to start. Only
     * IllegalThreadStateException is caught, and the property call and the sender are tried
     * independently of each other.
     */
    public boolean startServerAgent(int proxyPort) {
        try {
            ScreenEngineServerJni.getInstance().setSystemProperty("sys.server_agent_onoff", "1");
        } catch (IllegalThreadStateException ex) {
            Log.e(TAG, "fail to excuteCommand");
            mExecuteCommand = null;
        }

        // A sender that is already running is kept, so a second call sends no second heartbeat
        // stream and its proxyPort is ignored.
        if (mDatagramThread == null) {
            try {
                // heart command, access point address and proxy port, separated by ';'
                String nowSharingHeart = COMMAND_HEART_AGENT + ";" + SERVER_AP_IP + ";" + proxyPort + ";";
                mDatagramThread = new DatagramSend(SERVER_AP_IP, SERVER_AP_PORT, nowSharingHeart);
                mDatagramThread.start();
            } catch (IllegalThreadStateException ex) {
                Log.e(TAG, "fail to DatagramSend");
                mDatagramThread = null;
            }
        }

        return true;
    }

    public void stopServerAgent() {
        if (mDatagramThread != null) {
            mDatagramThread.stopSend();
            // Cleared after stopping so that the next startServerAgent builds a fresh sender.
            mDatagramThread = null;
        }

        ScreenEngineServerJni.getInstance().setSystemProperty("sys.server_agent_onoff", "0");
        if (mExecuteCommand != null) {
            mExecuteCommand.stopCommand();
            mExecuteCommand = null;
        }

        try {
            SockStreamSend sockSend = new SockStreamSend(null, 80, COMMAND_STOP_HEART);
            sockSend.start();
        } catch (IllegalThreadStateException ex) {
            Log.e(TAG, "fail to SockStream");
        }
    }
}
