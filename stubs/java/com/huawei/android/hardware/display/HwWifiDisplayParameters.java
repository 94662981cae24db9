package com.huawei.android.hardware.display;

/**
 * Stand-in for the phone vendor's Wi-Fi Display connect parameters (framework SDK): either a
 * verification code with its type (8 = PIN) or a projection scene.
 */
public class HwWifiDisplayParameters {
    final String verificationCode;

    final int type;

    final int projectionScene;

    public HwWifiDisplayParameters(String verificationCode, int type) {
        this.verificationCode = verificationCode;
        this.type = type;
        this.projectionScene = 0;
    }

    public HwWifiDisplayParameters(int projectionScene) {
        this.verificationCode = null;
        this.type = 0;
        this.projectionScene = projectionScene;
    }
}
