package com.selnelor.android.tvapi.vo.cast;

/**
 * @ingroup TvService_Cast
 * @brief HiCast H.264 encoding profile.
 */
public enum HiUnfH264Profile {
    HI_UNF_H264_PROFILE_BASELINE(0), /** < Baseline profile. */
    HI_UNF_H264_PROFILE_MAIN(1), /** < Main profile. */
    HI_UNF_H264_PROFILE_EXTENDED(2), /** < Extended profile. */
    HI_UNF_H264_PROFILE_HIGH(3), /** < High profile. */
    /**
     * BUTT is one past the last valid profile. Every code here equals its ordinal.
     */
    HI_UNF_H264_PROFILE_BUTT(4);/** < Invalid value. */

    private int mUnfH264Profile;

    HiUnfH264Profile(int unfH264Profile) {
        mUnfH264Profile = unfH264Profile;
    }

    /**
     * The returned value is the number given in the declaration, not the enum ordinal.
     */
    public final int getUnfH264Profile() {
        return mUnfH264Profile;
    }
}
