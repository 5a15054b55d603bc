package com.facebook.android;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the Facebook sign-in SDK, which can't be had here: only the members that
 * RegistrationActivity calls. No account is signed in, so every authorization is cancelled.
 */
public class Facebook {

	/** Called back with the result of an authorization. */
	public interface DialogListener {
		void onComplete(android.os.Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		listener.onCancel();
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}
}
