package com.zaltavan.clay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.zaltavan.clay.ZaltaVan;
import com.zaltavan.clay.R;
import com.zaltavan.clay.binding.Session;
import com.zaltavan.clay.service.api.methods.ApiMethod;
import com.zaltavan.clay.utils.DialogCodes;
import com.zaltavan.clay.utils.Log;
import com.zaltavan.clay.view.EngagementBarLayout;

/**
 * Base activity for the app's screens. It wires the shared ZaltaVan and Session objects,
 * forwards lifecycle events and offers a custom title bar, a loading dialog with id 0 and keyboard
 * helpers.
 */
public class ClayActivity extends Activity {

	protected static final String TAG = "ClayActivity";

	/**
	 * Subclasses must set this before calling super.onCreate. After onCreate it holds whether the
	 * custom title feature was actually granted.
	 */
	protected boolean wantsTitleBar = false;

	protected ZaltaVan mZaltaVan;

	protected TextView titleView;

	protected Session session;

	protected EngagementBarLayout engagementBar;

	private InputMethodManager inputManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Context context = this.getApplicationContext();

		mZaltaVan = ZaltaVan.getInstance(context);
		session = Session.getInstance(context);

		if (wantsTitleBar) {
			// requestWindowFeature must run before any content is set, which is why this sits in
			// onCreate ahead of any setContentView call.
			wantsTitleBar = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			if (!wantsTitleBar) {
				Log.w(TAG, "Wanted a custom title bar, but requestWindowFeature failed!");
			}
		}
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		// ZaltaVan and the engagement bar are notified before the framework's onResume. In
		// onPause they are notified before super.onPause as well.
		mZaltaVan.onResume(this);

		if (engagementBar != null) {
			engagementBar.onResume();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "onPause received.");
		mZaltaVan.onPause(this);

