/*
 * Reads a child process's error stream to its end on a thread of its own, collecting the text and
 * logging it once when reading stops. The text is capped at 100000 characters. The reader and the
 * stream are both closed on the way out, whether reading ended normally or through an exception.
 */
package com.huawei.android.airsharing.hisight.ping;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

final class PingErrorStreamReader extends Thread {
    private final InputStream errorStream;

    PingErrorStreamReader(InputStream inputStream) {
        errorStream = inputStream;
    }

    public final void run() {
        String logError = "ERROR : ";
        // A null stream makes the thread exit at once without logging anything.
        if (errorStream != null) {
            BufferedReader errorBufferedReader = new BufferedReader(
                    new InputStreamReader(errorStream, StandardCharsets.UTF_8));
            int count = 0;
            StringBuilder errorSb = new StringBuilder(256);
            try {
                while (true) {
                    // read returns one UTF-8-decoded character as an int, or -1 at end of stream,
                    // which ends the loop.
                    count = errorBufferedReader.read();
                    if (count == -1) {
                        break;
                    }
                    errorSb.append((char) count);
                    // Reading stops once 100000 characters are held, and anything the process
                    // writes after that is left unread.
                    if (errorSb.length() >= 100000) {
                        PingTool.sLog.e("HiSight-T-PingTool",
                                logError + "doPingOperate ErrorStream read too long");
                        break;
                    }
                }
            } catch (IOException e) {
                PingTool.sLog.e("HiSight-T-PingTool",
                        logError + "doPingOperate ErrorStreamReaderThread read Exception "
                        + e.toString());
            } finally {
                try {
                    // The collected text is logged only if something arrived, including partial
                    // text when a read failed.
                    if (errorSb.length() > 0) {
                        PingTool.sLog.e("HiSight-T-PingTool",
                                logError + "doPingOperate errorStream : " + errorSb.toString());
                    }
                    errorBufferedReader.close();
                } catch (IOException e2) {
                    PingTool.sLog.e("HiSight-T-PingTool",
                            logError + "doPingOperate close ErrorBufferedReader Exception "
                            + e2.toString());
                }
                try {
                    errorStream.close();
                } catch (IOException e3) {
                    PingTool.sLog.e("HiSight-T-PingTool",
                            logError + "doPingOperate close ErrorStream Exception "
                            + e3.toString());
                }
            }
        }
    }
}
