/*
 * Derives a six-digit PIN from two device ids with SHA-256, so both ids yield the same code
 * wherever they are supplied in the same order.
 */
package com.huawei.android.airsharing.hisight.auth;

import com.huawei.android.airsharing.looper.Logger;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PinCodeProducer {
    private static Logger sLog = Logger.getInstance();

    /**
     * Masking each byte with 255 gives 0 to 255, and single hex digits get a leading zero, so a
     * digest becomes 64 lowercase hex characters.
     */
    private static String sha256Hex(String sourceText) {
        String sha256Hex = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(sourceText.getBytes(StandardCharsets.UTF_8));
            byte[] digest = messageDigest.digest();
            StringBuilder hexBuilder = new StringBuilder();
            for (byte hashByte : digest) {
                String v = Integer.toHexString(hashByte & 255);
                if (v.length() == 1) {
                    hexBuilder.append("0");
                }
                hexBuilder.append(v);
            }
            sha256Hex = hexBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            sLog.e("HiSight-PinCodeProducer", "NoSuchAlgorithmException");
        }
        return sha256Hex;
    }

    /**
     * Hashes each id, hashes their concatenation, and reads hex characters 10 through 15 as a
     * number, which ranges from 0 to 16777215. Swapping the arguments generally gives a different
     * code.
     */
    public static String generatePinCode(String peerDeviceId, String selfDeviceId) {
        String number = new BigInteger(sha256Hex(sha256Hex(peerDeviceId) + sha256Hex(selfDeviceId)).substring(10, 16),
                16).toString();
        // Short numbers are zero-padded and long ones truncated to six digits. For example,
        // "00000a" gives "000010", and "ffffff" gives 16777215 and then "167772".
        return String.format("%6s", number).replace(' ', '0').substring(0, 6);
    }
}
