package com.zaltavan.clay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.zaltavan.clay.binding.Session;
import com.zaltavan.clay.receiver.BroadcastReceiver;
import com.zaltavan.clay.service.ZaltaVanService;
import com.zaltavan.clay.service.api.ApplicationSettings;
import com.zaltavan.clay.service.api.MobileCounts;
import com.zaltavan.clay.service.api.methods.ApiStats;
import com.zaltavan.clay.utils.Log;
import com.zaltavan.clay.utils.RequestCodes;
import com.zaltavan.clay.view.EngagementBarLayout;

import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * Process-wide facade of the SDK: holds the application settings, the member's keys and the
 * cached counts, and answers questions about the device and the separate zaltaVan application.
 */
public class ZaltaVan {

	private static final String TAG = "ZaltaVan";

	public static final String ZALTAVAN_PACKAGE = "com.zaltavan.m";

	/** Opened by the zaltaVan application; an installed version that handles it is compatible. */
	private static final String URI_LOGIN_ACTIVITY = "myb://m.zaltavan.com/login";

	/** Manifest meta-data of the host application naming its Facebook application id. */
	public static final String META_FACEBOOK_APP_ID = "com.zaltavan.clay.FACEBOOK_APP_ID";

	private static final String PREFERENCE_NAME = "Clay.ZaltaVan";
	private static final String PREFERENCE_KEY_TOKEN = "token";
	private static final String PREFERENCE_KEY_PRIVATE_KEY = "privateKey";

	/**
	 * Set once by getInstance(Context) and never cleared.
	 */
	private static ZaltaVan instance = null;

	/**
	 * Static, so a single set of counters is shared whether or not an instance exists.
	 */
	private static final ApiStats stats = new ApiStats();

	private final Context mContext;
	private final SharedPreferences prefs;
	private ApplicationSettings settings = null;
	private MobileCounts counts = null;
	private Activity foregroundActivity = null;
	private BroadcastReceiver broadcastReceiver = null;
	/** Remembered while the zaltaVan application is installed, so its removal can be told. */
	private int zaltaVanUid = -1;

	/**
	 * The application context is kept, so no activity is held for the life of the process. Later
	 * calls ignore their context.
	 */
	public static synchronized ZaltaVan getInstance(Context context) {
		if (instance == null) {
			instance = new ZaltaVan(context.getApplicationContext());
		}
		return instance;
	}

	public static ZaltaVan getInstance() {
		// null until getInstance(Context) has run.
		return instance;
	}

