package com.selnelor.android.tvapi.vo.cast;

/**
 * @ingroup TvService_Cast
 * @brief Size of the display picture that the cast encodes.
 */
public class HiUnfDispCastAttrInfo {
    private int mWidth;
    private int mHeight;

    public HiUnfDispCastAttrInfo(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
