/*
 * Runs ping against one address on a dedicated handler thread and turns its text output into
 * network-quality callbacks. startPing posts message 103 to PingHandler, which calls doPingOperate
 * on that thread. doPingOperate starts the ping command, reads stdout through PingOutputReader and
 * stderr through PingErrorStreamReader, and waits for the output reader before destroying the
 * process. Each output line comes back to checkPingResult, which reports unreachable errors to the
 * media listener, reports good or weak links to the P2P listener, and ends reading once the
 * summary line has been handled. release stops the thread and clears targetIp, after which
 * startPing posts nothing.
 */
package com.huawei.android.airsharing.hisight.ping;

import android.os.HandlerThread;
import android.os.Message;

import com.huawei.android.airsharing.reflect.SystemPropUtil;
import com.huawei.android.airsharing.hisight.media.MediaEventListener;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.airsharing.miracast.P2pEventListener;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PingTool {
    /**
     * Package-private and static, so the handler and both reader threads log through this same
     * instance.
     */
    static Logger sLog = Logger.getInstance();

    /**
     * Read once when the class loads, defaulting to true. When it is false, doPingOperate returns
     * without running ping, but requests are still queued and handled.
     */
    static final boolean autoPingEnabled = SystemPropUtil.getBoolean("debug.hisight.autoping", true);

    /**
     * Matches a per-reply time such as "time=12.5 ms" and captures 12.5.
     */
    private static final Pattern rttPattern = Pattern.compile(
            "time=([0-9]+\\.?[0-9]+) ms", Pattern.CASE_INSENSITIVE);
    private static final Pattern destNetUnreachablePattern = Pattern.compile(
            "Destination Net Unreachable", Pattern.CASE_INSENSITIVE);
    private static final Pattern destHostUnreachablePattern = Pattern.compile(
            "Destination Host Unreachable", Pattern.CASE_INSENSITIVE);
    private static final Pattern networkUnreachablePattern = Pattern.compile(
            "Network is unreachable", Pattern.CASE_INSENSITIVE);
    /**
     * Matches the summary line, such as "rtt min/avg/max/mdev = 1.2/3.4/5.6/0.7 ms", and captures
     * all four values. Group 2 is avg and group 4 is mdev, and each value must contain a decimal
     * point.
     */
    private static final Pattern rttSummaryPattern = Pattern.compile(
            "rtt\\s+min/avg/max/mdev\\s+=\\s+(\\d+\\.\\d+)/(\\d+\\.\\d+)/(\\d+\\.\\d+)/(\\d+\\.\\d+)\\s+ms");

    /**
     * Stays null if the constructor's address fails validation, which makes startPing a no-op.
     * release also resets it to null.
     */
    String targetIp = null;

    /**
     * Either listener may stay null, and every call site checks before calling it.
     */
    private MediaEventListener hiSightPingCallback = null;
    private P2pEventListener linkSpeedCallback = null;

    private final PingHandler pingHandler;

    private final HandlerThread pingThread;

    public PingTool(String localIp){
        String tag = "PingTool Constructor ";
        sLog.d("HiSight-T-PingTool", tag + "in");
        // An invalid address is only logged; the handler thread is still started, so release is
        // still needed to stop it.
        if (!Utils.isValidIpAddress(localIp)) {
            sLog.e("HiSight-T-PingTool", "ERROR : " + tag + "in, localIp is illegal");
        } else {
            targetIp = localIp;
        }
        // The thread must be started before getLooper, which waits until the thread's looper
        // exists.
        pingThread = new HandlerThread("PingThread");
        pingThread.start();
        pingHandler = new PingHandler(this, pingThread.getLooper());
        sLog.d("HiSight-T-PingTool", tag + "out");
    }

    public final void startPing(int timeOut, int interval) {
        if (targetIp != null) {
            // Dropping any pending request leaves at most one ping queued. A ping that is already
            // running is not interrupted, and the new one runs after it finishes.
            pingHandler.removeMessages(103);
            // the ping count is always 10; timeOut is not used
            Message createPingEvent = pingHandler.obtainMessage(103, 10, interval);
            pingHandler.sendMessage(createPingEvent);
        }
    }

    public final void pausePing() {
        sLog.i("HiSight-T-PingTool", "pausePing in");
        // Removes only queued requests; a ping in progress runs until its output reader stops.
        pingHandler.removeMessages(103);
    }

    public final void release() {
        sLog.i("HiSight-T-PingTool", "release in");
        // quit ends the looper without handling messages still queued, but a ping already running
        // on the thread still finishes.
        boolean quitResult = pingThread.quit();
        sLog.i("HiSight-T-PingTool", "PingThread quit returns : " + quitResult);
        pingHandler.removeCallbacksAndMessages(null);
        // A doPingOperate call already past its check still completes, but later startPing calls
        // post nothing.
        targetIp = null;
    }

    public final void setHiSightPingCallback(MediaEventListener callback) {
        sLog.d("HiSight-T-PingTool", "setHiSightPingCallback in");
        hiSightPingCallback = callback;
    }

    public final void setLinkSpeedCallback(P2pEventListener p2pEventListener) {
        sLog.d("HiSight-T-PingTool", "setLinkSpeedHandleCallback in");
        linkSpeedCallback = p2pEventListener;
    }

    /**
     * Called from the output-reader thread, not the handler thread, with one line of output. It
     * returns true only when the summary line is matched and parsed, which tells the reader to
     * stop. Reply lines, unreachable errors and parse failures return false, so reading goes on.
     */
    final boolean checkPingResult(String pingResult) {
        boolean isTrace = false;
        String tag = "PingResultCheck ";
        String logResult = "NOTICE : ";
        String logError = "ERROR : ";
        if (pingResult == null || "".equals(pingResult)) {
            return false;
        }
        try {
            Matcher matcher = rttPattern.matcher(pingResult);
            // The per-reply check comes first, so a line that carries a reply time is never tested
            // against the other patterns.
            if (matcher.find()) {
                // For example, "time=63.2 ms" parses to 63.2, which is at least 50, so it is
                // logged as a bad reply time; reading continues either way.
                if (Double.parseDouble(matcher.group(1)) >= 50.0) {
                    sLog.e("HiSight-T-PingTool", logResult + "Bad rtt time : " + matcher.group());
                }
                return false;
            }
            matcher = destNetUnreachablePattern.matcher(pingResult);
            if (matcher.find()) {
                sLog.e("HiSight-T-PingTool", logResult + "PingResult : " + matcher.group());
                if (hiSightPingCallback != null) {
                    hiSightPingCallback.onLocalNetworkUnreachable();
                }
                // Event id 3400 is used for all three unreachable cases and for a weak link; only
                // the event type string tells them apart.
                notifyNetworkWeak(3400, "LOCALNETWORK_UNREACHABLE");
                return false;
            }
            matcher = destHostUnreachablePattern.matcher(pingResult);
            if (matcher.find()) {
                sLog.e("HiSight-T-PingTool", logResult + "PingResult : " + matcher.group());
                if (hiSightPingCallback != null) {
                    hiSightPingCallback.onHostNetworkUnreachable();
                }
                notifyNetworkWeak(3400, "HOSTNETWORK_UNREACHABLE");
                return false;
            }
            matcher = networkUnreachablePattern.matcher(pingResult);
            if (matcher.find()) {
                sLog.e("HiSight-T-PingTool", logResult + "PingResult : " + matcher.group());
                if (hiSightPingCallback != null) {
                    hiSightPingCallback.onNetworkUnreachable();
                }
                notifyNetworkWeak(3400, "NETWORK_UNREACHABLE");
                return false;
            }
            String tag2 = "doPingRttResultCheck ";
            try {
                matcher = rttSummaryPattern.matcher(pingResult);
                if (matcher.find()) {
                    double xRtt = Double.parseDouble(matcher.group(2));
                    double devRtt = Double.parseDouble(matcher.group(4));
                    // Worked example: "= 1.1/8.2/20.0/3.0 ms" gives an avg of 8.2, so the link is
                    // logged as good. An avg of 22.0 would be logged as normal. Both cases call
                    // onP2pNetworkGood.
                    if (xRtt < 10.0) {
                        sLog.i("HiSight-T-PingTool", logResult + "PingResult : " + matcher.group()
                                + ", network is good");
                        if (linkSpeedCallback != null) {
                            linkSpeedCallback.onP2pNetworkGood();
                        }
                        isTrace = true;
                    } else if (xRtt < 30.0) {
                        sLog.i("HiSight-T-PingTool", logResult + "PingResult : " + matcher.group()
                                + ", network is normal");
                        if (linkSpeedCallback != null) {
                            linkSpeedCallback.onP2pNetworkGood();
                        }
                        isTrace = true;
                    } else if (xRtt < 30.0 || devRtt < 10.0) {
                        sLog.i("HiSight-T-PingTool", logResult + "PingResult : " + matcher.group());
                        isTrace = true;
                    } else {
                        // An avg of 30 or more with an mdev of 10 or more, such as 45.0 and 12.5,
                        // is reported as a weak link.
                        sLog.e("HiSight-T-PingTool", logResult + "PingResult : " + matcher.group()
                                + ", network is bad");
                        notifyNetworkWeak(3400, "NETWORK_WEAK");
                        isTrace = true;
                    }
                }
            } catch (IllegalStateException | IndexOutOfBoundsException | NumberFormatException ex) {
                    sLog.e("HiSight-T-PingTool", logError + tag2 + "Exception : " + ex.toString());
            }
            // isTrace is true only if a summary branch ran; a parse failure in the inner try
            // leaves it false.
            return isTrace;
        } catch (IllegalStateException | IndexOutOfBoundsException | NumberFormatException ex2) {
            sLog.e("HiSight-T-PingTool", logError + tag + "Exception : " + ex2.toString());
            return false;
        }
    }

    /**
     * Forwards only to the P2P listener, and sends nothing when that listener is unset.
     */
    private void notifyNetworkWeak(int eventId, String eventType) {
        sLog.d("HiSight-T-PingTool",
                "notifyP2pNetworkWeak in, eventId is " + eventId + ", eventType is " + eventType);
        if (linkSpeedCallback != null) {
            linkSpeedCallback.onP2pNetworkWeak(eventId, eventType);
        }
    }

    /**
     * Runs on the handler thread and blocks it until the output reader stops. timeOut becomes the
     * ping count given to -c, and interval in milliseconds is converted to seconds for -i.
     */
    void doPingOperate(final int timeOut, final int interval) {
        if (targetIp != null && autoPingEnabled) {
            Process process = null;
            String logError = "ERROR : ";
            // Example: timeOut 10 and interval 200 give "ping -c 10 -i 0.2 " followed by targetIp.
            String pingCmd = "ping -c " + timeOut + " -i " + (((double)interval) / 1000.0d) + " "
                    + targetIp;
            try {
                process = Runtime.getRuntime().exec(pingCmd);
                // The output reader is joined below, but the error reader is not; it is left to
                // finish on its own.
                PingOutputReader outputReaderThread = new PingOutputReader(this, process.getInputStream());
                outputReaderThread.start();
                PingErrorStreamReader errorStreamReaderThread = new PingErrorStreamReader(process.getErrorStream());
                errorStreamReaderThread.start();
                // Waits until a summary line, a limit, end of output or an error stops the reader.
                // Only then is the process destroyed, even if ping is still sending.
                outputReaderThread.join();
                if (process != null) {
                    try {
                        process.destroy();
                    } catch (Exception e) {
                        sLog.e("HiSight-T-PingTool", logError + "doPingOperate Exception : "
                                + "destroy ping process exception.");
                    }
                }
            } catch (RuntimeException | IOException | InterruptedException e) {
                sLog.e("HiSight-T-PingTool", logError + "doPingOperate Exception");
                if (process != null) {
                    try {
                        process.destroy();
                    } catch (Exception e2) {
                        sLog.e("HiSight-T-PingTool", logError + "doPingOperate Exception : "
                                + "destroy ping process exception.");
                    }
                }
            } catch (Throwable th) {
                if (process != null) {
                    try {
                        process.destroy();
                    } catch (Exception e2) {
                        sLog.e("HiSight-T-PingTool", logError + "doPingOperate Exception : "
                                + "destroy ping process exception.");
                    }
                }
                // Any other throwable still destroys the process before it is rethrown to the
                // handler thread.
                throw th;
            }
        }
    }
}
