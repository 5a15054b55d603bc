package calvivio.tictactoe;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.zaltavan.flock.api.Flock;
import com.zaltavan.flock.api.FlockEvent;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import calvivio.tictactoe.views.MatchSettingsView;

/**
 * The front menu: each entry opens its screen, Play live finds an opponent through Flock, and the
 * engagement bar shows the user's zaltaVan counts.
 */
public class FrontActivity extends FlockClayActivity implements View.OnClickListener, Flock.FlockEventListener {

	/**
	 * Set by startMatch; onFlockEvent starts the search only while this dialog is showing, so a
	 * cancelled or finished search is not restarted.
	 */
	private ProgressDialog progress;
	private String flockHost;
	private int flockPort;
	/** The match settings: name, gender, age and wanted opponent. */
	private String name;
	private int gender;
	private int age;
	private int opponentGender;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.front);
		setEngagementBarLayout(R.id.engagement_bar);
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
		findViewById(R.id.button3).setOnClickListener(this);
		findViewById(R.id.btn_upgrade).setOnClickListener(this);
		flock.setOnEventListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			playLive();
			break;
		case R.id.button2:
			startActivity(new Intent(this, MoreGamesActivity.class));
			break;
		case R.id.button3:
			startActivity(new Intent(this, options.class));
			break;
		case R.id.btn_upgrade:
			startActivity(new Intent(this, UpgradeInterstitial.class));
			break;
		}
	}

	/** Asks the flockserver endpoint whether live play is up and, if so, where the Flock server is. */
	private void playLive() {
		Tools.checkIsMaintenanceMode(this, new Tools.MaintenanceStatusListener() {
			public void onMaintenanceStatus(final boolean inMaintenance) {
				// Still on the checking thread, so the endpoint can be asked for the server here.
				final JSONObject server = inMaintenance ? null : fetchFlockServer();
				// Dialogs and views must be touched on the UI thread, and the result came from the
				// checking thread.
				runOnUiThread(new Runnable() {
					public void run() {
						if (inMaintenance) {
							message(getString(R.string.play_live_in_maintenance));
						} else if (server == null) {
							message(getString(R.string.could_not_connect_to_server));
						} else {
							// A reply without these keys gives an empty host and port 0 rather
							// than an error.
							flockHost = server.optString("host");
							flockPort = server.optInt("port");
							showMatchSettings();
						}
					}
				});
			}
		});
	}

	/**
	 * Any failure, from the network or from a body that isn't JSON, gives null, which playLive
	 * reports as a failed connection.
	 */
	private JSONObject fetchFlockServer() {
		try {
			HttpResponse response = new DefaultHttpClient().execute(Tools.getFlockHTTPRequest(this));
			return new JSONObject(Tools.inputStreamToString(response.getEntity().getContent()));
		} catch (Exception e) {
			return null;
		}
	}

	private void showMatchSettings() {
		final View settings = MatchSettingsView.build(this, "", 0, 13, 0);
		new AlertDialog.Builder(this).setTitle(R.string.dialog_title).setView(settings)
				.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The age spinner starts at 5: position 0 is age 5, position 8 is age 13.
						startMatch(((EditText) settings.findViewById(R.id.etName)).getText().toString(),
								((Spinner) settings.findViewById(R.id.spGender)).getSelectedItemPosition(),
								((Spinner) settings.findViewById(R.id.spAge)).getSelectedItemPosition() + 5,
								((Spinner) settings.findViewById(R.id.spOpponentGender)).getSelectedItemPosition());
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private void startMatch(String name, int gender, int age, int opponentGender) {
		progress = new ProgressDialog(this);
		progress.setTitle(R.string.title_progressdialog_searching);
		progress.setMessage(getString(R.string.msg_progressdialog_connect));
		// Only the Cancel button closes it, and that button also cancels the join.
		progress.setCancelable(false);
		progress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				flock.cancelJoinGame();
			}
		});
		progress.show();
		// Kept in fields because joinGame reads them, either right away or later on
		// CONNECTION_FLOCK_ESTABLISHED.
		this.name = name;
		this.gender = gender;
		this.age = age;
		this.opponentGender = opponentGender;
		// Already connected to the Flock server: search right away.
		if (!flock.connect(flockHost, flockPort) && flock.isConnected()) {
			joinGame();
		}
	}

	private void joinGame() {
		progress.setMessage(getString(R.string.msg_progressdialog_searching_for_opponent));
		flock.setMatchInfo(name, gender, age, opponentGender);
		flock.joinGame();
	}

	private void dismissProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	private void message(String text) {
		new AlertDialog.Builder(this).setTitle(R.string.play_live).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
	}

	public void onFlockEvent(FlockEvent status, int sender_id, String data_string) {
		switch (status) {
		case CONNECTION_FLOCK_ESTABLISHED:
			// A connection that comes up with no search pending starts no game.
			if (progress != null && progress.isShowing()) {
				joinGame();
			}
			break;
		case OPPONENT_FOUND:
			if (progress != null) {
				progress.setMessage(getString(R.string.msg_progressdialog_get_server_info));
			}
			break;
		case GAME_STARTS:
			dismissProgress();
			message(flock.getOpponentInfo("username") + " (" + flock.getOpponentInfo("age") + ")");
			break;
		case OPPONENT_QUIT:
			dismissProgress();
			message(getString(R.string.opponent_has_left));
			break;
		case CONNECTION_FLOCK_FAILED:
		case CONNECTION_GAME_FAILED:
			dismissProgress();
			message(getString(R.string.could_not_connect_to_server));
			break;
		// A closed connection only dismisses the dialog; failures also show a message.
		case CONNECTION_FLOCK_CLOSED:
		case CONNECTION_GAME_CLOSED:
			dismissProgress();
			break;
		default:
			break;
		}
	}
}
