package calvivio.tictactoe;

import android.os.Bundle;
import android.os.Handler;

import com.zaltavan.clay.activity.ClayActivity;
import com.zaltavan.flock.api.Flock;

/**
 * A base class providing handy Flock functionality for Activities. Overriders should implement onEngineConnected in
 * place of the usual onResume behavior. The Flock controller is accessible as class variable flock.
 */
public class FlockClayActivity extends ClayActivity {
	/** Flock controller */
	public Flock flock;
	/** Keep track of whether onResume has been called */
	private boolean firstOnResume = true;
	/** Main thread handler for making Flock engine callback calls. */
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		flock = new Flock(this, new Flock.FlockEngineConnectedListener() {
			/*
			 * Make a post to the main thread to handle the call with UI interaction on the main thread.
			 */
			public void onEngineConnected() {
				// The engine callback is posted to the handler so that subclass UI work runs on
				// the thread that created the activity.
				mHandler.post(new Runnable() {
					public void run() {
						FlockClayActivity.this.onEngineConnected();
					}
				});
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		flock.prioritizeActivity();
		// On the first resume, onEngineConnected arrives through the connected listener once
		// binding completes, so it is not called here.
		if (firstOnResume) {
			firstOnResume = false;
		} else {
			/* This is not the first onResume for this activity, call the callback manually since a bind event will not
			 * occur again.
			 */
			onEngineConnected();
		}
	}

	@Override
	protected void onDestroy() {
		// Flock is unbound before the superclass teardown, while the activity is still valid.
		flock.unbind();
		super.onDestroy();
	}
	
	/** Override this method in subclasses. At this point the Flock engine has been connected. */
	protected void onEngineConnected() {
	}
}
