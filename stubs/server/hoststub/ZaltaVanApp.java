package hoststub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;

import com.zaltavan.clay.binding.ISessionShare;

import org.robolectric.Robolectric;

/**
 * Stand-in for the separate zaltaVan application (package com.zaltavan.m), another program that
 * can't be had here: its session-share service, whose logged-in state is the setting loggedIn,
 * and, in a compatible version, the login screen the SDK opens. install and uninstall put it into
 * Robolectric's package manager and take it out, with the binding and the broadcast the system
 * would give.
 */
public class ZaltaVanApp {
	public static final String PACKAGE = "com.zaltavan.m";
	public static final int UID = 10077;
	private static final ComponentName SESSION_SHARE = new ComponentName(PACKAGE, PACKAGE + ".service.SessionShareService");

	/** Whether a member is logged in to the zaltaVan application; -Dstub.zaltavan.loggedIn sets it. */
	public static volatile boolean loggedIn = Boolean.getBoolean("stub.zaltavan.loggedIn");
	private static volatile boolean hasLoggedIn;

	public static class SessionShareService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			return new ISessionShare.Stub() {
				public boolean isLoggedIn() {
					hasLoggedIn |= loggedIn;
					return loggedIn;
				}

				public boolean hasLoggedIn() {
					return hasLoggedIn || loggedIn;
				}
			};
		}
	}

	/** Installs the application; a compatible version also opens the SDK's login URI. */
	public static void install(Application app, boolean compatible) {
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		info.applicationInfo.uid = UID;
		shadowOf(app.getPackageManager()).installPackage(info);
		if (compatible) {
			ComponentName login = new ComponentName(PACKAGE, PACKAGE + ".LoginActivity");
			IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataScheme("myb");
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(login);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(login, filter);
		}
		IBinder binder = Robolectric.setupService(SessionShareService.class).onBind(new Intent().setComponent(SESSION_SHARE));
		shadowOf(app).setComponentNameAndServiceForBindService(SESSION_SHARE, binder);
	}

	/** Removes the application: its service goes away and the package-removed broadcast goes out. */
	public static void uninstall(Application app) throws PackageManager.NameNotFoundException {
		int uid = app.getPackageManager().getApplicationInfo(PACKAGE, 0).uid;
		shadowOf(app.getPackageManager()).removePackage(PACKAGE);
		shadowOf(app).setComponentNameAndServiceForBindService(SESSION_SHARE, null);
		// These callbacks run synchronously here, whereas Android delivers onServiceDisconnected
		// later on the main thread.
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			connection.onServiceDisconnected(SESSION_SHARE);
		}
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", PACKAGE, null)).putExtra(Intent.EXTRA_UID, uid));
	}
}