	private ZaltaVan(Context context) {
		mContext = context;
		prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static String getDeviceHeader() {
		final String androidId = (instance == null) ? null
				: Settings.Secure.getString(instance.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Before any instance exists, the id reads "null": the header is then
		// "android/clay,null,0".
		return "android/clay," + androidId + ",0";
	}

	public static ApiStats getStats() {
		return stats;
	}

	public static Intent getMarketIntentForPackage(String packageName) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
	}

	/** Opens a screen of the zaltaVan application; its result comes back as MYB_LAUNCH. */
	public static void startZaltaVanActivity(Activity activity, Intent intent) {
		// onActivityResult clears the cached counts when this request code comes back.
		activity.startActivityForResult(intent, RequestCodes.MYB_LAUNCH);
	}

	public void setSettingsUrl(String url, String authorization) {
		Session.getInstance(mContext).setSettingsUrl(url, authorization);
	}

	public void onResume(Activity activity) {
		// Kept so toastify can show on the visible activity.
		foregroundActivity = activity;
		Session.getInstance(mContext).ensureSettings();
	}

	public void onPause(Activity activity) {
		// Only the activity recorded by onResume clears it; a pause from any other activity leaves
		// that one in place.
		if (foregroundActivity == activity) {
			foregroundActivity = null;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ")");
		if (requestCode == RequestCodes.MYB_LAUNCH) {
			// The user may have read messages or requests in zaltaVan, so the cached counts are stale.
			counts = null;
		}
	}

	public boolean hasAppSettings() {
		return settings != null;
	}

	/** Stores the settings and primes the service, which then runs the requests queued before them. */
	public void setApplicationSettings(ApplicationSettings applicationSettings) {
		// Stored before the primer is sent, so the service finds the settings when it starts.
		settings = applicationSettings;
		final Intent primer = new Intent(mContext, ZaltaVanService.class);
		primer.putExtra(Session.EXTRA_TYPE, ZaltaVanService.SERVICE_PRIMER);
		mContext.startService(primer);
	}

	public void forgetSettings() {
		settings = null;
	}

	public ApplicationSettings.MethodSettings getMethodSettings(String key) {
		// null until settings arrive or after forgetSettings.
		return (settings == null) ? null : settings.getMethod(key);
	}

	public ArrayList<String> getUniqueMethodHostnames() {
		return (settings == null) ? null : settings.getUniqueMethodHostnames();
	}

	public void resolveAllMethodHostnames() {
		if (settings != null) {
			settings.resolveAllHosts();
		}
	}

	public boolean hasNetworkConnection() {
		final ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service, or no active network, counts as offline.
		final NetworkInfo ni = (cm == null) ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/** Returns whether any location provider is enabled, and logs when none is. */
	public boolean checkLocationEnabled() {
		final LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		final boolean enabled = lm != null && !lm.getProviders(true).isEmpty();
		if (!enabled) {
			Log.w(TAG, "No location provider is enabled; the user has to turn location on in the settings.");
		}
		return enabled;
	}

	public void setCounts(MobileCounts mobileCounts) {
		counts = mobileCounts;
	}

	public MobileCounts getCounts() {
		return counts;
	}

	public void setToken(String token) {
		// commit writes synchronously and blocks the caller until the preference is saved.
		prefs.edit().putString(PREFERENCE_KEY_TOKEN, token).commit();
	}

	public void setPrivateKey(String privateKey) {
		prefs.edit().putString(PREFERENCE_KEY_PRIVATE_KEY, privateKey).commit();
	}

	/**
	 * The X-AuthToken value: "token:time:signature", the signature being the MD5 of the token, the
	 * time and the private key. Empty while the server has issued no keys.
	 */
	public String generateAuthToken() {
		final String token = prefs.getString(PREFERENCE_KEY_TOKEN, null);
		final String privateKey = prefs.getString(PREFERENCE_KEY_PRIVATE_KEY, null);
		// Either key missing gives "", the same result as a signing failure.
		if (token == null || privateKey == null) {
			return "";
		}
		// Seconds, not milliseconds. Example: token t, time 1000, key k gives "t:1000:" followed
		// by the 32 hex digits of the MD5 of "t1000k".
		final String time = String.valueOf(System.currentTimeMillis() / 1000);
		try {
			final byte[] digest = MessageDigest.getInstance("MD5").digest((token + time + privateKey).getBytes("UTF-8"));
			final StringBuilder sb = new StringBuilder(token).append(':').append(time).append(':');
			for (byte b : digest) {
				// & 0xFF makes the value 0..255, so each byte gives exactly two lowercase hex
				// digits.
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			Log.e(TAG, "Unable to sign the auth token", e);
			return "";
		}
	}

	/** Whether the user has become a zaltaVan member, that is, holds the keys the server issued. */
	public boolean isUpgraded() {
		// Only the token is checked; a private key alone does not count as membership.
		return prefs.getString(PREFERENCE_KEY_TOKEN, null) != null;
	}

	public void updateMemory() {
		final Runtime runtime = Runtime.getRuntime();
		// Used heap in bytes is total minus free, reported with the total.
		stats.setMemory(runtime.totalMemory() - runtime.freeMemory(), runtime.totalMemory());
	}

	public String getFacebookApplicationId() {
		try {
			final ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			// null when the manifest has no meta-data for the application.
			return (ai.metaData == null) ? null : ai.metaData.getString(META_FACEBOOK_APP_ID);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public String[] getFacebookConnectPermissions() {
		final ArrayList<String> permissions = (settings == null) ? null : settings.getFacebookConnectPermissions();
		return (permissions == null) ? null : permissions.toArray(new String[permissions.size()]);
	}

	public void toastify(String message, int duration) {
		// Falls back to the application context when no activity is in the foreground.
		Toast.makeText(foregroundActivity != null ? foregroundActivity : mContext, message, duration).show();
	}

	public String getApplicationLabel() {
		final CharSequence label = mContext.getPackageManager().getApplicationLabel(mContext.getApplicationInfo());
		return (label == null) ? null : label.toString();
	}

	public boolean isZaltaVanInstalled() {
		try {
			// Has a side effect: it records the uid, which is kept after removal so
			// isUidZaltaVanApplication can still match it.
			zaltaVanUid = mContext.getPackageManager().getApplicationInfo(ZALTAVAN_PACKAGE, 0).uid;
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Installed, and new enough to open its login screen. */
	public boolean isZaltaVanApplicationCompatible() {
		final Intent login = new Intent(Intent.ACTION_VIEW, Uri.parse(URI_LOGIN_ACTIVITY));
		login.setPackage(ZALTAVAN_PACKAGE);
		// The installed check runs first and records the uid even when the login screen is not
		// found.
		return isZaltaVanInstalled() && !mContext.getPackageManager().queryIntentActivities(login, 0).isEmpty();
	}

	public boolean isUidZaltaVanApplication(int uid) {
		final String[] packages = mContext.getPackageManager().getPackagesForUid(uid);
		if (packages != null) {
			for (String p : packages) {
				if (ZALTAVAN_PACKAGE.equals(p)) {
					return true;
				}
			}
		}
		// Once the package is removed, getPackagesForUid no longer lists it, so the remembered uid
		// is the fallback.
		return uid == zaltaVanUid;
	}

	/** Registers the shared receiver on first use and hands the bar its broadcasts. */
	public void addEngagementBar(EngagementBarLayout bar) {
		if (broadcastReceiver == null) {
			broadcastReceiver = new BroadcastReceiver();
			// Records the uid before package broadcasts start arriving, so a later removal can
			// still be matched.
			isZaltaVanInstalled();
			mContext.registerReceiver(broadcastReceiver, BroadcastReceiver.getPreferredFilter());
			final IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
			packages.addAction(Intent.ACTION_PACKAGE_REPLACED);
			// Package broadcasts carry package: URIs; without this scheme the filter would match
			// none of them.
			packages.addDataScheme("package");
			mContext.registerReceiver(broadcastReceiver, packages);
		}
		// Every bar is added to the listeners, including those added after the first.
		broadcastReceiver.addListener(bar);
	}
}
