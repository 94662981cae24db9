/*
 * Receives each decoded audio frame, packed in an AudioStreamHolder, for playback.
 */
package com.huawei.android.airsharing.mediacodec;

public interface IAudioStreamCallback {
    void onDecodeFrame(AudioTrackPlay.AudioStreamHolder holder);
}
