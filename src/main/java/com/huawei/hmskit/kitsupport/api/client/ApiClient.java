/*
 * Defines the client contract for connecting to the kit service and sending requests, plus the
 * listener interfaces it reports through. Builder collects an application-level context and two
 * optional listeners. build then creates a KitApiClientImpl wired with them, passing null for any
 * listener left unset.
 */
package com.huawei.hmskit.kitsupport.api.client;

import android.content.Context;

import com.huawei.hmskit.utils.KitChecker;

public abstract class ApiClient {

	public abstract void initialize(Context context);

	public abstract boolean isConnected();

	public abstract boolean isConnecting();

	public abstract void disconnect();

	public abstract void requestAuth(int apiVersion, ResponseCallback responseCallback);

	public abstract void sendRequest(String clientKit, int apiVersion, String method, ResponseCallback responseCallback);

	public abstract void sendRequestByName(String name, ResponseCallback responseCallback);

	public interface ConnectionCallbacks {
		void onConnected();

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {

		private final Context context;

		private ConnectionCallbacks connectionListener;

		private OnConnectionFailedListener connectionFailedListener;

		/**
		 * Keeping the application context rather than the given one stops the client from holding
		 * an Activity alive. A null context stays null and is passed on to KitApiClientImpl
		 * unchecked.
		 */
		public Builder(Context context) {
			if (context == null) {
				this.context = null;
			} else {
				this.context = context.getApplicationContext();
			}
		}

		public final Builder setConnectionListener(ConnectionCallbacks listener) {
			KitChecker.checkNonNull(listener, "listener must not be null.");
			this.connectionListener = listener;
			return this;
		}

		public final Builder setConnectionFailedListener(OnConnectionFailedListener listener) {
			KitChecker.checkNonNull(listener, "listener must not be null.");
			this.connectionFailedListener = listener;
			return this;
		}

		public final ApiClient build() {
			KitApiClientImpl kitApiClient = new KitApiClientImpl(this.context);
			kitApiClient.setConnectionListener(this.connectionListener);
			// The connection-failed listener becomes the client's result listener.
			kitApiClient.setResultListener(this.connectionFailedListener);
			return kitApiClient;
		}
	}
}
