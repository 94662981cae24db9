/*
 * Parses dotted version strings of three or four numeric fields and compares them. The constructor
 * leaves the fields invalid unless parsing succeeds and the minor, patch and build parts are
 * within range, so callers check isValid before comparing. toInteger packs the fields into one int
 * for ordering, and isEqual compares only the first three fields.
 */
package com.huawei.hwkitassistant.compatibility;

import java.util.Locale;
import java.util.regex.PatternSyntaxException;

/**
 * 版本号类，版本号格式为X.Y.Z或者X.Y.Z.B
 * 各字段取值范围如下 Y：00-99(占2位)，Z：00-99(占2位)，B：000-999(占3位)
 * X为主版本号，Y为次版本号，Z为修订号，B为构建号
 *
 */
public class Version {
    public static final int INVALID_VER = -1;
    private static final int MAX_MINOR_VER = 99;
    private static final int MAX_PATCH_VER = 99;
    private static final int MAX_BUILD_VER = 999;
    private static final int MUL_FOR_TWO_BIT = 100;
    private static final int MUL_FOR_THREE_BIT = 1000;
    private static final int SPLIT_LEN_MIN = 3;
    private static final int SPLIT_LEN_MAX = 4;

    /**
     * Starts at -1, so a string that never reaches parsing, such as null or "1.2", stays invalid.
     */
    private int majorVer = -1;

    private int minorVer = -1;

    private int patchVer = -1;

    private int buildVer = 0;

    /**
     * 构造函数，版本号格式为X.Y.Z或者X.Y.Z.B
     *
     * @param verStr 版本号
     */
    public Version(String verStr) {
        if (verStr == null) {
            return;
        }

        try {
            String[] strArray = verStr.split("\\.");
            // A string such as "1..3" splits into an empty part, which fails parseInt and resets
            // the version.
            if (strArray.length < SPLIT_LEN_MIN || strArray.length > SPLIT_LEN_MAX) {
                return;
            }

            majorVer = Integer.parseInt(strArray[0]);
            minorVer = Integer.parseInt(strArray[1]);
            patchVer = Integer.parseInt(strArray[2]);
            if (strArray.length == SPLIT_LEN_MAX) {
                buildVer = Integer.parseInt(strArray[3]);
            }
        } catch (NumberFormatException | PatternSyntaxException e) {
            reset();
        }

        // Only upper bounds are checked here; a negative major, minor or patch such as "1.-2.3"
        // passes this test but fails isValid.
        if (minorVer > MAX_MINOR_VER || patchVer > MAX_PATCH_VER || buildVer > MAX_BUILD_VER) {
            reset();
        }
    }

    private void reset() {
        majorVer = -1;
        minorVer = -1;
        patchVer = -1;
        buildVer = 0;
    }

    /**
     * 获取Build
     *
     * @return Build
     */
    public int getBuildVer() {
        return buildVer;
    }

    /**
     * 获取主版本号
     *
     * @return 主版本号
     */
    public int getXVer() {
        return majorVer;
    }

    /**
     * 获取次版本号
     *
     * @return 次版本号
     */
    public int getYVer() {
        return minorVer;
    }

    /**
     * 获取修订号
     *
     * @return 修订号
     */
    public int getZVer() {
        return patchVer;
    }

    /**
     * 比较版本大小
     *
     * @param compareVersion 另一个版本
     * @return XYZ是否都相等
     */
    public boolean isEqual(Version compareVersion) {
        if (compareVersion == null) {
            return false;
        }

        boolean isValidVersion = isValid() && compareVersion.isValid();
        boolean isXYZEqual = compareVersion.majorVer == majorVer
                && compareVersion.minorVer == minorVer
                && compareVersion.patchVer == patchVer;
        return isValidVersion && isXYZEqual;
    }

    /**
     * 判断版本号是否有效
     *
     * @return 版本号是否有效
     */
    public boolean isValid() {
        return majorVer >= 0 && minorVer >= 0 && patchVer >= 0;
    }

    /**
     * 将版本号转换为整型来比较
     *
     * @return 版本号的整型值
     */
    public int toInteger() {
        if (isValid()) {
            return majorVer * (MUL_FOR_TWO_BIT * MUL_FOR_TWO_BIT * MUL_FOR_THREE_BIT)
                    + minorVer * (MUL_FOR_TWO_BIT * MUL_FOR_THREE_BIT)
                    + patchVer * MUL_FOR_THREE_BIT + buildVer;
        } else {
            return INVALID_VER;
        }
    }

    @Override
    public String toString() {
        // A build of 0 is left out, and an invalid version prints as -1.-1.-1.
        if (buildVer == 0) {
            return String.format(Locale.ENGLISH, "%d.%d.%d",
                    majorVer, minorVer, patchVer);
        } else {
            return String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                    majorVer, minorVer, patchVer, buildVer);
        }
    }
}
