/*
 * Computes a SHA-256 digest of a byte array through MessageDigest, which gives a 32-byte result.
 * If the algorithm is unavailable, it logs and returns an empty array instead of throwing.
 */
package com.huawei.hmskit.utils;

import com.huawei.hmskit.kitsupport.log.HMSLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Sha256Util {
    public static byte[] sha256(byte[] data){

        byte[] bytes;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            bytes = digest.digest(data);
        } catch (NoSuchAlgorithmException e) {
            HMSLog.e("SHA256", "NoSuchAlgorithmException" + e.getMessage());
            bytes = new byte[0];
        }

        return bytes;
    }
}
