/*
 * Checks that DmcTransportController.push refuses bad requests up front. It returns INVALID_PARAM
 * both for a malformed position and for a media item with no type.
 */
package com.huawei.android.multiscreen.dlna.sdk.dmc;

import static org.junit.Assert.assertEquals;


import com.huawei.android.multiscreen.dlna.sdk.common.EMediaInfoType;
import com.huawei.android.multiscreen.dlna.sdk.common.MediaInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DmcTransportControllerTest {
    @Test
    public void aPushWithAMalformedPositionOrNoMediaTypeIsRefused() {
        // No stack runs: a request that got past the checks would fail, not come back INVALID_PARAM.
        DmcTransportController controller = new DmcTransportController(99);
        MediaInfo video = new MediaInfo();
        video.setUrl("http://media.example/clip.mp4");
        video.setMediaInfoType(EMediaInfoType.VIDEO);

        // The URL and the VIDEO type are valid, so only the three-part position "1:2:3" can cause
        // this refusal.
        assertEquals(EPushResult.INVALID_PARAM, controller.push(1, video, "1:2:3", false));
        // A fresh MediaInfo has no type set, and this overload takes no position string.
        assertEquals(EPushResult.INVALID_PARAM, controller.push(1, new MediaInfo(), false));
    }
}
