package calvivio.tictactoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltavan.clay.activity.RegistrationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Checks the splash, front menu, options, more-games and upgrade screens, each launched directly
 * in Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.prepare(app);
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call sees only what was
	 * started since the last one.
	 */
	private static String started(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void launchShowsSplashThenFrontMenu() {
		Activity front = Host.launch(app);
		assertTrue(front instanceof FrontActivity);
		assertTrue(((TextView) front.findViewById(R.id.button2)).isShown());
	}

	@Test
	public void splashFinishesAfterTwoSeconds() {
		Activity splash = Robolectric.buildActivity(SplashInterstitial.class).setup().get();
		assertNull(started(splash));
		// 1900 ms is not enough; the further 100 ms reach the two-second mark.
		shadowOf(app.getMainLooper()).idleFor(java.time.Duration.ofMillis(1900));
		assertFalse(splash.isFinishing());
		shadowOf(app.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		assertTrue(splash.isFinishing());
		assertEquals(FrontActivity.class.getName(), started(splash));
	}

	@Test
	public void frontMenuEntriesOpenTheirScreens() {
		Activity front = Robolectric.buildActivity(FrontActivity.class).setup().get();
		// Each started() call consumes its intent, so every assertion matches its own click.
		front.findViewById(R.id.button2).performClick();
		assertEquals(MoreGamesActivity.class.getName(), started(front));
		front.findViewById(R.id.button3).performClick();
		assertEquals(options.class.getName(), started(front));
		front.findViewById(R.id.btn_upgrade).performClick();
		assertEquals(UpgradeInterstitial.class.getName(), started(front));
	}

	private static void clickMoreAppsAndGames(options screen) {
		ListView list = screen.getListView();
		// Clicks the first row of the options list.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
	}

	private static void assertMarketIntent(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("market://search?q=pub:SampleNetwork", next.getDataString());
	}

	@Test
	public void moreAppsOnlineOpensMarket() {
		options screen = Robolectric.buildActivity(options.class).setup().get();
		clickMoreAppsAndGames(screen);
		assertMarketIntent(screen);
		// When online, the market opens without asking first.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void moreAppsOfflineAsksFirst() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see itself as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		options screen = Robolectric.buildActivity(options.class).setup().get();

		clickMoreAppsAndGames(screen);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.internet_connection_required), shadowOf(dialog).getTitle().toString());
		// Offline, the click only asks and starts nothing.
		assertNull(shadowOf(screen).getNextStartedActivity());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(app.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// A second click shows a new dialog. Choosing positive opens the market even while
		// offline.
		clickMoreAppsAndGames(screen);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(app.getMainLooper()).idle();
		assertMarketIntent(screen);
	}

	@Test
	public void moreGamesListsBothEntries() {
		Activity screen = Robolectric.buildActivity(MoreGamesActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.lstMoreGames);
		assertEquals(2, list.getAdapter().getCount());
		String[][] expected = { { "SampleNetwork", "The best place to meet more people" },
				{ "SampleNetwork2", "The best place to meet more people2" } };
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
			assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.tvDescription)).getText().toString());
		}
	}

	@Test
	public void upgradeSkipLinksOpenFrontMenu() {
		// A fresh screen for each link, because clicking a link finishes the screen.
		for (int id : new int[] { R.id.tvSkip01, R.id.tvSkip02 }) {
			Activity screen = Robolectric.buildActivity(UpgradeInterstitial.class).setup().get();
			screen.findViewById(id).performClick();
			assertTrue(screen.isFinishing());
			assertEquals(FrontActivity.class.getName(), started(screen));
		}
	}

	@Test
	public void upgradeOpensRegistrationWithReferrer() {
		Activity screen = Robolectric.buildActivity(UpgradeInterstitial.class).setup().get();
		screen.findViewById(R.id.btn_upgrade).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(app.getString(R.string.upgrade_dialog_title), next.getStringExtra(RegistrationActivity.EXTRA_TEXT_HEADER));
		// Without extras, the component name is "upgrade_interstitial".
		assertEquals("upgrade_interstitial", next.getStringExtra(RegistrationActivity.EXTRA_COMPONENT_NAME));

		// With hideSkipButtons, the first skip link is blanked and unclickable and the second is
		// gone. The referrer "Front Menu" is passed on as "front_menu".
		Intent extras = new Intent(app, UpgradeInterstitial.class).putExtra("hideSkipButtons", true).putExtra("referrer", "Front Menu");
		screen = Robolectric.buildActivity(UpgradeInterstitial.class, extras).setup().get();
		TextView skip1 = screen.findViewById(R.id.tvSkip01);
		assertEquals("", skip1.getText().toString());
		assertFalse(skip1.hasOnClickListeners());
		assertEquals(View.GONE, screen.findViewById(R.id.tvSkip02).getVisibility());
		screen.findViewById(R.id.btn_upgrade).performClick();
		assertEquals("front_menu", shadowOf(screen).getNextStartedActivity().getStringExtra(RegistrationActivity.EXTRA_COMPONENT_NAME));
	}
}
