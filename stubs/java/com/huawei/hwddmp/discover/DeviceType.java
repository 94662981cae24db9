package com.huawei.hwddmp.discover;

/**
 * Stand-in for the vendor nearby SDK's device kinds, each with its type code in hex.
 */
public enum DeviceType {
    SMART_TV("9C"),
    SMART_DISPLAY("A02");

    private final String hex;

    DeviceType(String hex) {
        this.hex = hex;
    }

    public String toHexString() {
        return hex;
    }

    /**
     * The kind whose code is the given hex text, or null.
     */
    public static DeviceType fromHexString(String hexString) {
        for (DeviceType type : values()) {
            if (type.hex.equalsIgnoreCase(hexString)) {
                return type;
            }
        }
        return null;
    }
}
