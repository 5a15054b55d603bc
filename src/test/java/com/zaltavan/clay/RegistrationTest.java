package com.zaltavan.clay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltavan.clay.activity.DownloadZaltaVanActivity;
import com.zaltavan.clay.activity.RegistrationActivity;
import com.zaltavan.clay.binding.Session;
import com.zaltavan.clay.service.api.ApplicationSettings;
import com.zaltavan.clay.service.api.FacebookAuthResult;
import com.zaltavan.clay.service.api.methods.ApiMethod;
import com.zaltavan.clay.service.api.methods.ApplicationSettingsMethod;

import apistub.ZaltaVanApiServer;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import calvivio.tictactoe.Host;
import calvivio.tictactoe.UpgradeInterstitial;

/**
 * Registration form tests against a local API server; the Facebook stub reads the account named by
 * the system property.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	private Application app;
	private ZaltaVanApiServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.prepare(app);
		server = new ZaltaVanApiServer(443);
		server.start();
		// Cleared here and in tearDown so an account named by one test never reaches the next.
		System.clearProperty("stub.facebook.account");
	}

	@After
	public void tearDown() throws Exception {
		Host.settle(app);
		server.stop();
		System.clearProperty("stub.facebook.account");
	}

	/** The form in front; the one before it is paused, as the system would when another comes up. */
	private ActivityController<RegistrationActivity> front;

	/**
	 * The component name "test" comes back as the member's form type "fb-test" on the Facebook
	 * path.
	 */
	private RegistrationActivity openForm() {
		if (front != null) {
			front.pause().stop();
		}
		front = Robolectric.buildActivity(RegistrationActivity.class,
				new Intent(app, RegistrationActivity.class).putExtra(RegistrationActivity.EXTRA_COMPONENT_NAME, "test")).setup();
		return front.get();
	}

	/**
	 * The age spinner's position is age - 5, so age 30 selects position 25; gender position 1 is
	 * sent as "female".
	 */
	private static void fill(Activity form, String email, int age) {
		((EditText) form.findViewById(R.id.reg_first_name)).setText("Dana");
		((EditText) form.findViewById(R.id.reg_last_name)).setText("Reyes");
		((EditText) form.findViewById(R.id.reg_email)).setText(email);
		((EditText) form.findViewById(R.id.reg_password)).setText("secret1");
		((Spinner) form.findViewById(R.id.reg_gender)).setSelection(1);
		((Spinner) form.findViewById(R.id.reg_age)).setSelection(age - 5);
	}

	private void register(Activity form, String email, int age) throws Exception {
		fill(form, email, age);
		// Drains screens started earlier so one of them is not taken for the result of this click.
		while (shadowOf(form).getNextStartedActivity() != null) {
		}
		int before = ShadowToast.shownToastCount();
		form.findViewById(R.id.btn_register).performClick();
		// Waits for either outcome, a started screen or a new toast; peek leaves the intent for
		// the caller to read.
		Host.await(app, () -> shadowOf(form).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > before);
	}

	/**
	 * Consumes the next started screen; null when none was started.
	 */
	private static String nextScreen(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	private boolean hasRegistered() {
		return app.getSharedPreferences("Clay.RegistrationActivity", 0).getBoolean("hasRegistered", false);
	}

	@Test
	public void formRegistersAfterFetchingSettingsAndOpensDownloadPrompt() throws Exception {
		// A form opened from the upgrade interstitial shows the interstitial's title as its
		// header, with the body text visible.
		UpgradeInterstitial interstitial = Robolectric.buildActivity(UpgradeInterstitial.class).setup().get();
		interstitial.findViewById(calvivio.tictactoe.R.id.btn_upgrade).performClick();
		Activity form = Host.startNext(interstitial);
		TextView header = form.findViewById(R.id.engagement_header_text);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals(app.getString(calvivio.tictactoe.R.string.upgrade_dialog_title), header.getText().toString());
		assertEquals(View.VISIBLE, form.findViewById(R.id.engagement_body_text).getVisibility());
		CharSequence terms = ((TextView) form.findViewById(R.id.terms_and_conditions)).getText();
		assertEquals("By registering you agree to the terms of service.", terms.toString());
		URLSpan[] links = ((Spanned) terms).getSpans(0, terms.length(), URLSpan.class);
		assertEquals(1, links.length);
		assertEquals("http://www.zaltavan.com/terms", links[0].getURL());

		register(form, "dana@example.com", 30);
		Intent download = shadowOf(form).getNextStartedActivity();
		assertEquals(DownloadZaltaVanActivity.class.getName(), download.getComponent().getClassName());
		assertEquals("dana@example.com", download.getStringExtra("com.zaltavan.clay.extra.EMAIL"));
		assertTrue(hasRegistered());
		ZaltaVanApiServer.Member member = server.member("dana@example.com");
		assertEquals("female", member.gender);
		// The form type and conversion code record where the form was opened from.
		assertEquals("upgrade_interstitial", member.formType);
		assertEquals("calvivio.tictactoe", member.conversionCode);
		assertTrue(server.requests().indexOf("GET /mobile/settings/") < server.requests().indexOf("POST /mobile/register"));
	}

	@Test
	public void refusalsShowTheirToastAndStayOnTheForm() throws Exception {
		RegistrationActivity form = openForm();
		// Age 12 is refused on the device; nothing reaches the server.
		register(form, "young@example.com", 12);
		assertEquals(app.getString(R.string.clay_registration_error_too_young), ShadowToast.getTextOfLatestToast());
		assertNull(server.member("young@example.com"));

		register(openForm(), "taken@example.com", 20);
		assertNotNull(server.member("taken@example.com"));
		// Clearing the form's preferences lets the next form act as if this device had never
		// registered.
		app.getSharedPreferences("Clay.RegistrationActivity", 0).edit().clear().commit();
		form = openForm();
		register(form, "taken@example.com", 20);
		// The server's refusal text is shown as is, and the form keeps its input.
		assertEquals("Email address is already registered.", ShadowToast.getTextOfLatestToast());
		assertNull(nextScreen(form));
		assertFalse(form.isFinishing());
		assertEquals("taken@example.com", ((EditText) form.findViewById(R.id.reg_email)).getText().toString());
	}

	private void facebook(Activity form) throws Exception {
		while (shadowOf(form).getNextStartedActivity() != null) {
		}
		form.findViewById(R.id.register_facebook).performClick();
		Host.await(app, () -> shadowOf(form).peekNextStartedActivity() != null);
	}

	@Test
	public void facebookRegistersNewAccountsAndSignsInKnownOnes() throws Exception {
		// The Facebook stub signs in the account this property names.
		System.setProperty("stub.facebook.account", "ann@example.com");
		RegistrationActivity form = openForm();
		facebook(form);
		ZaltaVanApiServer.Member ann = server.member("ann@example.com");
		assertEquals("fb-token-ann", ann.fbAccessToken);
		assertEquals("fb-test", ann.formType);
		Intent download = shadowOf(form).getNextStartedActivity();
		assertEquals(DownloadZaltaVanActivity.class.getName(), download.getComponent().getClassName());
		assertEquals("ann@example.com", download.getStringExtra("com.zaltavan.clay.extra.EMAIL"));

		app.getSharedPreferences("Clay.RegistrationActivity", 0).edit().clear().commit();
		// Signing in a known account issues a new public key, which the app stores as its token
		// and then reports itself upgraded.
		String keyAtRegistration = ann.publicKey;
		form = openForm();
		facebook(form);
		assertEquals(DownloadZaltaVanActivity.class.getName(), nextScreen(form));
		assertFalse(keyAtRegistration.equals(ann.publicKey));
		assertEquals(ann.publicKey, app.getSharedPreferences("Clay.ZaltaVan", 0).getString("token", null));
		assertTrue(ZaltaVan.getInstance().isUpgraded());
	}

	@Test
	public void facebookCancelOrErrorLeavesTheFormAsItWas() throws Exception {
		// With no account the stub cancels; with an unknown one it reports a Facebook error.
		// Neither may show a dialog, start a screen or reach the server.
		for (String account : new String[] { null, "nobody@example.com" }) {
			if (account != null) {
				System.setProperty("stub.facebook.account", account);
			}
			RegistrationActivity form = openForm();
			fill(form, "dana@example.com", 30);
			form.findViewById(R.id.register_facebook).performClick();
			Host.await(app, () -> true);
			assertNull(ShadowAlertDialog.getLatestDialog());
			assertNull(nextScreen(form));
			assertFalse(form.isFinishing());
			assertEquals("dana@example.com", ((EditText) form.findViewById(R.id.reg_email)).getText().toString());
		}
		assertFalse(server.requests().contains("POST /mobile/facebook/authenticate"));
	}

	@Test
	public void locationIsMatchedToTheApiGeoIds() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled before the form opens, so the form asks for a location when it starts.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		RegistrationActivity form = openForm();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.78);
		here.setLongitude(-122.41);
		// The location is sent only after the form has requested the states list, so the match has
		// that list to work with.
		Host.await(app, () -> server.requests().contains("GET /mobile/geo/states/1"));
		shadowOf(lm).simulateLocation(here);
		// postalCode is private, so it is read by reflection until the location has been turned
		// into 94103.
		java.lang.reflect.Field postalCode = RegistrationActivity.class.getDeclaredField("postalCode");
		postalCode.setAccessible(true);
		Host.await(app, () -> {
			try {
				return "94103".equals(postalCode.get(form));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
		register(form, "geo@example.com", 30);
		ZaltaVanApiServer.Member member = server.member("geo@example.com");
		assertEquals(Integer.valueOf(1), member.country);
		assertEquals(Integer.valueOf(5), member.region);
		assertEquals("94103", member.zipcode);
	}

	@Test
	public void maintenanceIsAToastOnTheFormAndADialogOnTheFacebookPath() throws Exception {
		// The same maintenance text is a toast on the form path; on the Facebook path it is a
		// dialog whose neutral button closes the form.
		server.setMaintenance("Back at 5pm");
		RegistrationActivity form = openForm();
		register(form, "dana@example.com", 30);
		assertEquals("Back at 5pm", ShadowToast.getTextOfLatestToast());
		assertNull(server.member("dana@example.com"));

		System.setProperty("stub.facebook.account", "bob@example.com");
		RegistrationActivity fbForm = openForm();
		fbForm.findViewById(R.id.register_facebook).performClick();
		String maintenance = app.getString(R.string.clay_routine_maintenance);
		Host.await(app, () -> maintenance.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Back at 5pm", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(app.getMainLooper()).idle();
		assertTrue(fbForm.isFinishing());
	}

	@Test
	public void anHttpErrorOnFacebookSignInDoesNotBlockLaterRequests() throws Exception {
		server.setFailureStatus(500);
		System.setProperty("stub.facebook.account", "bob@example.com");
		RegistrationActivity form = openForm();
		form.findViewById(R.id.register_facebook).performClick();
		Host.await(app, () -> server.requests().contains("POST /mobile/facebook/authenticate"));
		assertNull(nextScreen(form));

		// Status 0 ends the forced failures, so this registration must go through despite the
		// earlier 500.
		server.setFailureStatus(0);
		form = openForm();
		register(form, "dana@example.com", 30);
		assertEquals(DownloadZaltaVanActivity.class.getName(), nextScreen(form));
	}

	@Test
	public void withoutNetworkNothingIsSent() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the click must send nothing, even after a delay for any posted
		// or retried work.
		shadowOf(cm).setActiveNetworkInfo(null);
		RegistrationActivity form = openForm();
		fill(form, "dana@example.com", 30);
		form.findViewById(R.id.btn_register).performClick();
		Host.await(app, () -> true);
		Thread.sleep(300);
		Host.await(app, () -> true);
		assertFalse(server.requests().contains("POST /mobile/register"));
		assertNull(nextScreen(form));
	}

	@Test
	public void anApiErrorOnFacebookSignInIsShownAndEndsTheProgress() throws Exception {
		RegistrationActivity form = openForm();
		// The dialog opened here is the one the error must close.
		form.showDialog(1);
		Intent facebookAuth = new Intent().putExtra(Session.EXTRA_TYPE, Session.REQ_TYPE_AUTH_FACEBOOK).putExtra(Session.EXTRA_REQUEST_ID, "1");
		// The completion is delivered directly with an API error; idling runs the posted toast.
		Session.onServiceOperationComplete(facebookAuth, 200, "OK", null, new ApiMethod.ApiError(null, "Account suspended."));
		shadowOf(app.getMainLooper()).idle();
		assertEquals("Account suspended.", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void facebookResultWithANullMemberDataKeepsItsOtherFields() throws Exception {
		JsonParser jp = new JsonFactory().createJsonParser("{\"memberData\":null,\"firstName\":\"Ann\",\"result\":false}");
		jp.nextToken();
		ApiMethod method = new ApplicationSettingsMethod(new Intent(), ApplicationSettings.getSettingsRequestSettings("https://h/", null), null);
		FacebookAuthResult[] result = new FacebookAuthResult[1];
		// Parsing on a daemon thread joined for at most 5 s turns a parser that never returns into
		// a failed assertion instead of a hung run.
		Thread parse = new Thread(() -> {
			try {
				result[0] = FacebookAuthResult.parseJson(jp, method);
			} catch (Throwable e) {
			}
		});
		parse.setDaemon(true);
		parse.start();
		parse.join(5000);
		assertNotNull(result[0]);
		assertEquals("Ann", result[0].getFirstName());
		assertFalse(result[0].isAuthenticated());
	}
}
