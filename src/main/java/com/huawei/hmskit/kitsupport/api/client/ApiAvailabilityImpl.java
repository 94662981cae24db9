/*
 * Implements error resolution for one error code. For code 12, resolveError checks that the given
 * context is still usable and then launches BridgeActivity with the ResolutionDelegate class name
 * as its type. The context check accepts an Activity that is not finishing, a Service that
 * ActivityManager lists as running, or an Application, and rejects anything else. Failures after
 * the non-null check are logged and swallowed, so the caller gets neither a result nor an
 * exception.
 */
package com.huawei.hmskit.kitsupport.api.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.AndroidRuntimeException;

import com.huawei.hmskit.kit.api.ResolutionDelegate;
import com.huawei.hmskit.kitactivity.BridgeActivity;
import com.huawei.hmskit.kitsupport.log.HMSLog;
import com.huawei.hmskit.utils.KitChecker;

import java.util.List;

public class ApiAvailabilityImpl extends ApiAvailability {

	private static final ApiAvailabilityImpl INSTANCE = new ApiAvailabilityImpl();

	public static ApiAvailabilityImpl getInstance() {
		return INSTANCE;
	}

	private ApiAvailabilityImpl() {}

	// Error code 12 is the only one that can be resolved.
	@Override
	public boolean isResolvable(int errorCode) {
		return errorCode == 12;
	}

	/**
	 * For any code other than 12, this does nothing beyond the log line.
	 */
	@Override
	public void resolveError(Context activity, int errorCode, int requestCode) {

		KitChecker.checkNonNull(activity, "activity must not be null.");

		HMSLog.i("KitApiAvailabilityImpl", "Enter resolveError, errorCode: " + errorCode);
		if (errorCode == 12) {
			startBridgeActivity(activity,
					ResolutionDelegate.class.getName(),
					requestCode);
		}
	}

	private static boolean isServiceRunning(Context context, String serviceName) {

		boolean isRunning = false;
		Object activityService = context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityService instanceof ActivityManager) {
			ActivityManager activityManager = (ActivityManager) activityService;
			// Passing Integer.MAX_VALUE asks for the whole running-service list, so the search by
			// class name covers every entry returned.
			List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
			if (serviceList.size() <= 0) {
				return false;
			}
			for (int i = 0; i < serviceList.size(); i++) {
				if (serviceList.get(i).service.getClassName().equals(serviceName)) {
					isRunning = true;
					break;
				}
			}
		}
		return isRunning;
	}

	private static boolean isContextValid(Context context) {
		if (context != null) {

			if (context instanceof Activity) {
				if (((Activity) context).isFinishing()) {
					HMSLog.d("KitApiAvailabilityImpl", "Context is null.");
					return false;
				}
			} else if (context instanceof Service) {
				// A Service counts as alive only if a running service with exactly its class name
				// is found.
				if (!isServiceRunning(context, context.getClass().getName())) {
					HMSLog.d("KitApiAvailabilityImpl", "Context is null.");
					return false;
				}
			} else if (!(context instanceof Application)) {
				// Any context that is not an Activity, Service or Application, such as a plain
				// ContextWrapper, is refused.
				HMSLog.d("KitApiAvailabilityImpl", "context is abnormal.");
				return false;
			}
		} else {
			HMSLog.d("KitApiAvailabilityImpl", "Context is null.");
			return false;
		}
		return true;
	}

	private static void startBridgeActivity(Context context, String type, int requestCode) {

		if (isContextValid(context)) {
			Intent intent = BridgeActivity.getIntentStartBridgeActivity(context, type);
			// NEW_TASK is needed because the context may be a Service or an Application, which
			// cannot start an activity without it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Checking resolveActivity first avoids an ActivityNotFoundException, which the
			// AndroidRuntimeException catch below would not handle.
			if (intent.resolveActivity(context.getPackageManager()) != null) {
				try {
					context.startActivity(intent);
				} catch (AndroidRuntimeException e) {
					HMSLog.e("KitApiAvailabilityImpl","start BridgeActivity faild, AndroidRuntimeException" +
							", context : " + context.getPackageName());
				}
			} else {
				HMSLog.d("KitApiAvailabilityImpl", "Context is not available.");
			}
		} else {
			HMSLog.d("KitApiAvailabilityImpl", "Context is not Existed.");
		}
	}
}
