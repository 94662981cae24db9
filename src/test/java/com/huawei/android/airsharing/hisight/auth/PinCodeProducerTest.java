package com.huawei.android.airsharing.hisight.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinCodeProducerTest {
    /**
     * The consent-only connect derives its PIN from the tag data and the sink's salt. Six hex
     * digits can make a number of fewer than six decimal digits; that PIN is still six digits, and
     * the same inputs always give the same PIN.
     */
    @Test
    public void derivedPinIsAlwaysSixDigits() {
        int shortNumbers = 0;
        for (int salt = 0; salt < 2000; salt++) {
            String pin = PinCodeProducer.generatePinCode("tag-data", "salt" + salt);
            assertTrue(pin, pin.matches("[0-9]{6}"));
            assertEquals(pin, PinCodeProducer.generatePinCode("tag-data", "salt" + salt));
            if (pin.startsWith("0")) {
                shortNumbers++;
            }
        }
        assertTrue("some inputs give numbers below 100000", shortNumbers > 0);
    }
}
