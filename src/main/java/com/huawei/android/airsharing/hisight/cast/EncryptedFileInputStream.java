/*
 * A file stream that hands out its content encrypted in slices. Each read takes at most 8192 plain
 * bytes from the file and returns the output of ApiUtil.encrypt using the stored mode, IV and key.
 * At construction the key is Base64-decoded from a string, the IV is copied and the mode is forced
 * to 1. Single-byte and whole-array reads throw, so callers must use the offset form, while skip
 * moves through the plain file bytes.
 */
package com.huawei.android.airsharing.hisight.cast;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.looper.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class EncryptedFileInputStream extends FileInputStream {
    private static Logger sLog;
    private byte[] iv = null;
    private byte[] key = null;
    private int mode;
    private long skipped = 0;

    static {
        sLog = Logger.getInstance();
    }

    EncryptedFileInputStream(File file, byte[] iv, int mode, String key) throws FileNotFoundException, UnsupportedEncodingException {
        super(file);
        this.mode = mode;
        // Only mode 1 is supported.
        if (1 != mode) {
            this.mode = 1;
        }
        // Copying the IV keeps later changes to the caller's array from affecting encryption.
        this.iv = new byte[iv.length];
        System.arraycopy(iv, 0, this.iv, 0, iv.length);
        // The key string must be Base64 text; invalid input makes the decoder throw
        // IllegalArgumentException.
        this.key = Base64.getDecoder().decode(key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads at most 8192 bytes of the file and returns them encrypted.
     */
    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        // A zero or negative length and a null buffer both return 0 rather than -1, so neither
        // signals end of stream.
        if (length <= 0) {
            sLog.d("HiSight-CastServer", "nothing to read");
            return 0;
        } else if (buffer == null) {
            return 0;
        } else {
            if (this.iv == null || this.key == null) {
                sLog.e("HiSight-CastServer", "cannot involve data encryption, raise io exception");
                throw new IOException("Invalid encryption param");
            }
            int needRead = Math.min(length, 8192);
            byte[] readSlice = new byte[needRead];
            int read = super.read(readSlice, 0, needRead);
            if (read < 0) {
                sLog.e("HiSight-CastServer", "read failed");
                return -1;
            }
            // Short reads are trimmed so only bytes actually read are encrypted; for example, 3000
            // bytes left with length 8192 encrypts a 3000-byte array.
            if (read != needRead) {
                byte[] validSlice = new byte[read];
                System.arraycopy(readSlice, 0, validSlice, 0, read);
                readSlice = validSlice;
            }
            byte[] encryptData = ApiUtil.encrypt(this.mode, readSlice, this.iv, this.key);
            if (encryptData == null || encryptData.length <= 0) {
                sLog.d("HiSight-CastServer", "data encryption failed with io exception");
                throw new IOException("Data encryption failed");
            }
            // The count returned is the ciphertext length, because (length + offset) - offset
            // reduces to it, and the buffer must have room for that many bytes from offset.
            System.arraycopy(encryptData, 0, buffer, offset, encryptData.length);
            return (encryptData.length + offset) - offset;
        }
    }

    @Override
    public final int read() throws IOException {
        throw new IOException("not supported");
    }

    @Override
    public final int read(byte[] buffer) throws IOException {
        throw new IOException("not supported");
    }

    @Override
    public final long skip(long len) throws IOException {
        // Skips plain file bytes, so positions refer to the unencrypted file.
        this.skipped = super.skip(len);
        return this.skipped;
    }
}
