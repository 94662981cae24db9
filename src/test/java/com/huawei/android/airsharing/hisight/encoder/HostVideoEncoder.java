package com.huawei.android.airsharing.hisight.encoder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.huawei.android.airsharing.hisight.media.MediaManager;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: the phone's video encoder (H.264 and H.265 up to 1080p from a surface), whose
 * limits the Cast+ session and its media manager read when their classes load.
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
        MediaCodecInfo encoder = MediaCodecInfoBuilder.newBuilder().setName("video encoder").setIsEncoder(true)
                .setCapabilities(capabilities).build();
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(encoder);
        // A late thread of an earlier test may have cached the empty list meanwhile: drop it until
        // the framework's list holds the encoder.
        while (new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos().length == 0) {
            ReflectionHelpers.setStaticField(MediaCodecList.class, "sAllCodecInfos", null);
            ReflectionHelpers.setStaticField(MediaCodecList.class, "sRegularCodecInfos", null);
        }
        // MediaManager reads the encoder's features once, when its class loads: load it now, while
        // the list holds the encoder, not on a late thread of an earlier test that meets the list
        // emptied between tests.
        try {
            Class.forName(MediaManager.class.getName(), true, MediaManager.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
