package com.zaltavan.clay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.zaltavan.clay.activity.DownloadZaltaVanActivity;
import com.zaltavan.clay.binding.Session;
import com.zaltavan.clay.utils.IdleTimeoutHelper;

import apistub.ZaltaVanApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import calvivio.tictactoe.FrontActivity;
import calvivio.tictactoe.Host;

@RunWith(RobolectricTestRunner.class)
public class DownloadAndServiceTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.prepare(app);
	}

	private Intent pressPositive() {
		Activity prompt = Robolectric.buildActivity(DownloadZaltaVanActivity.class,
				new Intent(app, DownloadZaltaVanActivity.class).putExtra("com.zaltavan.clay.extra.EXTRA_TYPE", DownloadZaltaVanActivity.TYPE_REGISTER)).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.clay_download_required), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(app.getMainLooper()).idle();
		assertTrue(prompt.isFinishing());
		return shadowOf(prompt).getNextStartedActivity();
	}

	@Test
	public void downloadPromptOpensTheMarketOrTheInstalledApp() {
		Intent market = pressPositive();
		assertEquals("market://details?id=com.zaltavan.m", market.getDataString());

		PackageInfo zaltaVan = new PackageInfo();
		zaltaVan.packageName = ZaltaVan.ZALTAVAN_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(zaltaVan);
		ComponentName login = new ComponentName(ZaltaVan.ZALTAVAN_PACKAGE, "com.zaltavan.m.LoginActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("myb");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(login);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(login, filter);
		Intent open = pressPositive();
		assertEquals("myb://m.zaltavan.com/login", open.getDataString());
		assertEquals(ZaltaVan.ZALTAVAN_PACKAGE, open.getPackage());
	}

	@Test
	public void cancellingTheLoadingDialogCancelsEveryRequestAndClosesTheScreen() {
		FrontActivity screen = Robolectric.buildActivity(FrontActivity.class).setup().get();
		while (shadowOf(app).getNextStartedService() != null) {
		}
		screen.showDialog(0);
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(app.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(Session.REQ_TYPE_CANCEL_REQUEST, cancel.getIntExtra(Session.EXTRA_TYPE, 0));
		assertFalse(cancel.hasExtra(Session.EXTRA_ARGS));
	}

	@Test
	public void idleTimeoutStopsTheService() throws Exception {
		ZaltaVanApiServer server = new ZaltaVanApiServer(443);
		server.start();
		try {
			Robolectric.buildActivity(FrontActivity.class).setup();
			Host.await(app, () -> ZaltaVan.getInstance().hasAppSettings());
			Host.settle(app);
		} finally {
			server.stop();
		}
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(IdleTimeoutHelper.TIMEOUT_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
		assertFalse(shadowOf(Host.clayService()).isStoppedBySelf());
		shadowOf(am).fireAlarm(alarm);
		shadowOf(app.getMainLooper()).idle();
		assertTrue(shadowOf(Host.clayService()).isStoppedBySelf());
	}
}
