package com.zaltavan.clay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zaltavan.clay.binding.Session;
import com.zaltavan.clay.service.ZaltaVanService;
import com.zaltavan.clay.service.api.ApplicationSettings;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calvivio.tictactoe.FrontActivity;
import calvivio.tictactoe.Host;

/**
 * Checks when settings are fetched and what the service is asked for next.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Drains every started service, so each call returns only ZaltaVanService starts since the
	 * previous call; other services are discarded.
	 */
	private static List<Intent> startedClayRequests(Application app) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getComponent() != null && ZaltaVanService.class.getName().equals(i.getComponent().getClassName())) {
				found.add(i);
			}
		}
		return found;
	}

	@Test
	public void resumedScreensFetchSettingsOnceThenPrimeTheService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.prepare(app);
		// Two resumed screens still send just one settings request.
		Robolectric.buildActivity(FrontActivity.class).setup();
		Robolectric.buildActivity(FrontActivity.class).setup();
		List<Intent> requests = startedClayRequests(app);
		assertEquals(1, requests.size());
		Intent fetch = requests.get(0);
		assertEquals(Session.REQ_TYPE_GET_SETTINGS, fetch.getIntExtra(Session.EXTRA_TYPE, 0));
		assertEquals("https://api.service.example/mobile/settings/", fetch.getBundleExtra(Session.EXTRA_ARGS).getString("url"));

		// Completing the fetch stores the settings and starts the service primer as the only new
		// request.
		Session.onServiceOperationComplete(fetch, 200, "OK", new ApplicationSettings(), null);
		assertTrue(ZaltaVan.getInstance().hasAppSettings());
		requests = startedClayRequests(app);
		assertEquals(1, requests.size());
		assertEquals(ZaltaVanService.SERVICE_PRIMER, requests.get(0).getIntExtra(Session.EXTRA_TYPE, 0));
	}

	@Test
	public void methodEntriesSkipValuesTheyDoNotRead() throws Throwable {
		// Unread values of every kind, object, array and string, are skipped and the keys after
		// them are still read.
		JsonParser jp = new JsonFactory().createJsonParser("{\"api\":{\"counts\":{\"url\":\"https://h/c\",\"cache\":{\"ttl\":[1]},"
				+ "\"query\":\"none\",\"method\":\"POST\"},\"states\":{\"url\":\"https://h/s\"}},\"version\":3}");
		jp.nextToken();
		ApplicationSettings settings = ApplicationSettings.parseJSON(jp, null);
		assertEquals("POST", settings.getMethod("counts").getMethod());
		assertEquals("https://h/s", settings.getMethod("states").getUrl());
		assertEquals(3, settings.getVersion());
	}
}
