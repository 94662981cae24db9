/*
 * Checks ApiUtil under Robolectric. Cipher negotiation maps the offered names to ids, each id
 * round-trips through encrypt and decrypt with one 16-byte key, and bad input gives null or empty
 * arrays instead of exceptions. It also pins DLNA time strings to their millisecond and second
 * counts.
 */
package com.huawei.android.airsharing.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiUtilTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    @Test
    public void theNegotiatedCipherIdsEncryptAndDecrypt() {
        List<String> offered = ApiUtil.parseCipherList("AES_128_CTR, AES_128_GCM");
        int control = ApiUtil.getAlgorithmId(ApiUtil.selectControlAlgorithm(offered));
        int media = ApiUtil.getAlgorithmId(ApiUtil.selectMediaAlgorithm(offered));
        assertEquals(2, control);
        assertEquals(1, media);
        byte[] plain = "remote control".getBytes(StandardCharsets.UTF_8);
        for (int id : new int[] {control, media}) {
            assertArrayEquals(plain, ApiUtil.decrypt(id, ApiUtil.encrypt(id, plain, KEY), KEY));
        }
        // Counter mode adds only its 16-byte IV, as the remote-control header expects.
        assertEquals(plain.length + 16, ApiUtil.encrypt(media, plain, KEY).length);
        // The stream cipher keeps the length, as the file server's Content-Length needs.
        assertEquals(plain.length, ApiUtil.encrypt(1, plain, new byte[16], KEY).length);
    }

    @Test
    public void failuresGiveEmptyResults() {
        assertNull(ApiUtil.selectControlAlgorithm(Arrays.asList("DES")));
        assertEquals(0, ApiUtil.encrypt(7, new byte[4], KEY).length);
        byte[] sealed = ApiUtil.encrypt(2, new byte[4], KEY);
        // After one bit of the sealed output is flipped, decrypt with id 2 must return an empty
        // array, so altered data is rejected rather than returned.
        sealed[sealed.length - 1] ^= 1;
        assertEquals(0, ApiUtil.decrypt(2, sealed, KEY).length);
    }

    @Test
    public void dlnaTimesConvert() {
        // 1:02:03.5 is 3600000 + 120000 + 3000 + 500 ms = 3723500; the hour field may be a single
        // digit.
        assertEquals(3723500, ApiUtil.parseTimeToMillis("1:02:03.5"));
        assertEquals(3723, ApiUtil.parseTimeToSeconds("01:02:03"));
        assertEquals(-1, ApiUtil.parseTimeToMillis("NOT_IMPLEMENTED"));
        // 3723000 ms formats back with no leading zero on the hour.
        assertEquals("1:02:03", ApiUtil.formatSeekTime(3723000));
    }
}
