/*
 * Abstract entry point for asking whether an error code can be resolved and for starting its
 * resolution; getInstance always returns the single ApiAvailabilityImpl.
 */
package com.huawei.hmskit.kitsupport.api.client;

import android.content.Context;

public abstract class ApiAvailability {

	private static int errorCode;

	public static ApiAvailability getInstance() {
		return ApiAvailabilityImpl.getInstance();
	}

	public abstract boolean isResolvable(int errorCode);

	public abstract void resolveError(Context context, int errorCode, int requestCode);

	public static void setErrorCode(int errorCode) {
		ApiAvailability.errorCode = errorCode;
	}

}
