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
import com.zaltavan.clay.service.api.ApplicationSettings;
import com.zaltavan.clay.service.api.methods.ApiClient;
import com.zaltavan.clay.utils.IdleTimeoutHelper;
import com.zaltavan.clay.utils.TextHelper;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import apistub.ZaltaVanApiServer;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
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
		// Idling the main looper runs the work posted by the click before the screen is checked.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(app.getMainLooper()).idle();
		assertTrue(prompt.isFinishing());
		// This consumes the started intent, so each call sees only its own prompt's start.
		return shadowOf(prompt).getNextStartedActivity();
	}

	@Test
	public void downloadPromptOpensTheMarketOrTheInstalledApp() {
		// With nothing installed the prompt opens the store listing.
		Intent market = pressPositive();
		assertEquals("market://details?id=com.zaltavan.m", market.getDataString());

		PackageInfo zaltaVan = new PackageInfo();
		zaltaVan.packageName = ZaltaVan.ZALTAVAN_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(zaltaVan);
		ComponentName login = new ComponentName(ZaltaVan.ZALTAVAN_PACKAGE, "com.zaltavan.m.LoginActivity");
		// The login activity gets a VIEW, DEFAULT, myb filter so the myb link can resolve to it in
		// the shadow package manager.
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
		// Drains the services started during setup, so the next one read is the one the cancel
		// starts.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		screen.showDialog(0);
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(app.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(Session.REQ_TYPE_CANCEL_REQUEST, cancel.getIntExtra(Session.EXTRA_TYPE, 0));
		// The cancel names no single request.
		assertFalse(cancel.hasExtra(Session.EXTRA_ARGS));
	}

	@Test
	public void idleTimeoutStopsTheService() throws Exception {
		// The stub stops before the alarm is checked, so the timeout runs with no server.
		ZaltaVanApiServer server = new ZaltaVanApiServer(443);
		server.start();
		try {
			Robolectric.buildActivity(FrontActivity.class).setup();
			// Waits for the settings fetched from the stub, then lets pending work finish.
			Host.await(app, () -> ZaltaVan.getInstance().hasAppSettings());
			Host.settle(app);
		} finally {
			server.stop();
		}
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(IdleTimeoutHelper.TIMEOUT_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
		// Still running before the alarm fires, so the stop below comes from the alarm.
		assertFalse(shadowOf(Host.clayService()).isStoppedBySelf());
		shadowOf(am).fireAlarm(alarm);
		// The alarm's intent is delivered through the main looper.
		shadowOf(app.getMainLooper()).idle();
		assertTrue(shadowOf(Host.clayService()).isStoppedBySelf());
	}

	/** Answers each request with reply; with "" it closes at once, with null after two seconds. */
	private static ServerSocket rawServer(String reply, List<String> requests) throws Exception {
		// Backlog 5, loopback only; one connection is served at a time.
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				// Runs until ss is closed; accept then throws and the thread ends.
				while (true) {
					Socket s = ss.accept();
					InputStream in = s.getInputStream();
					StringBuilder head = new StringBuilder();
					// Reads up to the blank line ending the headers, or to end of stream; no body
					// is read.
					for (int c; head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0;) {
						head.append((char) c);
					}
					// Records only the method, so a resent request shows as a second entry.
					requests.add(head.substring(0, head.indexOf(" ")));
					// null holds the connection 2 s and closes without a reply; "" closes at once
					// with nothing written.
					if (reply == null) {
						Thread.sleep(2000);
					} else {
						s.getOutputStream().write(reply.getBytes());
					}
					s.close();
				}
			} catch (Exception e) {
			}
		}).start();
		return ss;
	}

	/** Runs a request against a raw server; results holds "status body" of each callback. */
	private static ApiClient client(String method, ServerSocket ss, List<String> results) {
		ApiClient client = new ApiClient(method, URI.create("http://127.0.0.1:" + ss.getLocalPort() + "/x"), null, null, null,
				new ApiClient.ApiClientListener() {
					public boolean canCancel() {
						return true;
					}

					public void onApiResponse(ApiClient c, String type, Integer status, String reason, InputStream body, Throwable e) {
						// trim drops the trailing space when there is no body, so a bare status
						// reads "409".
						results.add((status + " " + (body == null ? "" : TextHelper.getText(body))).trim());
					}
				});
		client.setRequiresAuthToken(false);
		client.start();
		return client;
	}

	@Test
	public void apiClientDoesNotResendAPostThatGotNoAnswer() throws Exception {
		List<String> requests = new CopyOnWriteArrayList<String>(), results = new ArrayList<String>();
		try (ServerSocket ss = rawServer("", requests)) {
			// A POST closed without a reply must get one callback and no second send.
			client(ApiClient.METHOD_POST, ss, results).join(5000);
		}
		assertEquals(1, requests.size());
		assertEquals(1, results.size());
	}

	@Test
	public void apiClientHandsOverTheBodyOfAnErrorStatus() throws Exception {
		List<String> requests = new CopyOnWriteArrayList<String>(), results = new ArrayList<String>();
		// Content-Length 9 is the length of {"e":"x"}.
		try (ServerSocket ss = rawServer("HTTP/1.1 400 Bad\r\nContent-Type: application/json\r\nContent-Length: 9\r\n\r\n{\"e\":\"x\"}", requests)) {
			client(ApiClient.METHOD_GET, ss, results).join(5000);
		}
		assertEquals("[400 {\"e\":\"x\"}]", results.toString());
	}

	@Test
	public void cancellingAnApiClientAbortsTheRequestUnderWay() throws Exception {
		List<String> requests = new CopyOnWriteArrayList<String>(), results = new ArrayList<String>();
		try (ServerSocket ss = rawServer(null, requests)) {
			ApiClient client = client(ApiClient.METHOD_GET, ss, results);
			// Waits until the server holds the request, so the cancel hits one under way.
			while (requests.isEmpty()) {
				Thread.sleep(10);
			}
			assertTrue(client.cancel());
			// One second is shorter than the server's 2 s hold, so the thread ending here comes
			// from the cancel.
			client.join(1000);
			assertFalse(client.isAlive());
			assertEquals("[409]", results.toString());
		}
	}

	@Test
	public void aRequestThatFailsToStartDoesNotHoldUpTheQueue() throws Throwable {
		ZaltaVanApiServer server = new ZaltaVanApiServer(443);
		server.start();
		try {
			// counts is given method PATCH and countries no method; only countries is awaited.
			JsonParser jp = new JsonFactory().createJsonParser("{\"api\":{\"counts\":{\"url\":\"https://api.service.example/mobile/counts\",\"method\":\"PATCH\"},"
					+ "\"countries\":{\"url\":\"https://api.service.example/mobile/geo/countries\"}}}");
			// Moves to the opening brace before parseJSON.
			jp.nextToken();
			ZaltaVan.getInstance(app).setApplicationSettings(ApplicationSettings.parseJSON(jp, null));
			Session.getInstance(app).getCounts();
			Session.getInstance(app).getCountries();
			// Passes only if countries goes out although counts was queued first.
			Host.await(app, () -> server.requests().contains("GET /mobile/geo/countries"));
		} finally {
			// Lets pending work finish before the stub stops, even after a failure.
			Host.settle(app);
			server.stop();
		}
	}
}
