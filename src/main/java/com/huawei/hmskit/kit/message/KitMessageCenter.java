/*
 * Turns a raw JSON message string into an empty response object of the matching type.
 * getRespEntity reads header.api_name from the message, and createRespEntity maps that name to one
 * of five response classes. The single shared instance holds no state, so calls need no particular
 * order. A parse failure, a missing field or an unknown name yields null rather than an exception.
 */
package com.huawei.hmskit.kit.message;

import android.text.TextUtils;

import com.huawei.hmskit.kit.api.KitCheckAuthSignatureResponse;
import com.huawei.hmskit.kit.api.KitConnectResponse;
import com.huawei.hmskit.kit.api.KitDisconnectResponse;
import com.huawei.hmskit.kit.api.KitGetPermissionListResponse;
import com.huawei.hmskit.kit.api.KitGetVersionTableResponse;
import com.huawei.hmskit.kit.api.ResponseEntity;
import com.huawei.hmskit.kitsupport.log.HMSLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class KitMessageCenter {

	private static KitMessageCenter INSTANCE = new KitMessageCenter();

	public static KitMessageCenter getInstance() {
		return INSTANCE;
	}

	private KitMessageCenter() {}

	/**
	 * Returns null when msgStr is not valid JSON, has no header object, has no api_name or has an
	 * empty api_name. For example, {"header":{"api_name":"kit_connect"}} yields a new
	 * KitConnectResponse.
	 */
	public final ResponseEntity getRespEntity(String msgStr)  {

		ResponseEntity responseEntity = null;

		try {
			JSONObject msgObj = new JSONObject(msgStr);
			if (msgObj.has("header")) {
				JSONObject header = msgObj.getJSONObject("header");

				if (header.has("api_name")) {
					String kitApiName = header.getString("api_name");
					if (!TextUtils.isEmpty(kitApiName)) {
						responseEntity = createRespEntity(kitApiName);
					}
				}
			}
		} catch (JSONException e) {
			HMSLog.e("MessageCenter", "getRespEntity error. " + e.getMessage());
		}
		return responseEntity;
	}


	private ResponseEntity createRespEntity(String kitApiName) {

		ResponseEntity responseEntity = null;

		try {

			// Only these five names produce an instance, each made with its no-argument
			// constructor; any other name is logged and the result stays null.
			switch (kitApiName) {

				case "kit_disconnect":
					responseEntity = KitDisconnectResponse.class.newInstance();
					break;

				case "kit_query_permission_list":
					responseEntity = KitGetPermissionListResponse.class.newInstance();
					break;

				case "kit_query_version_table":
					responseEntity = KitGetVersionTableResponse.class.newInstance();
					break;

				case "kit_check_authorized_signature":
					responseEntity = KitCheckAuthSignatureResponse.class.newInstance();
					break;

				case "kit_connect":
					responseEntity = KitConnectResponse.class.newInstance();
					break;

				default:

					HMSLog.e("MessageCenter", "other message" + kitApiName);
					break;
			}
		} catch (InstantiationException e) {
			HMSLog.e("MessageCenter", "getRespEntityByKitNaming Exception");
		} catch (IllegalAccessException e) {
			HMSLog.e("MessageCenter", "getRespEntityByKitNaming Exception");
		}

		return responseEntity;
	}

}
