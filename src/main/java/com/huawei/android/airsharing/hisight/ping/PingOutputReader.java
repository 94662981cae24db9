/*
 * Reads a ping process's standard output on a thread of its own, line by line, and hands each
 * complete line to PingTool.checkPingResult. It stops as soon as that check returns true. Reading
 * also stops at end of stream, at the 101st line, on a line that reaches 512 characters, or on an
 * I/O error, and the reader and stream are closed on every path. doPingOperate joins this thread,
 * so the process is destroyed only after this thread ends.
 */
package com.huawei.android.airsharing.hisight.ping;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

final class PingOutputReader extends Thread {
    private final InputStream inputStream;

    private PingTool pingTool;

    PingOutputReader(PingTool pingTool, InputStream inputStream) {
        this.pingTool = pingTool;
        this.inputStream = inputStream;
    }

    public final void run() {
        String logError = "ERROR : ";
        if (inputStream != null) {
            BufferedReader inputBufferedReader = new BufferedReader(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            int count = 0;
            int lineCount = 0;
            StringBuilder inputSb = new StringBuilder(256);
            try {
                while (true) {
                    count = inputBufferedReader.read();
                    if (count == -1) {
                        break;
                    }
                    char ch = (char) count;
                    inputSb.append(ch);
                    // The string passed on includes its trailing newline, and the buffer is
                    // cleared afterwards so each check sees exactly one line.
                    if (ch == '\n') {
                        lineCount++;
                        // The line that brings the count to 101 is never checked: after 100 lines,
                        // the next newline makes lineCount 101 and the loop stops.
                        if (lineCount > 100) {
                            PingTool.sLog.e("HiSight-T-PingTool",
                                    logError + "doPingOperate InputStream read too many lines");
                            break;
                        }
                        if (pingTool.checkPingResult(inputSb.toString())) {
                            break;
                        }
                        inputSb.setLength(0);
                    }
                    // This test runs after every character, so text without a newline is cut off
                    // when it reaches 512 characters and is never checked.
                    if (inputSb.length() >= 512) {
                        PingTool.sLog.e("HiSight-T-PingTool",
                                logError + "doPingOperate InputStream read too long");
                        break;
                    }
                }
            } catch (IOException e) {
                PingTool.sLog.e("HiSight-T-PingTool",
                        logError + "doPingOperate InputStreamReaderThread read Exception "
                        + e.toString());
            } finally {
                try {
                    inputBufferedReader.close();
                } catch (IOException e2) {
                    PingTool.sLog.e("HiSight-T-PingTool",
                            logError + "doPingOperate close InputBufferedReader Exception "
                            + e2.toString());
                }
                try {
                    inputStream.close();
                } catch (IOException e3) {
                    PingTool.sLog.e("HiSight-T-PingTool",
                            logError + "doPingOperate close InputStream Exception "
                            + e3.toString());
                }
            }
        }
    }
}
