/*
 * Parses a hex-encoded vendor information element with IeParseTool: a well-formed one yields its
 * six-byte device value as a colon-separated MAC, while a truncated one or one with another OUI
 * yields null.
 */
package com.huawei.android.airsharing.ieparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IeParseToolTest {
    // OUI 00e0fc, OUI type 60000000, version 0001, then tag 0002 (device MAC, 6 bytes).
    private static final String IE = "00e0fc" + "60000000" + "0001" + "0002" + "06" + "00112233aabb";

    @Test
    public void readsTheDeviceIdOfAnInformationElement() {
        IeInfo info = new IeParseTool().parseIeInfo(IE);
        // The six bytes 00 11 22 33 aa bb after length 06 come back as lowercase hex pairs joined
        // by colons.
        assertEquals("00:11:22:33:aa:bb", info.getDeviceId());
    }

    @Test
    public void rejectsAShortOrForeignElement() {
        // IE is 36 hex characters (6+8+4+4+2+12), so cutting to 34 drops the last byte of the six
        // the length byte promises.
        assertNull(new IeParseTool().parseIeInfo(IE.substring(0, 34)));
        // Only the first six characters, the OUI, change; everything after them is the same valid
        // element.
        assertNull(new IeParseTool().parseIeInfo("00e0fd" + IE.substring(6)));
    }
}
