/*
 * Callback set through which a download reports its start, its byte progress, its end and its
 * errors.
 */
package com.huawei.android.airsharing.version;

public interface IOnVesionUpdate {
    public void updateBegin();
    public void updateEnd();
    public void updateProgress(int pos, int totalLen);
    public void updateError(int error);
}
