package com.huawei.android.airsharing.hisight.encoder;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The host's part: the phone's video encoder (H.264 and H.265 up to 1080p from a surface), whose
 * limits the Cast+ session reads when its class loads.
 */
public final class HostVideoEncoder {
    private HostVideoEncoder() {
    }

    public static void install() {
        String[] types = {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC};
        MediaCodecInfo.CodecCapabilities[] capabilities = new MediaCodecInfo.CodecCapabilities[types.length];
        for (int i = 0; i < types.length; i++) {
            capabilities[i] = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                    .setMediaFormat(MediaFormat.createVideoFormat(types[i], 1920, 1080))
                    .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build();
        }
        // A codec list cached by the last test's late threads is dropped first.
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("video encoder").setIsEncoder(true)
                .setCapabilities(capabilities).build());
    }
}
