package com.huawei.android.hardware.display;

/**
 * Stand-in for the phone vendor's Wi-Fi Display connect parameters (framework SDK): either a
 * verification code with its type (8 = PIN) or a projection scene. Only the code is kept: the
 * Wi-Fi Display stand-in knows no code types or scenes.
 */
public class HwWifiDisplayParameters {
    final String verificationCode;

    public HwWifiDisplayParameters(String verificationCode, int type) {
        this.verificationCode = verificationCode;
    }

    public HwWifiDisplayParameters(int projectionScene) {
        this.verificationCode = null;
    }
}
