/*
 * Shows a splash layout for two seconds, then closes itself and opens FrontActivity. On internal
 * builds it first passes mZaltaVan a settings URL read from the default shared preferences, with a
 * test address as the fallback. onDestroy drops the pending step so the hand-off happens only
 * while the splash is still alive.
 */
package calvivio.tictactoe;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zaltavan.clay.activity.ClayActivity;

public class SplashInterstitial extends ClayActivity {
	/**
	 * Delay in milliseconds before the hand-off to FrontActivity.
	 */
	private static int TIMEOUT_SPLASH_MILLIS = 2000;
	private Handler mHandler = new Handler();
	private SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_interstitial);
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		if (Constants.INTERNAL_BUILD) {
			String settingsUrl = prefs.getString("claySettingsUrl", "http://api.test.samplenetwork.example/mobile/settings");
			Log.v("SplashActivity", "Settings URL from preferences: " + settingsUrl);
			if (settingsUrl != null) {
				mZaltaVan.setSettingsUrl(settingsUrl, Constants.SETTINGS_URL_AUTHORIZATION);
			}
		}

		mHandler.postDelayed(new Runnable() {
			public void run() {
				// Finishing the splash keeps it off the back stack, so Back from FrontActivity
				// does not return to it.
				finish();
				startActivity(new Intent(SplashInterstitial.this, FrontActivity.class));
			}
		}, TIMEOUT_SPLASH_MILLIS);
	}

	@Override
	protected void onDestroy() {
		// Leaving before the delay ends (Back) must not open FrontActivity afterwards.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
