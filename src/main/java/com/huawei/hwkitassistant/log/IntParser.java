package com.huawei.hwkitassistant.log;

/**
 * Parses integers with a fallback value.
 */
public class IntParser {
    /**
     * Returns defaultValue for null, non-numeric or out-of-range input, such as "2147483648".
     */
    public static int parseIntOrDefault(String value, int defaultValue) {

        try {
            defaultValue = Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            /*
             * keep the original defaultValue
             */
        }

        return defaultValue;
    }
}
