package com.zaltavan.flock.api;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**One Activity or one sub-Activity of an Activity used with a Flock instance should extend this FlockActivity class, at least 
 * those who should receive flock events. It creates the Flock instance and binds it to its 
 * lifecycle handling.*/
public class FlockActivity extends Activity {

	private Handler mHandler = new Handler();
	private boolean firstOnResume = true;

	public Flock flock;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		flock = new Flock(this, new Flock.FlockEngineConnectedListener() {			
			@Override
			public void onEngineConnected() {
				// Make this code run in the main UI thread
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						FlockActivity.this.onEngineConnected();
					}});
			}
		});
	}

	/** Is called when the Flock instance ("the engine") is connected to the background service, and again on every later onResume() */
	protected void onEngineConnected() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		flock.prioritizeActivity();

		// The first resume is skipped because the bind callback will call onEngineConnected
		// itself.
		if (firstOnResume) {
			// On the first onResume() the engine signals the connection itself
			firstOnResume = false;
		} else {
			// On later onResume() calls the engine has been connected before,
			// so signal it here
			onEngineConnected();
		}
	}

	@Override
	protected void onDestroy() {
		// Unbinds before super.onDestroy() so the service connection is released while the
		// activity context is still valid.
		flock.unbind();
		super.onDestroy();
	}

}
