/*
 * Parses one HTTP GET request head and writes the matching file back as a response with an
 * encrypted body. The constructor extracts the path, an optional byte range and a required X-Nonce
 * header, throwing IllegalArgumentException when the path or nonce is missing. The nonce later
 * becomes the key string for EncryptedFileInputStream. writeFile resolves the range against the
 * file size, writes a 200 or 206 header, then streams the body in slices of at most 8192 bytes.
 * The id is the client port and only labels log lines.
 */
package com.huawei.android.airsharing.hisight.cast;

import android.text.TextUtils;

import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.looper.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HttpRequest {
    private static Logger sLog;
    private static final Pattern noncePattern;
    private static final Pattern rangePattern;
    private static final Pattern requestPattern;
    private boolean hasRange = false;
    private int mId;
    private String nonce;
    private String path;
    private long rangeEnd = -1;
    private long rangeStart = -1;

    static {
        sLog = Logger.getInstance();
        // The range pattern accepts an open end, as in bytes=100-. The path and nonce allow only
        // letters, digits, plus, slash and equals.
        rangePattern = Pattern.compile("(R|r)ange:\\s*bytes=(\\d+)-(\\d*)");
        requestPattern = Pattern.compile("GET ([\\da-zA-Z\\+/=]*) HTTP");
        noncePattern = Pattern.compile("X-Nonce: *([\\da-zA-Z\\+/=]+)");
    }

    HttpRequest(String httpContent, int id) throws IllegalArgumentException {
        this.mId = id;
        Matcher requestMatcher = requestPattern.matcher(httpContent);
        // The path pattern also matches zero characters, so an empty path is rejected separately
        // with the same error.
        if (!requestMatcher.find()) {
            sLog.i("HiSight-CastServer", "resolveHttpUri[" + this.mId + "] failed");
            throw new IllegalArgumentException("Invalid url");
        } else if (TextUtils.isEmpty(requestMatcher.group(1))) {
            sLog.i("HiSight-CastServer", "resolveHttpUri[" + this.mId + "] failed");
            throw new IllegalArgumentException("Invalid url");
        } else {
            this.path = requestMatcher.group(1);
            sLog.i("HiSight-CastServer", "resolveHttpUri[" + this.mId + "]=" + this.path);
            Matcher rangeMatcher = rangePattern.matcher(httpContent);
            if (rangeMatcher.find()) {
                long range;
                String rangeStartStr = rangeMatcher.group(2);
                String rangeEndStr = rangeMatcher.group(3);
                // Any Range header marks the response as partial, even when its values are dropped
                // below.
                this.hasRange = true;
                if (!TextUtils.isEmpty(rangeStartStr)) {
                    // A digit string too long for a long makes parseLong throw
                    // NumberFormatException, an IllegalArgumentException, so the request is
                    // rejected like a bad path.
                    range = Long.parseLong(rangeStartStr);
                    // Only positive values are kept, so bytes=0-0 leaves both at -1 and the whole
                    // file is sent, still with status 206.
                    if (range > 0) {
                        this.rangeStart = range;
                    }
                }
                if (!TextUtils.isEmpty(rangeEndStr)) {
                    range = Long.parseLong(rangeEndStr);
                    if (range > 0) {
                        this.rangeEnd = range;
                    }
                }
                sLog.d("HiSight-CastServer", "resolveHttpRange[" + this.mId + "] range:" + this.rangeStart + ", end:" + this.rangeEnd);
            } else {
                sLog.i("HiSight-CastServer", "resolveHttpRange[" + this.mId + "] failed");
            }
            Matcher nonceMatcher = noncePattern.matcher(httpContent);
            // The nonce is mandatory: without it the request is rejected even after the path and
            // range were parsed.
            if (nonceMatcher.find()) {
                this.nonce = nonceMatcher.group(1);
                sLog.i("HiSight-CastServer", "resolveNonce[" + this.mId + "] nonce=" + this.nonce);
                return;
            }
            sLog.i("HiSight-CastServer", "resolveNonce[" + this.mId + "] failed");
            throw new IllegalArgumentException("Invalid none");
        }
    }

    final String getPath() {
        return this.path;
    }

    /**
     * Writes the HTTP response header and the encrypted requested range of the file.
     */
    final void writeFile(OutputStream os, String file, byte[] iv, int encryptMode) {
        File originFile = new File(file);
        if (originFile.exists() && originFile.isFile()) {
            try (EncryptedFileInputStream is = new EncryptedFileInputStream(originFile, iv, encryptMode, this.nonce)) {
                // available() is only logged; the file length drives the range.
                long length = (long) is.available();
                long total = originFile.length();
                // A missing start means the beginning of the file.
                if (this.rangeStart < 0) {
                    this.rangeStart = 0;
                }
                // A range end names the last byte it includes.
                long end = total;
                // Example: bytes=100-199 on a 1000-byte file gives end 200 and need 100; an end of
                // 999 or more, or none, gives end 1000 and need 900.
                if (this.rangeEnd > 0 && this.rangeEnd < total) {
                    end = this.rangeEnd + 1;
                }
                long need = end - this.rangeStart;
                sLog.i("HiSight-CastServer", "[" + this.mId + "] get file from " + this.rangeStart + " to " + this.rangeEnd + ", need " + need + ", total " + total + ", length " + length);
                // When need is zero or negative, such as a start past the end, nothing is written,
                // not even a header.
                if (need > 0) {
                    // Skipping fewer bytes than the start fails with an IOException before any
                    // header goes out.
                    if (is.skip(this.rangeStart) != this.rangeStart) {
                        throw new IOException("file skip failed");
                    }
                    String mimeType = UtilTools.getMimeType(file);
                    StringBuilder builder = new StringBuilder();
                    builder.append(this.hasRange ? "HTTP/1.1 206 PARTIAL CONTENT" : "HTTP/1.1 200 OK").append(System.lineSeparator());
                    builder.append("Accept-Ranges: bytes").append(System.lineSeparator());
                    if (need > 0) {
                        builder.append("Content-Length: ").append(need).append(System.lineSeparator());
                        if (this.hasRange) {
                            // Reports start through start+need-1 of total; with the example above
                            // that is bytes 100-199/1000.
                            builder.append("Content-Range: bytes ").append(this.rangeStart).append("-").append((this.rangeStart + need) - 1).append("/").append(total).append(System.lineSeparator());
                        }
                    }
                    if (!TextUtils.isEmpty(mimeType)) {
                        builder.append("Content-Type: ").append(mimeType).append(System.lineSeparator());
                    }
                    builder.append("Connection: Keep-Alive").append(System.lineSeparator());
                    // The empty line ends the header block.
                    builder.append(System.lineSeparator());
                    os.write(builder.toString().getBytes(StandardCharsets.UTF_8));
                    // Each pass asks for at most 8192 bytes and subtracts the count the encrypted
                    // read returns.
                    while (need > 0) {
                        int sliceNum;
                        if (need > 8192) {
                            sliceNum = 8192;
                        } else {
                            sliceNum = (int) need;
                        }
                        byte[] slice = new byte[sliceNum];
                        int read = is.read(slice, 0, sliceNum);
                        if (read < 0) {
                            throw new IOException("read failed");
                        }
                        os.write(slice, 0, read);
                        need -= (long) read;
                    }
                }
            } catch (FileNotFoundException e) {
                // Failures are only logged; if the header was already written, the client gets a
                // shortened body.
                sLog.e("HiSight-CastServer", "[" + this.mId + "] file not found");
            } catch (IOException e2) {
                sLog.e("HiSight-CastServer", "[" + this.mId + "] file operation failed");
            }
        } else {
            // A missing path or a directory writes nothing to the stream.
            sLog.i("HiSight-CastServer", "[" + this.mId + "] file does not exist");
        }
    }
}
