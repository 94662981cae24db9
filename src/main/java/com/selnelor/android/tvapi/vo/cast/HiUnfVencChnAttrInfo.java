/*
 * Holds the attribute set for a video encoder channel as plain mutable fields: mEnVencType,
 * mEnCapLevel and mEnVencProfile codes, frame size, stream buffer size, slice splitting, bit and
 * frame rates, GOP length and QP bounds. The full constructor sets fourteen of them; the three
 * shorter ones chain to it with 0 for the three codes and the buffer size and false for slice
 * splitting, and set the arguments they drop to 0. Values go in and come out unchanged through the
 * getters and setters.
 */
package com.selnelor.android.tvapi.vo.cast;

public class HiUnfVencChnAttrInfo {
    int mEnVencType;
    int mEnCapLevel;
    int mEnVencProfile;
    int mWidth;
    int mHeight;
    long mStreamBufSize;
    boolean isSlcSplitEn;
    /**
     * Static and not final, so 1280 and 720 are shared by every instance; no constructor copies
     * them into mWidth or mHeight.
     */
    public static int DISP_CAST_WIDTH = 1280;
    public static int DISP_CAST_HEIGHT = 720;

    long mTargetBitRate;
    int mTargetFrmRate;
    int mInputFrmRate;
    int mGop;

    /**
     * None of the constructors set mPriority, isQuickEncode, mDriftRateThr, mRotationAngle or
     * mQlevel, and this class has no accessor for them, so they keep 0, except isQuickEncode, a
     * boxed Boolean that stays null.
     */
    short mPriority;
    Boolean isQuickEncode;
    int mMaxQp;
    int mMinQp;
    long mDriftRateThr;
    int mRotationAngle;
    int mQlevel;
    int mSplitSize;

    public HiUnfVencChnAttrInfo(int mEnVencType, int mEnCapLevel,
            int mEnVencProfile, int mWidth, int mHeight, long mStreamBufSize,
            boolean isSlcSplitEn, long mTargetBitRate, int mTargetFrmRate,
            int mInputFrmRate, int mGop, int mMaxQp, int mMinQp, int mSplitSize) {
        super();
        this.mEnVencType = mEnVencType;
        this.mEnCapLevel = mEnCapLevel;
        this.mEnVencProfile = mEnVencProfile;
        this.mWidth = mWidth;
        this.mHeight = mHeight;
        this.mStreamBufSize = mStreamBufSize;
        this.isSlcSplitEn = isSlcSplitEn;
        this.mTargetBitRate = mTargetBitRate;
        this.mTargetFrmRate = mTargetFrmRate;
        this.mInputFrmRate = mInputFrmRate;
        this.mGop = mGop;
        this.mMaxQp = mMaxQp;
        this.mMinQp = mMinQp;
        this.mSplitSize = mSplitSize;
    }

    public HiUnfVencChnAttrInfo(int mWidth, int mHeight, long mTargetBitRate,
            int mTargetFrmRate, int mInputFrmRate, int mGop, int mMaxQp,
            int mMinQp, int mSplitSize) {
        // Example: new HiUnfVencChnAttrInfo(1280, 720, 4000000, 30, 30, 60, 40, 10, 0) gives 0 for
        // the three codes and the buffer size and leaves slice splitting off, with the other
        // values taken as given.
        this(0, 0, 0, mWidth, mHeight, 0, false, mTargetBitRate, mTargetFrmRate,
                mInputFrmRate, mGop, mMaxQp, mMinQp, mSplitSize);
    }

    public HiUnfVencChnAttrInfo(int mWidth, int mHeight, long mTargetBitRate,
            int mTargetFrmRate, int mInputFrmRate, int mGop, int mMaxQp,
            int mMinQp) {
        // Same as the nine-argument form with mSplitSize fixed at 0.
        this(0, 0, 0, mWidth, mHeight, 0, false, mTargetBitRate, mTargetFrmRate,
                mInputFrmRate, mGop, mMaxQp, mMinQp, 0);
    }

    public HiUnfVencChnAttrInfo(int mWidth, int mHeight, long mTargetBitRate,
            int mTargetFrmRate, int mInputFrmRate, int mGop) {
        // Also sets mMaxQp and mMinQp to 0, so both QP bounds read back as 0 until set.
        this(0, 0, 0, mWidth, mHeight, 0, false, mTargetBitRate, mTargetFrmRate,
                mInputFrmRate, mGop, 0, 0, 0);
    }

    public int getEnVencType() {
        return mEnVencType;
    }

    public void setEnVencType(int mEnVencType) {
        this.mEnVencType = mEnVencType;
    }

    public int getEnCapLevel() {
        return mEnCapLevel;
    }

    public void setEnCapLevel(int mEnCapLevel) {
        this.mEnCapLevel = mEnCapLevel;
    }

    public int getEnVencProfile() {
        return mEnVencProfile;
    }

    public void setEnVencProfile(int mEnVencProfile) {
        this.mEnVencProfile = mEnVencProfile;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int mWidth) {
        this.mWidth = mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    public long getStreamBufSize() {
        return mStreamBufSize;
    }

    public void setStreamBufSize(long mStreamBufSize) {
        this.mStreamBufSize = mStreamBufSize;
    }

    public boolean getSlcSplitEn() {
        return isSlcSplitEn;
    }

    public void setSlcSplitEn(boolean isSlcSplitEn) {
        this.isSlcSplitEn = isSlcSplitEn;
    }

    public long getTargetBitRate() {
        return mTargetBitRate;
    }

    public void setTargetBitRate(long mTargetBitRate) {
        this.mTargetBitRate = mTargetBitRate;
    }

    public int getTargetFrmRate() {
        return mTargetFrmRate;
    }

    public void setTargetFrmRate(int mTargetFrmRate) {
        this.mTargetFrmRate = mTargetFrmRate;
    }

    public int getInputFrmRate() {
        return mInputFrmRate;
    }

    public void setInputFrmRate(int mInputFrmRate) {
        this.mInputFrmRate = mInputFrmRate;
    }

    public int getGop() {
        return mGop;
    }

    public void setGop(int mGop) {
        this.mGop = mGop;
    }

    public int getMaxQp() {
        return mMaxQp;
    }

    /**
     * No check keeps mMaxQp at or above mMinQp; a max of 10 with a min of 40 is stored as given.
     */
    public void setMaxQp(int mMaxQp) {
        this.mMaxQp = mMaxQp;
    }

    public int getMinQp() {
        return mMinQp;
    }

    public void setMinQp(int mMinQp) {
        this.mMinQp = mMinQp;
    }

    public int getSplitSize() {
        return mSplitSize;
    }

    /**
     * mSplitSize is stored apart from isSlcSplitEn; setting one does not change the other.
     */
    public void setSplitSize(int mSplitSize) {
        this.mSplitSize = mSplitSize;
    }

}
