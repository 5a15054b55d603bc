/*
 * Prompts the user to open or install the separate ZaltaVan app through a single alert dialog. The
 * static start methods put the type and optional credentials into the launching intent, and
 * handleIntent reads them back when the dialog is first built. The type then picks the title and
 * message texts. onResume builds and shows the dialog, and any dismissal of it finishes the
 * activity, including the dismissal that onPause causes. The positive button either opens the
 * login URI or sends the user to the market, then finishes.
 */
package com.zaltavan.clay.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.zaltavan.clay.ZaltaVan;
import com.zaltavan.clay.R;
import com.zaltavan.clay.utils.DialogCodes;
import com.zaltavan.clay.utils.DonutPlus;

/**
 * Prompts the user to open or install the separate ZaltaVan application. The screen exists only
 * to show dialog id 2, and any dismissal of that dialog finishes the activity.
 */
public class DownloadZaltaVanActivity extends ClayActivity implements DialogInterface.OnDismissListener {

	protected static final String TAG = "RegistrationActivity";
	
	private static final String URI_LOGIN_ACTIVITY = "myb://m.zaltavan.com/login";
	
	private static final String EXTRA_EMAIL = "com.zaltavan.clay.extra.EMAIL";
	
	private static final String EXTRA_PASSWORD = "com.zaltavan.clay.extra.PASSWORD";
	
	private static final String EXTRA_IS_COMPLETING_REGISTRATION = "com.zaltavan.clay.extras.IS_COMPLETING_REGISTRATION";
	
	protected Dialog dialog;
	
	protected View dialogView;
	
	static final String EXTRA_TYPE = "com.zaltavan.clay.extra.EXTRA_TYPE";
	
	public static final int TYPE_REGISTER = 1;
	
	public static final int TYPE_UPGRADE = 0;
	
	public static final int TYPE_DEFAULT = TYPE_UPGRADE;
	
	private String email;
	
	private String password;
	
