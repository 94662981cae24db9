package com.huawei.android.airsharing.hisight.encoder;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The host's part: the phone's hardware H.264 and H.265 screen encoders, listed as MediaCodecList
 * lists them (the session reads their largest size when its class loads).
 */
public final class PhoneEncoders {
    private PhoneEncoders() {
    }

    public static void install() {
        for (String mime : new String[] {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC}) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName("hw.encoder." + mime)
                    .setIsEncoder(true)
                    .setIsHardwareAccelerated(true)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(MediaFormat.createVideoFormat(mime, 3840, 2160))
                            .setIsEncoder(true)
                            .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                            .build())
                    .build());
        }
    }
}
