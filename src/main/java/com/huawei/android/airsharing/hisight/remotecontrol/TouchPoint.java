/*
 * Mutable holder for one touch position as two floats; both stay 0 until setX and setY are called.
 */
package com.huawei.android.airsharing.hisight.remotecontrol;

/**
 * Point of click
 *
 */
public final class TouchPoint {

    private float posX;

    private float posY;

    TouchPoint(RemoteControlEventParser parser) {
    }

    public final float getX() {
        return posX;
    }

    public final float getY() {
        return posY;
    }

    public final void setX(float mx) {
        posX = mx;
    }

    public final void setY(float my) {
        posY = my;
    }
}
