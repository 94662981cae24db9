/*
 * Parses vendor information-element payloads and related byte strings into device details.
 * parseIeInfo takes a hex string, decodes it to bytes, checks a fixed OUI and OUI type, then walks
 * TLVs with two-byte tags and stores a MAC-formatted device id in an IeInfo. parseHwDeviceInfo
 * takes raw bytes holding a MAC followed by an element. It validates the marker, length, OUI and
 * feature id, returns a map of type-to-hex-value entries plus the address, and restores the letter
 * case of the device id from a flag entry. Small hex and MAC formatting helpers share one digit
 * table, and generateRandomCode stands apart from the parsing.
 */
package com.huawei.android.airsharing.ieparse;

import android.text.TextUtils;

import com.huawei.android.airsharing.looper.Logger;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class IeParseTool {
    /**
     * Upper-case digits, but every helper lowercases its output before returning it.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Ordered from the highest bit to the lowest, so the first of each four device-id characters
     * is governed by bit 0x08.
     */
    private static final int[] BIT_MASKS = {0x08, 0x04, 0x02, 0x01};
    private static Logger sLog = Logger.getInstance();

    /**
     * Returns null unless the input is non-empty hex, decodes to at least 18 bytes, and carries
     * the expected OUI in bytes 0–2, OUI type in bytes 3–6 and version in bytes 7–8. TLV parsing
     * starts at byte 9.
     */
    public final IeInfo parseIeInfo(String payload) {
        IeInfo info = null;
        if (!TextUtils.isEmpty(payload) && payload.matches("^[A-Fa-f0-9]+$")) {
            String lower = payload.toLowerCase(Locale.ENGLISH);
            // For an odd-length string, the final digit is dropped; for example, "abc" decodes to
            // the single byte 0xab.
            byte[] data = new byte[(lower.length()) >> 1];
            int len = lower.length();
            int i = 0;
            int idx = 0;
            while (i < len && i <= lower.length() - 2) {
                // The shifted high nibble has zero low bits, so adding the low nibble combines the
                // two. For "ff", (byte)0xF0 is -16, adding 15 gives -1, and that is 0xff.
                byte val = (byte) ((byte) (Character.digit(lower.charAt(i), 16) & 0xFF) << 4);
                val += (byte) (Character.digit(lower.charAt(i + 1), 16) & 0xFF);
                data[idx] = val;
                i += 2;
                idx++;
            }
            // Shorter payloads return null without logging an error.
            if (data.length >= 18) {
                byte[] oui = new byte[3];
                sLog.d("IEParseTool", "length:" + data.length);
                if (copyBytes(data, 0, oui, 0, oui.length)) {
                    String ouiStr = toHex(oui);
                    if (!"00e0fc".equalsIgnoreCase(ouiStr)) {
                        sLog.d("IEParseTool", "oui is error:" + ouiStr);
                    } else {
                        byte[] ouiType = new byte[4];
                        if (copyBytes(data, 3, ouiType, 0, ouiType.length)) {
                            String ouitypeStr = toHex(ouiType);
                            if ("60000000".equalsIgnoreCase(ouitypeStr)) {
                                byte[] version = new byte[2];
                                if (copyBytes(data, 7, version, 0, version.length)) {
                                    String versionStr = toHex(version);
                                    info = new IeInfo(ouiStr, ouitypeStr, versionStr);
                                    sLog.d("IEParseTool",
                                        "oui:" + ouiStr + ", ouitype:" + ouitypeStr + ", version:" + versionStr);
                                    parseTlvs(9, data, info);
                                }
                            }
                        }
                    }
                }
            }
        }
        return info;
    }

    /**
     * Each entry is a 2-byte tag, a 1-byte length and that many value bytes. An entry that does
     * not fit ends the walk and keeps the entries parsed so far. The map is keyed by the hex tag,
     * and a later duplicate tag overwrites an earlier one.
     */
    private HashMap parseTlvs(int offset, byte[] data, IeInfo info) {
        int tagLen = 2;
        int length_lenth = 1;
        HashMap tlvs = new HashMap(30);
        offset = 9;
        byte[] tag = new byte[tagLen];
        byte[] length = new byte[length_lenth];
        String tag_str = "";
        String length_str = "";
        String value_str = "";

        while (offset < data.length && copyBytes(data, offset, tag, 0, tag.length)) {
            offset += tag.length;
            if (!copyBytes(data, offset, length, 0, length.length)) {
                return tlvs;
            }
            // The length is read from the byte just copied and masked to 0–255, so a byte such as
            // 0x80 means 128, not -128.
            int valueLen = data[offset] & 0xff;
            offset += length.length;
            byte[] value = new byte[valueLen];
            if (!copyBytes(data, offset, value, 0, valueLen)) {
                return tlvs;
            }

            tag_str = toHex(tag);
            // Tag 0002 must hold a six-byte unicast MAC, which becomes the IeInfo device id. Any
            // other value returns null and stops the walk. For example, 00 02 06 aa bb cc dd ee ff
            // at offset 9 sets "aa:bb:cc:dd:ee:ff" and moves the offset to 18.
            if ("0002".equalsIgnoreCase(tag_str)) {
                value_str = toMacAddress(value);
                if (value_str == null) {
                    return null;
                }
                info.setDeviceId(value_str);
            } else {
                value_str = toHex(value);
            }
            offset += value.length;
            length_str = toHex(length);
            sLog.d("IEParseTool", "tag_str:" + tag_str + ", length_str=" + length_str + ", offset=" + offset);
            tlvs.put(tag_str, value_str);
        }
        return tlvs;
    }

    /**
     * Emits two lower-case digits per byte; for example, {0x0A, 0xFF} becomes "0aff", and an empty
     * array gives "".
     */
    private static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int index = 0;
        for (int i = 0, v = 0; i < bytes.length; i++) {
            v = bytes[i] & 0xFF;
            index = i << 1;

            hexChars[index] = HEX_DIGITS[v >>> 4];
            hexChars[index + 1] = HEX_DIGITS[v & 0x0F];
        }
        String s = new String(hexChars);
        s = s.toLowerCase(Locale.ENGLISH);
        return s;
    }

    /**
     * Reports a range that does not fit, in either array, by returning false instead of letting
     * arraycopy throw. A source position past the end leaves a negative remaining length, so it
     * also fails.
     */
    private static boolean copyBytes(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
        boolean ret = true;
        if ((src.length - srcPos) < length || (dest.length - destPos) < length) {
            sLog.d("IEParseTool", "src.length=" + src.length + ", srcPos=" + srcPos + ", dest.length=" + dest.length
                + ", destPos=" + destPos + ", length=" + length);
            ret = false;
        } else {
            System.arraycopy(src, srcPos, dest, destPos, length);
        }
        return ret;
    }

    private static String toMacAddress(byte[] mac) {
        String macStr = null;
        /**
         * MAC address组播位
         */
        int multicastBit = 1;
        /**
         * MAC address 长度
         */
        int macLen = 6;
        // Returns null for any length other than 6, or when the low bit of the first byte is set.
        // A first byte of 0x01 is rejected; 0xaa is accepted.
        if (mac.length == macLen && (mac[0] & multicastBit) != multicastBit) {
            // Six bytes as two digits each, plus five colons, gives 17 characters.
            StringBuilder buf = new StringBuilder(macLen * 3 - 1);
            int i = 0;
            for (byte b : mac) {
                buf.append(String.format("%02x", b & 0xff));
                if (i < macLen - 1) {
                    buf.append(":");
                }
                i++;
            }
            macStr = buf.toString();
        }
        return macStr;
    }

    /**
     * Builds four characters drawn from 36 symbols, giving 36^4 = 1,679,616 possible codes.
     */
    public static String generateRandomCode() {
        char[] charArray = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        SecureRandom random = new SecureRandom();

        StringBuilder codeBuf = new StringBuilder(4);
        for (int i = 0; i < 4; i++) {
            codeBuf.append(charArray[random.nextInt(charArray.length)]);
        }

        return codeBuf.toString();
    }

    /**
     * Never returns null. A null input, fewer than 18 bytes, or a failed element parse yields an
     * empty map. Otherwise, the first 6 bytes become the "address" entry and the remainder goes to
     * parseHwTlv. The 18-byte minimum is 6 MAC bytes plus the 12 that parseHwTlv requires.
     */
    public static Map parseHwDeviceInfo(byte[] extraInfo) {
        Map map;
        if (extraInfo == null) {
            sLog.w("IEParseTool", "extra info is null");
            map = new HashMap(1);
        } else {
            sLog.d("IEParseTool", "parseHwDeviceInfo in, info length is " + extraInfo.length);
            if (extraInfo.length < 18) {
                sLog.w("IEParseTool", "extra info length should be more than 18");
                map = new HashMap(1);
            } else {
                byte[] macArr = new byte[6];
                System.arraycopy(extraInfo, 0, macArr, 0, 6);
                String mac = formatMacAddress(macArr);

                byte[] array = new byte[extraInfo.length - 6];
                System.arraycopy(extraInfo, 6, array, 0, array.length);
                map = parseHwTlv(array);
                if (map != null) {
                    map.put("address", mac);
                } else {
                    sLog.e("IEParseTool", "parse hw device extra info fail");
                    // Dumps every remaining byte as "0x.." separated by spaces, for the debug log
                    // only.
                    StringBuilder sb = new StringBuilder(new String().length() + 4 * array.length);
                    for (byte b : array) {
                        sb.append(toPrefixedHex(b)).append(" ");
                    }
                    sLog.d("IEParseTool", "extraInfo " + sb);
                    map = new HashMap(1);
                }
            }
        }
        return map;
    }

    /**
     * Layout within info: byte 6 is a marker that must be 0xdd, byte 7 is a length, bytes 8–10 are
     * the OUI, byte 11 is the feature id, which must be 0x81, and TLVs start at byte 12. Each TLV
     * has a 1-byte type and a 1-byte length. Any check that fails returns null.
     */
    private static Map parseHwTlv(byte[] info) {
        HashMap map;
        if (info.length < 12) {
            sLog.d("IEParseTool", "parse hw device tlv length wrong");
            map = null;
        } else if (!toPrefixedHex(info[6]).equalsIgnoreCase("0xdd")) {
            sLog.e("IEParseTool", "HWMARK is not equal, receive HWMARK is " + toPrefixedHex(info[6]));
            map = null;
        } else {
            int totalLength;
            try {
                // A single byte always prints as two hex digits, so the parsed length is always
                // between 0 and 255.
                totalLength = Integer.parseInt(toHexNoPrefix(info[7]), 16);
            } catch (NumberFormatException e) {
                sLog.e("IEParseTool", "ie len parse exception, value is " + toHexNoPrefix(info[7]));
                return null;
            }
            // Turns the length that counts bytes after index 7 into an exclusive end index. For
            // example, length byte 0x0a (10) gives 18, so info must hold at least 18 bytes, and
            // TLVs are read from index 12 to index 17.
            totalLength = totalLength + 6 + 2;
            sLog.d("IEParseTool", "total length is " + totalLength);
            if (totalLength > info.length) {
                sLog.e("IEParseTool", "array index will out of bounds");
                map = null;
            } else {
                if (!toHexWithPrefix(info, 8, 3).equalsIgnoreCase("0x00e0fc")) {
                    sLog.e("IEParseTool", "OUI is not equal, receive OUI is " + toHexWithPrefix(info, 8, 3));
                    map = null;
                } else if (toPrefixedHex(info[11]).equalsIgnoreCase("0x81")) {
                    map = new HashMap(16);
                    int currentIndex = 12;
                    int length;
                    while (true) {
                        // The walk ends cleanly when fewer than two bytes remain before the end,
                        // which ignores a lone trailing byte. Only this clean exit applies the
                        // case fix to the device id.
                        if (currentIndex + 1 >= totalLength) {
                            updateDeviceIdCase(map);
                            break;
                        }
                        int lengthIndex = currentIndex + 1;
                        String typeHex = toPrefixedHex(info[currentIndex]);
                        sLog.d("IEParseTool", "type is " + typeHex);
                        currentIndex = lengthIndex + 1;
                        length = info[lengthIndex] & 0xFF;
                        sLog.d("IEParseTool", "length is " + length);
                        // A value that would overrun the declared end discards the whole map,
                        // including entries parsed earlier.
                        if (currentIndex + length > totalLength) {
                            sLog.e("IEParseTool", "extra array length is less than what we need, parse IE tlv "
                                + "info error");
                            map = null;
                            break;
                        }
                        String valueHex = toHexWithPrefix(info, currentIndex, length);
                        // Keys keep the "0x" prefix, for example "0x02", while values are bare
                        // lower-case hex. A zero-length value becomes an empty string.
                        map.put(typeHex,
                            valueHex.replace("0x", "")
                                .trim());
                        currentIndex = currentIndex + length;
                    }
                } else {
                    sLog.e("IEParseTool", "FEATURE_ID is not equal, receive FEATURE_ID is " + toPrefixedHex(info[11]));
                    map = null;
                }
            }
        }
        return map;
    }

    /**
     * Produces a colon-separated lower-case address such as "aa:bb:cc:dd:ee:ff". Unlike
     * toMacAddress, it does not check the multicast bit.
     */
    private static String formatMacAddress(byte[] macArr) {
        StringBuilder sb = new StringBuilder(17);
        for (int i = 0; i < 6; i++) {
            if (i != 0) {
                sb.append(":");
            }
            sb.append(toHexNoPrefix(macArr[i]));
        }
        return sb.toString().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Entry "0x03" carries one hex digit of case flags for every four characters of the "0x02"
     * device id. A set bit upper-cases the character. For example, id "abcd1234" with flags "a5":
     * a = 1010 gives "AbCd", and 5 = 0101 leaves the digits "1234", so the result is "AbCd1234".
     * If either entry is missing or the lengths disagree, the map is left unchanged.
     */
    private static void updateDeviceIdCase(Map map) {
        if (map.isEmpty()) {
            sLog.e("IEParseTool", "invalid map.");
            return;
        }

        String originDeviceId = (String) map.get("0x02");
        String caseDetail = (String) map.get("0x03");
        if (TextUtils.isEmpty(caseDetail) || TextUtils.isEmpty(originDeviceId)
            || originDeviceId.length() != caseDetail.length() * 4) {
            sLog.e("IEParseTool", "invalid data.");
            return;
        }

        StringBuilder newDeviceId = new StringBuilder();
        int index = 0;
        char[] chars = caseDetail.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            char oneChar = chars[i];
            try {
                int valueAfterParsing = Integer.parseInt(String.valueOf(oneChar), 16);
                // each hex digit holds the upper/lower case flags of four device id characters
                for (int j = 0; j < 4; j++) {
                    if ((valueAfterParsing & BIT_MASKS[j]) != 0) {
                        newDeviceId.append(String.valueOf(originDeviceId.charAt(index)).toUpperCase(Locale.ENGLISH));
                    } else {
                        newDeviceId.append(String.valueOf(originDeviceId.charAt(index)).toLowerCase(Locale.ENGLISH));
                    }
                    index++;
                }
            } catch (NumberFormatException e) {
                sLog.e("IEParseTool", "updateDeviceIdCase, error char:" + oneChar);
                // Returns before the put, so a bad flag character leaves the original device id in
                // place.
                return;
            }
        }
        map.put("0x02", newDeviceId.toString());
    }

    private static String toHexNoPrefix(byte b) {
        return toPrefixedHex(b).replace("0x", "")
            .toLowerCase(Locale.ENGLISH)
            .trim();
    }

    /**
     * The & 0x0F after >>> discards sign extension; for b = -1, (0xFFFFFFFF >>> 4) & 0x0F is 0xF,
     * so the result is "0xff".
     */
    private static String toPrefixedHex(byte b) {
        return new StringBuilder(4).append("0x")
            .append(HEX_DIGITS[(b >>> 4) & 0x0F])
            .append(HEX_DIGITS[b & 0x0F])
            .toString()
            .toLowerCase(Locale.ENGLISH);
    }

    private static String toHexWithPrefix(byte[] arr, int offset, int length) {
        // A range past the end returns "", which fails every comparison its callers make against a
        // prefixed value. A length of 0 returns "0x".
        if (offset + length - 1 >= arr.length) {
            sLog.w("IEParseTool", "byte array length is less than what we need");
            return "";
        }

        StringBuilder sb = new StringBuilder((length << 1) + 1);
        sb.append("0x");
        for (int i = offset; i < offset + length; i++) {
            byte b = arr[i];
            int bValue = (b >>> 4) & 0x0F;
            sb.append(HEX_DIGITS[bValue]);
            bValue = b & 0x0F;
            sb.append(HEX_DIGITS[bValue]);
        }
        return sb.toString()
            .toLowerCase(Locale.ENGLISH);
    }
}
