package com.huawei.hmskit.utils;

public final class HexUtil {
    private HexUtil() {
    }

    /**
     * Two digits per byte, e.g. {0x0a, (byte) 0xff} gives "0AFF" or "0aff".
     */
    public static String toHexString(byte[] bytes, boolean upperCase) {
        String digits = upperCase ? "0123456789ABCDEF" : "0123456789abcdef";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(digits.charAt((b >> 4) & 0xf)).append(digits.charAt(b & 0xf));
        }
        return sb.toString();
    }
}
