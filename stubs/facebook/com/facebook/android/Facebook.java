package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Stand-in for the Facebook sign-in SDK, which can't be had here: only the members that
 * RegistrationActivity calls. It signs in the account whose e-mail the system property
 * stub.facebook.account names, from the accounts in stubs/data/facebook.txt (the file the API
 * stand-in also reads), and hands back that account's access token. With no account named the
 * user cancels; an account it doesn't hold is a Facebook error.
 */
public class Facebook {

	/** Called back with the result of an authorization. */
	public interface DialogListener {
		void onComplete(Bundle values);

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

	/**
	 * Ignores permissions and activityCode and answers before returning; the SDK answers later,
	 * from its sign-in dialog or activity.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		final String account = System.getProperty("stub.facebook.account");
		if (account == null) {
			listener.onCancel();
			return;
		}
		try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("stub.facebook.accounts", "stubs/data/facebook.txt")))) {
			for (String line; (line = in.readLine()) != null;) {
				final String[] fields = line.split("\\|");
				if (!line.startsWith("#") && fields.length > 1 && fields[1].equals(account)) {
					final Bundle values = new Bundle();
					values.putString("access_token", fields[0]);
					listener.onComplete(values);
					return;
				}
			}
			listener.onFacebookError(new FacebookError("No Facebook account " + account));
		} catch (IOException e) {
			listener.onError(new DialogError(e.getMessage()));
		}
	}

	/** Sign-in finishes inside authorize, so no activity result is pending here. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}
}
