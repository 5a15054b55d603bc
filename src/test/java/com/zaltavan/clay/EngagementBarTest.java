package com.zaltavan.clay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltavan.clay.activity.RegistrationActivity;
import com.zaltavan.clay.receiver.BroadcastReceiver;
import com.zaltavan.clay.service.api.MobileCounts;
import com.zaltavan.clay.view.EngagementBarItem;

import java.util.ArrayList;
import java.util.List;

import apistub.ZaltaVanApiServer;
import hoststub.ZaltaVanApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import calvivio.tictactoe.FrontActivity;
import calvivio.tictactoe.Host;

/**
 * Each test builds its own API server in setUp and stops it in tearDown, so members registered in
 * one test are gone in the next.
 */
@RunWith(RobolectricTestRunner.class)
public class EngagementBarTest {
	private Application app;
	private ZaltaVanApiServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.prepare(app);
		server = new ZaltaVanApiServer(443);
		server.start();
		ZaltaVanApp.loggedIn = true;
	}

	@After
	public void tearDown() throws Exception {
		Host.settle(app);
		server.stop();
	}

	/** Registers a member through the app's form, so that the app holds the member's keys. */
	private ZaltaVanApiServer.Member member(int messages, int friendRequests) throws Exception {
		Activity form = Robolectric.buildActivity(RegistrationActivity.class).setup().pause().stop().get();
		((EditText) form.findViewById(R.id.reg_first_name)).setText("Eve");
		((EditText) form.findViewById(R.id.reg_last_name)).setText("Park");
		((EditText) form.findViewById(R.id.reg_email)).setText("eve@example.com");
		((EditText) form.findViewById(R.id.reg_password)).setText("secret1");
		form.findViewById(R.id.btn_register).performClick();
		// Registration finishes in the background; counts set on the server before the app holds
		// the member's keys would not be tied to a signed-in app.
		Host.await(app, () -> ZaltaVan.getInstance().isUpgraded());
		ZaltaVanApiServer.Member eve = server.member("eve@example.com");
		// Counts are set after registration, so only screens built from here on see them.
		eve.counts.put("messages", messages);
		eve.counts.put("friendRequests", friendRequests);
		return eve;
	}

	/**
	 * Child 1 of an item is its counter; a hidden counter reads as "", so "" means no badge rather
	 * than an empty text.
	 */
	private static String counter(Activity screen, int item) {
		TextView counter = (TextView) ((EngagementBarItem) screen.findViewById(item)).getChildAt(1);
		return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
	}

	/**
	 * Only counts fetches are counted; settings and registration requests are ignored.
	 */
	private long countsRequests() {
		return server.requests().stream().filter(r -> r.equals("GET /mobile/counts")).count();
	}

	@Test
	public void upgradedMembersSeeTheirCountsOthersSendNothing() throws Exception {
		// Without a registered member a front screen sends no counts request, even once all
		// pending work has settled.
		ZaltaVanApp.install(app, true);
		Robolectric.buildActivity(FrontActivity.class).setup();
		Host.settle(app);
		assertEquals(0, countsRequests());

		member(12, 3);
		Activity front = Robolectric.buildActivity(FrontActivity.class).setup().get();
		// 12 messages show as "10+", while 3 friend requests show as the plain number; profile
		// views were never set, so that counter stays hidden.
		Host.await(app, () -> "10+".equals(counter(front, R.id.messages)));
		assertEquals("3", counter(front, R.id.friend_requests));
		assertEquals("", counter(front, R.id.profile_views));
	}

	/**
	 * The network state is set before the broadcast so that a receiver asking ConnectivityManager
	 * sees the new state; idling the looper lets receivers run before this returns.
	 */
	private static void setOnline(Application app, boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !online));
		shadowOf(app.getMainLooper()).idle();
	}

	@Test
	public void offlineItemsAreDisabledAndComeBackWithTheConnection() throws Exception {
		ZaltaVanApp.install(app, true);
		member(2, 0);
		// Going offline before the screen is built makes its items start disabled.
		setOnline(app, false);
		Activity front = Robolectric.buildActivity(FrontActivity.class).setup().get();
		View bar = front.findViewById(R.id.engagement_bar);
		assertFalse(front.findViewById(R.id.messages).isEnabled());
		long now = SystemClock.uptimeMillis();
		// A disabled item takes no click, so the touch goes to the bar itself at (10, 10), which
		// answers with the connectivity dialog.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.clay_connectivity_required), shadowOf(dialog).getTitle().toString());
		assertEquals("", counter(front, R.id.messages));

		setOnline(app, true);
		assertTrue(front.findViewById(R.id.messages).isEnabled());
		// Reconnecting both re-enables the item and fetches the counts that were skipped while
		// offline.
		Host.await(app, () -> "2".equals(counter(front, R.id.messages)));
	}

	/**
	 * Idling lets posted click handlers run first; the result is null when the tap started
	 * nothing.
	 */
	private Intent tap(Activity front, int item) {
		front.findViewById(item).performClick();
		shadowOf(app.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void tapsOpenZaltaVanOrAskToUpgradeOrToRegister() throws Exception {
		ZaltaVanApp.install(app, true);
		Activity front = Robolectric.buildActivity(FrontActivity.class).setup().get();
		Intent open = tap(front, R.id.messages);
		assertEquals("myb://m.app.example/messages/", open.getDataString());
		assertEquals(ZaltaVanApp.PACKAGE, open.getPackage());

		shadowOf(app.getPackageManager()).removePackage(ZaltaVanApp.PACKAGE);
		ZaltaVanApp.install(app, false);
		// Cleared so the dialog read below can only come from this tap.
		ShadowAlertDialog.reset();
		tap(front, R.id.messages);
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.clay_upgrade_required), shadowOf(upgrade).getTitle().toString());
		upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(app.getMainLooper()).idle();
		assertEquals("market://details?id=com.zaltavan.m", shadowOf(app).getNextStartedActivity().getDataString());

		// With the package gone and cached counts of 3 friend requests, a tap opens registration
		// with the plural text for 3.
		shadowOf(app.getPackageManager()).removePackage(ZaltaVanApp.PACKAGE);
		MobileCounts cached = new MobileCounts();
		cached.setFriendRequestsCount(3);
		ZaltaVan.getInstance().setCounts(cached);
		Activity later = Robolectric.buildActivity(FrontActivity.class).setup().get();
		Intent register = tap(later, R.id.friend_requests);
		assertEquals(RegistrationActivity.class.getName(), register.getComponent().getClassName());
		assertEquals(app.getResources().getQuantityString(R.plurals.registration_body_friend_requests, 3, 3),
				register.getStringExtra(RegistrationActivity.EXTRA_TEXT_BODY));
	}

	@Test
	public void removingZaltaVanRefreshesTheBarAsLoggedOut() throws Exception {
		ZaltaVanApp.install(app, true);
		member(4, 0);
		Activity front = Robolectric.buildActivity(FrontActivity.class).setup().get();
		Host.await(app, () -> "4".equals(counter(front, R.id.messages)));
		// Settling first keeps a fetch still in flight from being counted after the uninstall.
		Host.settle(app);
		long asked = countsRequests();

		ZaltaVanApp.uninstall(app);
		Host.settle(app);
		assertEquals("", counter(front, R.id.messages));
		// Uninstalling clears the counters without asking the server for counts again.
		assertEquals(asked, countsRequests());
	}

	@Test
	public void aListenerMayLeaveTheReceiverFromItsCallback() {
		// Both listeners remove themselves during dispatch and both must still hear it; an intent
		// without EXTRA_NO_CONNECTIVITY reads as connected.
		BroadcastReceiver receiver = new BroadcastReceiver();
		List<Boolean> heard = new ArrayList<Boolean>();
		for (int n = 0; n < 2; n++) {
			receiver.addListener(new BroadcastReceiver.BroadcastListener() {
				public void onConnectivityChanged(boolean hasConnectivity) {
					heard.add(hasConnectivity);
					receiver.removeListener(this);
				}

				public void onPackageRemoved(int uid) {
				}

				public void onPackageAdded(int uid) {
				}

				public void onPackageReplaced(int uid) {
				}
			});
		}
		receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(app.getMainLooper()).idle();
		assertEquals("[true, true]", heard.toString());
	}
}
