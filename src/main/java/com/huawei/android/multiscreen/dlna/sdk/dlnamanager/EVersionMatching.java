/*
 * Maps integer version comparison results to constants; valueof turns 0, -1 and 1 into them, and
 * any other value, such as 5, into Matched.
 */
package com.huawei.android.multiscreen.dlna.sdk.dlnamanager;

/**
 * 版本匹配
 * 
 */
public enum EVersionMatching {
	Matched(0), HighterMatch(-1), LowerMather(1);

	int value;

	private EVersionMatching(int value) {
		this.value = value;
	}

	public static EVersionMatching valueof(int value) {
		EVersionMatching ret = Matched;

		if (value == 0) {
			ret = Matched;
		} else if (value == -1) {
			ret = HighterMatch;
		} else if (value == 1) {
			ret = LowerMather;
		}

		return ret;
	}
}
