/*
 * Keeps three independent wall-clock marks in static fields, each set by its mark method and read
 * back as milliseconds elapsed by the matching elapsed method. All methods synchronize on the
 * class, so a mark and a read never interleave.
 */
package com.huawei.android.airsharing.dft;

public final class TimeTracker {
    /**
     * 第一次打标时间
     */
    private static long firstMark = 0;

    /**
     * 第二次打标时间
     */
    private static long secondMark = 0;

    /**
     * 第三次打标时间
     */
    private static long thirdMark = 0;

    /**
     * 开始第一次计时
     */
    public static synchronized void markFirstStart() {
        firstMark = System.currentTimeMillis();
    }

    /**
     * 开始第二次计时
     */
    public static synchronized void markSecondStart() {
        secondMark = System.currentTimeMillis();
    }

    /**
     * 开始第三次计时
     */
    public static synchronized void markThirdStart() {
        thirdMark = System.currentTimeMillis();
    }

    /**
     * 计算第一次打标至今多少毫秒
     * 
     * @return 毫秒个数
     */
    public static synchronized long elapsedSinceFirstMark() {
        // If markFirstStart was never called the mark is 0, so this returns the full current epoch
        // time in milliseconds.
        return System.currentTimeMillis() - firstMark;
    }

    /**
     * 计算第二次打标至今多少毫秒
     * 
     * @return 毫秒个数
     */
    public static synchronized long elapsedSinceSecondMark() {
        return System.currentTimeMillis() - secondMark;
    }

    /**
     * 计算第三次打标至今多少毫秒
     * 
     * @return 毫秒个数
     */
    public static synchronized long elapsedSinceThirdMark() {
        return System.currentTimeMillis() - thirdMark;
    }
}
