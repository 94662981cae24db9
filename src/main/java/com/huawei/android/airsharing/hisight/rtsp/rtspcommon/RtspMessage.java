/*
 * Parses RTSP text into a first line, a success code and headers with lower-cased names, and
 * provides static helpers for number parsing and substring extraction. parse splits on CRLF and
 * keeps line one as statusLine. Each later line with a colon becomes a header entry, and lines
 * without one are joined into unmatchedHeader, which is only logged. The number helpers return -1
 * instead of throwing, and getCseq relies on that to fall back to 0.
 */
package com.huawei.android.airsharing.hisight.rtsp.rtspcommon;

import com.huawei.android.airsharing.looper.Logger;

import java.util.HashMap;
import java.util.Locale;

public final class RtspMessage {
    private static Logger sLog = Logger.getInstance();

    private int statusCode;
    private int cseq;
    /**
     * Names are trimmed and lower-cased with an English locale; a repeated header keeps its last
     * value.
     */
    private HashMap<String, String> headers;
    private String statusLine;
    private String unmatchedHeader;

    public RtspMessage() {
        headers = new HashMap<>(1);
    }

    public static String getCrlf() {
        return "\r\n";
    }

    public final HashMap<String, String> getHeaders() {
        return headers;
    }

    public final String getStatusLine() {
        return statusLine;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final int getCseq() {
        // Parses the cseq header twice and treats -1 as missing, so an absent, non-numeric or
        // literal "-1" value gives 0.
        cseq = parseIntField((String) headers.get("cseq")) == -1 ? 0
            : parseIntField((String) headers.get("cseq"));
        return cseq;
    }

    public static RtspMessage parse(String msg) {
        RtspMessage rtspMessage = null;
        StringBuilder sb = new StringBuilder(1);

        // split drops trailing empty strings, so "RTSP/1.0 200 OK\r\nCSeq: 3\r\n\r\n" gives two
        // items.
        String[] items = msg.split("\r\n");
        // A message with no line after the first yields null.
        if (items.length <= 1) {
            sLog.e("HiSight-RTSP-Parse", new StringBuilder().append("Invalid request msg ").append(
                items.length).toString());
        } else {
            rtspMessage = new RtspMessage();
            rtspMessage.statusLine = items[0];
            // Only a first line containing "200 OK" gets 200; every other status, including other
            // 2xx codes, is stored as 0.
            rtspMessage.statusCode = rtspMessage.statusLine.contains("200 OK") ? 200 : 0;

            // parse headers
            for (int i = 1; i < items.length; i++) {
                // Lines of three characters or fewer, blank separators included, are skipped.
                if (items[i].length() > 3) { // header item length > 3
                    // Splits at the first colon, so later colons stay in the value; "CSeq: 3"
                    // becomes key "cseq" and value "3".
                    int index = items[i].indexOf(":");
                    if (index == -1) {
                        sb.append(items[i].trim()); // line without a colon, kept as unmatched text
                    } else {
                        String header = items[i].substring(0, index);
                        String value = items[i].substring(index + 1);
                        // Lengths are checked before trimming, so a value of only spaces passes
                        // and is stored as an empty string.
                        if (header.length() != 0 && value.length() != 0) {
                            rtspMessage.headers.put(header.toLowerCase(Locale.ENGLISH).trim(), value.trim());
                        } else {
                            sLog.e("HiSight-RTSP-Parse", new StringBuilder().append("Parsed length error ").append(
                                header.length()).toString());
                        }
                    }
                }
            }
            // Lines without a colon are joined with no separator between them.
            rtspMessage.unmatchedHeader = sb.toString();
            if (rtspMessage.unmatchedHeader.length() > 0) {
                sLog.i("HiSight-RTSP-Parse", new StringBuilder().append("Parsed header's unmatched str=").append(
                    rtspMessage.unmatchedHeader).toString());
            }
        }
        return rtspMessage;
    }

    public static int parseIntField(String digit) {
        int retValue;
        try {
            retValue = Integer.parseInt(digit);
        } catch (NumberFormatException e) {
            sLog.e("HiSight-RTSP-Parse", new StringBuilder().append(
                "Parse int data type, NumberFormatException, string to parse is ").append(digit).toString());
            // Null input also lands here, because Integer.parseInt throws NumberFormatException on
            // null.
            retValue = -1;
        }
        return retValue;
    }

    public static double parseDoubleField(String digit) {
        double retValue;
        try {
            retValue = Double.parseDouble(digit);
        } catch (NumberFormatException e) {
            sLog.e("HiSight-RTSP-Parse", new StringBuilder().append(
                "Parse double data type, NumberFormatException, string to parse is ").append(digit).toString());
            retValue = -1.0D;
        }
        return retValue;
    }

    /**
     * Returns the trimmed text between the first prefix and the next suffix, or all text after the
     * prefix when suffix is null; every failure gives "". For "a=1;b=2", prefix "a=" and suffix
     * ";" give "1", while prefix "b=" with the same suffix finds no suffix and gives "".
     */
    public static String getTargetString(String msg, String prefix, String suffix) {
        String rightStr;
        int beginIndex = msg.indexOf(prefix);
        if (beginIndex == -1) {
            sLog.e("HiSight-RTSP-Parse", new StringBuilder().append("GetTargetStr [").append(
                prefix).append("] not find ").append(prefix).toString());
            rightStr = "";
        } else {
            rightStr = msg.substring(beginIndex + prefix.length());
            if (rightStr.length() == 0) {
                sLog.e("HiSight-RTSP-Parse", new StringBuilder().append("GetStr [").append(
                    prefix).append("] error, left string not enough.").toString());
                rightStr = "";
            } else if (suffix == null) {
                rightStr = rightStr.trim();
            } else {
                int endIndex = rightStr.indexOf(suffix);
                if (endIndex == -1) {
                    sLog.e("HiSight-RTSP-Parse", new StringBuilder().append(
                        "GetTarget [").append(prefix).append("] error, left string not have endStr ").append(
                        suffix).toString());
                    rightStr = "";
                } else {
                    rightStr = rightStr.substring(0, endIndex);
                    // Checked before trimming, so a target made only of spaces passes and comes
                    // back empty.
                    if (rightStr.length() == 0) {
                        sLog.e("HiSight-RTSP-Parse", new StringBuilder().append("GetTargetStr [").append(
                            prefix).append("] error, target string len is 0. ").append(prefix).toString());
                        rightStr = "";
                    } else {
                        rightStr = rightStr.trim();
                    }
                }
            }
        }
        return rightStr;
    }
}