		if (engagementBar != null) {
			engagementBar.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (engagementBar != null) {
			engagementBar = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ZaltaVan sees every result first, including request codes it did not start.
		this.mZaltaVan.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void setContentView(int layoutResID) {
		Log.v(TAG, "setContentView(int)");
		super.setContentView(layoutResID);
		// All three setContentView overloads end here, so the custom title is applied once the
		// content exists whichever overload a subclass uses.
		this.onSetContentView();
	}

	@Override
	public void setContentView(View view) {
		Log.v(TAG, "setContentView(View)");
		super.setContentView(view);
		this.onSetContentView();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		Log.v(TAG, "setContentView View LayoutParams");
		super.setContentView(view, params);
		this.onSetContentView();
	}

	/**
	 * Only an EngagementBarLayout is accepted. A missing or wrong-typed view is logged and leaves
	 * the current bar unchanged.
	 */
	protected void setEngagementBarLayout(int resId) {
		View view = this.findViewById(resId);
		if (view != null && view instanceof EngagementBarLayout) {
			setEngagementBar((EngagementBarLayout)view);
		} else {
			Log.e(TAG, "Trying to set the engagement bar layout to a non-EngagementBarLayout view. ["+view+"]");
		}
	}

	/**
	 * Passing null clears the bar, so the lifecycle forwarding stops.
	 */
	protected void setEngagementBar(EngagementBarLayout ebl) {
		if (ebl != null) {
			Log.v(TAG, "Setting engagement bar instance ("+ebl+")");
			ebl.setParentActivity(this);
		}
		this.engagementBar = ebl;
	}

	private void onSetContentView() {
		Log.v(TAG, "onSetContentView");

		if (wantsTitleBar) {
			Log.v(TAG, "Wants title bar; setting feature int.");
			// setFeatureInt only takes effect if the feature was granted in onCreate. It must also
			// run after content is set so that android.R.id.title can be found.
			this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

			final CharSequence title = this.getTitle();
			if (title != null) {
				this.titleView = (TextView)this.findViewById(android.R.id.title);
				if (this.titleView == null) {
					Log.w(TAG, "Wants titlebar, but the title view isn't available");
				} else {
					this.titleView.setText(title);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog result;
		switch (id) {
		// Id 0 is the loading dialog, and createMaintenanceMessage dismisses that same id.
		// Subclasses should use other ids.
		case DialogCodes.DIALOG_LOADING:
			Log.v(TAG, "DIALOG_LOADING");
			final ProgressDialog loading = new ProgressDialog(this);
			loading.setIndeterminate(true);
			loading.setCancelable(true);
			loading.setCanceledOnTouchOutside(true);
			loading.setMessage(this.getString(R.string.clay_loading));
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Canceling the dialog cancels every pending session call and closes the
					// screen. Otherwise results could arrive for a screen the user has abandoned.
					Log.v(TAG, "Loading dialog was canceled, which can leave us in an indeterminate state.  Cancel all API calls, and go back.");
					session.cancelAll();
					finish();
				}
			});
			result = loading;
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	/**
	 * Prepares (but does not show) a dialog describing the ZaltaVan is performing maintenance.
	 *
	 * @param e The exception thrown during the request.
	 * @return the maintenance dialog
	 */
	protected AlertDialog createMaintenanceMessage(ApiMethod.ApiMaintenanceException e) {
		// dismissDialog throws IllegalArgumentException when dialog 0 was never shown, so that
		// case is ignored.
		try {
			dismissDialog(DialogCodes.DIALOG_LOADING);
		} catch (IllegalArgumentException illegalArgument) {
			// The loading dialog may not be showing.
		}
		final AlertDialog.Builder adb = new AlertDialog.Builder(this);

		adb.setTitle(R.string.clay_routine_maintenance);
		adb.setIcon(android.R.drawable.ic_dialog_info);
		adb.setMessage(e.getMessage());
		// A null listener means OK just dismisses the dialog. Any follow-up action is left to the
		// caller.
		adb.setNeutralButton(android.R.string.ok, null);

		return adb.create();
	}

	protected void showMaintenanceMessage(ApiMethod.ApiMaintenanceException e) {
		final AlertDialog ad = this.createMaintenanceMessage(e);
		// Dismissing the maintenance message in any way finishes the activity.
		ad.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		ad.show();
	}

	/**
	 * Hides the keyboard programmatically if necessary. A hardware keyboard will not 
	 * be closed, but all software keyboards will be hidden.
	 * @param input the SoftInput view that will be requesting to close. 
	 */
	public final void hideIME(final View input) {
		// The manager is looked up lazily once and then reused.
		if (inputManager == null) {
			this.inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		}

		final Configuration config = this.getResources().getConfiguration();
		int hideType;

		// Any attached hardware keyboard gets flags 0, which hides the soft keyboard
		// unconditionally. Without one, HIDE_NOT_ALWAYS leaves a soft keyboard that was forced
		// open showing.
		if (config.keyboard != Configuration.KEYBOARD_NOKEYS) {
			Log.i(TAG, "Forcing soft keyboard closed because hard keyboard is hidden");

			hideType = 0;
		} else {
			/**
			 * No hardware keyboard; hide the soft keyboard unless it was forced open.
			 */
			hideType = InputMethodManager.HIDE_NOT_ALWAYS;
		}

		inputManager.hideSoftInputFromWindow(input.getWindowToken(), hideType);
	}

	/**
	 * Shows the keyboard programmatically if necessary. This handle all situations
	 * of hardware and software keyboards.
	 * @param input the SoftInput view that will be requesting to open.
	 */
	public final void requestIME(final View input, final ResultReceiver resultReceiver) {
		if (inputManager == null) {
			this.inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		}

		final Configuration config = this.getResources().getConfiguration();
		int showType;

		// An open hardware keyboard makes the request a no-op, and resultReceiver is then never
		// called.
		if (config.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
			/**
			 * If the hardware keyboard is open, do nothing.
			 */
			Log.i(TAG, "Hardware keyboard is currently open; don't do anything.");
			return;

		} else if (config.keyboard != Configuration.KEYBOARD_NOKEYS 
				&& config.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
			Log.i(TAG, "Forcing soft keyboard because hard keyboard is hidden");

			showType = InputMethodManager.SHOW_FORCED;
		} else {
			/**
			 * Whatever the current state, let the InputMethodManager decide
			 * and open the current keyboard.
			 */
			showType = InputMethodManager.SHOW_IMPLICIT;
		}

		inputManager.showSoftInput(input, showType, resultReceiver);
	}

	/**
	 * Shows the keyboard programmatically if necessary.
	 * @param input the SoftInput view that will be requesting to open. 
	 */
	public final void requestIME(final View input) {
		this.requestIME(input, null);
	}

}
