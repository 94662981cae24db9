package com.huawei.android.airsharing.util;

import android.content.ContentResolver;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The SSIDs of sharing groups: the group type, a dash, then a suffix of the device (for example
 * "HwSharing-1A2B"). A scan keeps the networks whose SSID starts with the type asked for.
 */
public final class APSSID {
    private static final String DEFAULT_GROUP_TYPE = "HwSharing";

    private static final String SEPARATOR = "-";

    private static final int SUFFIX_LENGTH = 4;

    private APSSID() {
    }

    /**
     * True when ssid (quoted or not) names a group of groupType.
     */
    public static boolean isSsidValid(String groupType, String ssid) {
        if (TextUtils.isEmpty(groupType) || ssid == null) {
            return false;
        }
        return UtilMethod.removeSpecficChar(ssid).startsWith(groupType + SEPARATOR);
    }

    /**
     * The SSID of this device's own group of groupType (the default type when null), its suffix
     * taken from the device's Android id.
     */
    public static String getDefaultSsid(String groupType, ContentResolver resolver) {
        String type = TextUtils.isEmpty(groupType) ? DEFAULT_GROUP_TYPE : groupType;
        String id = (resolver == null) ? null : Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        if (id == null || id.length() < SUFFIX_LENGTH) {
            id = "0000";
        }
        return type + SEPARATOR + id.substring(id.length() - SUFFIX_LENGTH).toUpperCase(Locale.ROOT);
    }
}