	protected int type = TYPE_DEFAULT;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the download id is handled here; other ids, such as the loading dialog, fall
		// through to the base class.
		final Dialog dialog;
		switch(id) {
		case DialogCodes.DIALOG_DOWNLOAD:
			dialog = createDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	private Dialog createDialog() {
		final Intent intent = this.getIntent();
		return createDialog(intent);
	}
	
	private Dialog createDialog(Intent intent) {
		// The dialog is built once and cached, so later calls, including showDialog's call to
		// onCreateDialog, return the same instance that onDismiss compares against.
		if (this.dialog == null) {
			// Must run before the text lookups below, because getTitleResourceId, getContent and
			// getSubContent all read type.
			handleIntent(intent);
			this.dialogView = this.getLayoutInflater().inflate(R.layout.download_zaltavan, null);
			
			((TextView)dialogView.findViewById(R.id.txt_prompt_download_zaltavan)).setText(this.getContent());
			((TextView)dialogView.findViewById(R.id.txt_prompt_download_zaltavan_login_disclaimer)).setText(this.getSubContent());
			
			final AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(this.getTitleResourceId());
			adb.setPositiveButton(this.getPositiveButtonResourceId(), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onUpgradeClick();
				}
			});
			adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DownloadZaltaVanActivity.this.finish();
				}
			});
			adb.setView(this.dialogView);
			final AlertDialog dialog = adb.create();
			dialog.setOnDismissListener(this);
			this.dialog = dialog;
			handleIntent(intent);
		}
		return this.dialog;
	}
	
	private void handleIntent(Intent intent) {
		// A missing extra gives TYPE_DEFAULT, so an intent that start left without the extra
		// behaves the same as one carrying TYPE_UPGRADE.
		type = intent.getIntExtra(EXTRA_TYPE, TYPE_DEFAULT);
		email = intent.getStringExtra(EXTRA_EMAIL);
		password = intent.getStringExtra(EXTRA_PASSWORD);
	}
	
	private int getPositiveButtonResourceId() {
		return mZaltaVan.isZaltaVanApplicationCompatible() ? 
				R.string.clay_btn_open_zaltavan : R.string.clay_btn_download_zaltavan;
	}
	
	private int getTitleResourceId() {
		final int resId;
		// Only TYPE_REGISTER gets the download-required title; any other value gets the
		// step-2-of-2 title.
		switch(type) {
		case TYPE_REGISTER:
			resId = R.string.clay_download_required;
			break;
		default:
			resId = R.string.clay_step_2_of_2;
			break;
		}
		return resId;
	}
	
	private CharSequence getContent() {
		final int resId;
		// The branches are keyed the other way round from the title: only TYPE_UPGRADE gets
		// upgrade text. An unknown type such as 5 therefore gets the step-2-of-2 title with the
		// register body.
		switch(type) {
		case TYPE_UPGRADE:
			resId = R.string.clay_upgrade_prompt_download_zaltavan;
			break;
		default:
			resId = R.string.clay_register_prompt_download_zaltavan;
			break;
		}
		// The application name fills the string's format argument, and the result is parsed as
		// HTML.
		return Html.fromHtml(this.getString(resId, getApplicationName()));
	}
	
	private CharSequence getSubContent() {
		final int resId;
		switch(type) {
		case TYPE_UPGRADE:
			resId = R.string.clay_upgrade_prompt_download_zaltavan_login_disclaimer;
			break;
		default:
			resId = R.string.clay_register_prompt_download_zaltavan_login_disclaimer;
			break;
		}
		return Html.fromHtml(this.getString(resId, getApplicationName()));
	}
	
	private String getApplicationName() {
		String applicationName = mZaltaVan.getApplicationLabel();
		// When no label is available, a generic localized phrase is used instead.
		if (applicationName == null) {
			applicationName = getString(R.string.clay_this_application);
		}
		
		return applicationName;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Other dialogs, such as the inherited loading dialog, do not finish the activity here.
		if (dialog.equals(this.dialog)) {
			this.finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This is set before super.onCreate because the base onCreate reads it to decide whether
		// to request a custom title.
		wantsTitleBar = false;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		this.createDialog();
		this.showDialog(DialogCodes.DIALOG_DOWNLOAD);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Dismissing the dialog fires onDismiss, so leaving the screen also finishes the activity.
		this.dismissDialog(DialogCodes.DIALOG_DOWNLOAD);
		super.onPause();
	}
	
	protected void onUpgradeClick() {
		if (mZaltaVan.isZaltaVanApplicationCompatible()) {
			/**
			 * ZaltaVan is present; go to the login activity now so the user can cleanly
			 * proceed through their upgrade process.
			 */
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URI_LOGIN_ACTIVITY));
			// Build.VERSION.SDK is a string, so it is parsed before the comparison. The package is
			// set on the intent only on versions above DONUT.
			if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.DONUT) {
				DonutPlus.setIntentPackage(intent, "com.zaltavan.m");
			}
			ZaltaVan.startZaltaVanActivity(this, intent);
		} else {
			/**
			 * Force the user to download ZaltaVan from the Market.
			 */
			this.startActivity(ZaltaVan.getMarketIntentForPackage("com.zaltavan.m"));
		}
		// The activity finishes on both branches, so it never stays behind the app it launched.
		this.finish();
	}
	
	public static void start(Context context) {
		// With no type given, the register variant is used, not TYPE_DEFAULT.
		start(context, TYPE_REGISTER);
	}
	
	public static void start(Context context, final int type) {
		start(context, type, null, null, null);
	}
	
	public static void start(Context context, final int type, String email, String password, Boolean isCompletingRegistration) {
		final Intent intent = new Intent(context, DownloadZaltaVanActivity.class);
		// The default type is left out of the intent, because handleIntent falls back to the same
		// value.
		if (type != TYPE_DEFAULT) {
			intent.putExtra(EXTRA_TYPE, type);
		}
		
		// Credentials are passed only as a pair; if either one is null, neither is added.
		if (email != null && password != null) {
			intent.putExtra(EXTRA_EMAIL, email);
			intent.putExtra(EXTRA_PASSWORD, password);
		}
		
		if (isCompletingRegistration != null) {
			intent.putExtra(EXTRA_IS_COMPLETING_REGISTRATION, isCompletingRegistration);
		}
		
		context.startActivity(intent);
	}
}
