/*
 * Preference screen built from XML, with internal-build entries added at the end. A click on the
 * more-apps entry checks for a connected network. If the device is online it opens a market
 * search. Otherwise it shows a dialog whose continue button opens the search anyway. A parallel
 * branch handles _visitCalviVio with its own dialog and intent. One activity-wide listener serves
 * both dialogs and tells them apart by the dialog it stored.
 */
package calvivio.tictactoe;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class options extends PreferenceActivity implements Preference.OnPreferenceClickListener, DialogInterface.OnClickListener {
	private Preference _moreAppsGames;
	private Intent _moreAppsGamesIntent;
	private AlertDialog.Builder _moreAppsGamesInternetError;
	/**
	 * Keeps the shown dialog so onClick can match a button press to its dialog, since both
	 * builders share this activity as the listener.
	 */
	private AlertDialog _moreAppsGamesDialog;
	private Preference _visitCalviVio;
	private Intent _visitCalviVioIntent;
	private AlertDialog.Builder _websiteInternetError;
	private AlertDialog _websiteDialog;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// The key comes from a string resource and must match the key used in the preferences XML.
		_moreAppsGames = findPreference(getString(R.string.more_apps_and_games_key));
		_moreAppsGames.setOnPreferenceClickListener(this);
		_moreAppsGamesIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:SampleNetwork"));
		_moreAppsGamesInternetError = new AlertDialog.Builder(this);
		_moreAppsGamesInternetError.setTitle(R.string.internet_connection_required);
		_moreAppsGamesInternetError.setMessage(R.string.internet_more_apps);
		_moreAppsGamesInternetError.setPositiveButton(R.string.cont, this);
		_moreAppsGamesInternetError.setNegativeButton(R.string.cancel, this);
		
		_websiteInternetError = new AlertDialog.Builder(this);
		_websiteInternetError.setTitle(R.string.internet_connection_required);
		_websiteInternetError.setMessage(R.string.internet_calvivio);
		_websiteInternetError.setPositiveButton(R.string.cont, this);
		_websiteInternetError.setNegativeButton(R.string.cancel, this);
		
		if (Constants.INTERNAL_BUILD) {
			addPreferencesFromResource(R.xml.preferences_internal);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean handled = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns null when there is no active network, which is why it is checked before
		// isConnected.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(preference == _moreAppsGames) {
			if(ni != null && ni.isConnected()) {
				startActivity(_moreAppsGamesIntent);
			} else {
				_moreAppsGamesDialog = _moreAppsGamesInternetError.show();
			}
			handled = true;
		} else if(preference == _visitCalviVio) {
			if(ni != null && ni.isConnected()) {
				startActivity(_visitCalviVioIntent);
			} else {
				_websiteDialog = _websiteInternetError.show();
			}
			handled = true;
		}
		// Returning false for any other preference leaves it to its default handling.
		return handled;
	}

	@Override
	public void onClick(DialogInterface sender, int which) {
		if(sender == _moreAppsGamesDialog) {
			// BUTTON1 is the positive button, so only continue opens the target; cancel just
			// closes the dialog.
			if(which == DialogInterface.BUTTON1) {
				startActivity(_moreAppsGamesIntent);
			}
		} else if( sender == _websiteDialog) {
			if(which == DialogInterface.BUTTON1) {
				startActivity(_visitCalviVioIntent);
			}
		}
	}
}
