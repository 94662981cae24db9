/*
 * Enumerates video codec types, each bound to a fixed int code from 0 to 41 in declaration order,
 * ending with HI_UNF_VCODEC_TYPE_BUTT as the invalid value. The constructor stores the code once
 * and getUnfVcodecType() hands it back, e.g. 36 for HI_UNF_VCODEC_TYPE_HEVC.
 */
package com.selnelor.android.tvapi.vo.cast;

public enum HiUnfVcodecType {
    /** < MPEG1/2. */
    HI_UNF_VCODEC_TYPE_MPEG2(0),
    /** < MPEG4. */
    HI_UNF_VCODEC_TYPE_MPEG4(1),
    /** < AVS. */
    HI_UNF_VCODEC_TYPE_AVS(2),
    /** < H263. */
    HI_UNF_VCODEC_TYPE_H263(3),
    /** < H264(H.264/MVC). */
    HI_UNF_VCODEC_TYPE_H264(4),
    /** < Real8. */
    HI_UNF_VCODEC_TYPE_REAL8(5),
    /** < Real9. */
    HI_UNF_VCODEC_TYPE_REAL9(6),
    /** < VC1(advanced profile). */
    HI_UNF_VCODEC_TYPE_VC1(7),
    /** < VP6. */
    HI_UNF_VCODEC_TYPE_VP6(8),
    /** < VP6F. */
    HI_UNF_VCODEC_TYPE_VP6F(9),
    /** < VP6A. */
    HI_UNF_VCODEC_TYPE_VP6A(10),
    /** < MJPEG. */
    HI_UNF_VCODEC_TYPE_MJPEG(11),
    /** < SORENSON. */
    HI_UNF_VCODEC_TYPE_SORENSON(12),
    /** < DIVX3. */
    HI_UNF_VCODEC_TYPE_DIVX3(13),
    /** < RAW. */
    HI_UNF_VCODEC_TYPE_RAW(14),
    /** < JPEG. */
    HI_UNF_VCODEC_TYPE_JPEG(15),
    /** < VP8. */
    HI_UNF_VCODEC_TYPE_VP8(16),
    /** < MSMPEG4V1. */
    HI_UNF_VCODEC_TYPE_MSMPEG4V1(17),
    /** < MSMPEG4V2. */
    HI_UNF_VCODEC_TYPE_MSMPEG4V2(18),
    /** < MSVIDEO1. */
    HI_UNF_VCODEC_TYPE_MSVIDEO1(19),
    /** < WMV1. */
    HI_UNF_VCODEC_TYPE_WMV1(20),
    /** < WMV2. */
    HI_UNF_VCODEC_TYPE_WMV2(21),
    /** < RV10. */
    HI_UNF_VCODEC_TYPE_RV10(22),
    /** < RV20. */
    HI_UNF_VCODEC_TYPE_RV20(23),
    /** < SVQ1. */
    HI_UNF_VCODEC_TYPE_SVQ1(24),
    /** < SVQ3. */
    HI_UNF_VCODEC_TYPE_SVQ3(25),
    /** < H261. */
    HI_UNF_VCODEC_TYPE_H261(26),
    /** < VP3. */
    HI_UNF_VCODEC_TYPE_VP3(27),
    /** < VP5. */
    HI_UNF_VCODEC_TYPE_VP5(28),
    /** < CINEPAK. */
    HI_UNF_VCODEC_TYPE_CINEPAK(29),
    /** < INDEO2. */
    HI_UNF_VCODEC_TYPE_INDEO2(30),
    /** < INDEO3. */
    HI_UNF_VCODEC_TYPE_INDEO3(31),
    /** < INDEO4. */
    HI_UNF_VCODEC_TYPE_INDEO4(32),
    /** < INDEO5. */
    HI_UNF_VCODEC_TYPE_INDEO5(33),
    /** < MJPEGB. */
    HI_UNF_VCODEC_TYPE_MJPEGB(34),
    /** < MVC. */
    HI_UNF_VCODEC_TYPE_MVC(35),
    /** < HEVC. */
    HI_UNF_VCODEC_TYPE_HEVC(36),
    /** < DV. */
    HI_UNF_VCODEC_TYPE_DV(37),
    /** < HUFFYUV. */
    HI_UNF_VCODEC_TYPE_HUFFYUV(38),
    /** < VP9. */
    HI_UNF_VCODEC_TYPE_VP9(39),
    /** < AVS2 */
    HI_UNF_VCODEC_TYPE_AVS2(40),
    /** < Invalid value */
    HI_UNF_VCODEC_TYPE_BUTT(41);

    /**
     * Each stored code equals ordinal() here only because the list is in numeric order; inserting
     * a constant mid-list would shift every later ordinal() while the explicit codes stay put.
     */
    private int mUnfVcodecType;

    HiUnfVcodecType(int unfVcodecType) {
        // Set once per constant when the enum class initializes; with no setter, the mapping
        // cannot change at run time.
        mUnfVcodecType = unfVcodecType;
    }

    /**
     * Use this rather than ordinal() where the int code is needed; HI_UNF_VCODEC_TYPE_BUTT returns
     * 41, one past the last codec.
     */
    public final int getUnfVcodecType() {
        return mUnfVcodecType;
    }

}
