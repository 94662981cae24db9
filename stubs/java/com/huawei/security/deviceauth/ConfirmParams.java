package com.huawei.security.deviceauth;

/**
 * Stand-in for the vendor device-authentication SDK's answer to a peer's request: the
 * confirmation ({@link HwDeviceAuthManager#ACCEPTED} to go on), the PIN and the key length.
 */
public class ConfirmParams {
    private final int confirmation;

    private final String pin;

    private final int keyLength;

    public ConfirmParams(int confirmation, String pin, int keyLength) {
        this.confirmation = confirmation;
        this.pin = pin;
        this.keyLength = keyLength;
    }

    public int getConfirmation() {
        return confirmation;
    }

    public String getPin() {
        return pin;
    }

    public int getKeyLength() {
        return keyLength;
    }
}
