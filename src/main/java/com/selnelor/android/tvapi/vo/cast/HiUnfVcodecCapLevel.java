package com.selnelor.android.tvapi.vo.cast;

/**
 * @ingroup TvService_Cast
 * @brief HiCast video codec capability level structure.
 */
public enum HiUnfVcodecCapLevel {

    /**
     * NULL and QCIF both carry 0, so the code alone cannot tell them apart. From QCIF on, the code
     * is the ordinal minus one: FULLHD is ordinal 5 and code 4.
     */
    HI_UNF_VCODEC_CAP_LEVEL_NULL(0), /** < Invalid */
    HI_UNF_VCODEC_CAP_LEVEL_QCIF(0), /** < Supports QCIF. The resolution is <= 176*144. */
    HI_UNF_VCODEC_CAP_LEVEL_CIF(1), /** < Supports CIF. The resolution is <= 352*288. */
    HI_UNF_VCODEC_CAP_LEVEL_D1(2), /** < Supports D1. The resolution is <= 720*576. */
    HI_UNF_VCODEC_CAP_LEVEL_720P(3), /** < Supports 720P. The resolution is <= 1280*720. */
    HI_UNF_VCODEC_CAP_LEVEL_FULLHD(4), /** < Supports FullHD. The resolution is <= 1920*1080(1080p). */
    HI_UNF_VCODEC_CAP_LEVEL_1280x800(5), /** < The resolution is <= 1280*800. */
    HI_UNF_VCODEC_CAP_LEVEL_800x1280(6), /** < The resolution is <= 800*1280. */
    HI_UNF_VCODEC_CAP_LEVEL_1488x1280(7), /** < The resolution is <= 1488*1280. */
    HI_UNF_VCODEC_CAP_LEVEL_1280x1488(8), /** < The resolution is <= 1280*1488. */
    HI_UNF_VCODEC_CAP_LEVEL_2160x1280(9), /** < The resolution is <= 2160*1280. */
    HI_UNF_VCODEC_CAP_LEVEL_1280x2160(10), /** < The resolution is <= 1280*2160. */
    HI_UNF_VCODEC_CAP_LEVEL_2160x2160(11), /** < The resolution is <= 2160*2160. */
    HI_UNF_VCODEC_CAP_LEVEL_4096x2160(12), /** < The resolution is <= 4096*2160. */
    HI_UNF_VCODEC_CAP_LEVEL_2160x4096(13), /** < The resolution is <= 2160*4096. */
    HI_UNF_VCODEC_CAP_LEVEL_4096x4096(14), /** < The resolution is <= 4096*4096. */
    HI_UNF_VCODEC_CAP_LEVEL_8192x4096(15), /** < The resolution is <= 8192*4096(8Kx4K). */
    HI_UNF_VCODEC_CAP_LEVEL_4096x8192(16), /** < The resolution is <= 4096*8192(4Kx8K). */
    HI_UNF_VCODEC_CAP_LEVEL_8192x8192(17), /** < The resolution is <= 8192*8192(8Kx8K). */
    /**
     * BUTT is one past 8192x8192, the last real level.
     */
    HI_UNF_VCODEC_CAP_LEVEL_BUTT(18); /** < Invalid value */

    private int mUnfVcodecCapLevel;

    HiUnfVcodecCapLevel(int unfVcodecCapLevel) {
        mUnfVcodecCapLevel = unfVcodecCapLevel;
    }

    /**
     * Use this number, not ordinal(), whenever a numeric level is needed.
     */
    public final int getUnfVcodecCapLevel() {
        return mUnfVcodecCapLevel;
    }

}
