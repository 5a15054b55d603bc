package calvivio.tictactoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.quanoria.uv.client.NetConnection;
import com.zaltavan.flock.api.Flock;
import com.zaltavan.flock.internal.BackgroundService;
import com.zaltavan.flock.internal.MatchInfo;
import com.zaltavan.flock.internal.rtmp.MessageBridgeClient;
import com.zaltavan.flock.internal.rtmp.NetConnStatusListener;
import com.zaltavan.flock.internal.tools.Request;
import com.zaltavan.flock.internal.tools.RequestDecoder;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import apistub.ZaltaVanApiServer;
import flockstub.FlockServer;
import rtmpstub.MessageBridgeServer;

/**
 * Exercises live play against local stubs: the API on port 443, the message bridge on a free port,
 * and the Flock server with its endpoint on 80. Each test gets a fresh set.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayLiveTest {
	private Application app;
	private MessageBridgeServer bridge;
	private FlockServer flockServer;
	private ZaltaVanApiServer api;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.prepare(app);
		api = new ZaltaVanApiServer(443);
		api.start();
		// Port 0 lets the system pick a free port. The bridge is started before the Flock server
		// that is built on it.
		bridge = new MessageBridgeServer(0);
		bridge.start();
		flockServer = new FlockServer(bridge);
		flockServer.start();
		flockServer.startEndpoint(80);
	}

	@After
	public void tearDown() throws Exception {
		Host.settle(app);
		api.stop();
		flockServer.stop();
		bridge.stop();
	}

	private FrontActivity front() {
		FrontActivity front = Robolectric.buildActivity(FrontActivity.class).setup().get();
		// Runs work that the activity's start-up posted to the main looper, so the test clicks on
		// a ready screen.
		shadowOf(app.getMainLooper()).idle();
		return front;
	}

	/**
	 * Collects the non-empty messages of every alert shown so far, including dismissed ones.
	 * ProgressDialog is an AlertDialog subclass, so it is excluded explicitly to keep the search
	 * spinner out.
	 */
	private static List<String> messages() {
		List<String> shown = new ArrayList<String>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && shadowOf((AlertDialog) d).getMessage() != null
					&& shadowOf((AlertDialog) d).getMessage().length() > 0) {
				shown.add(shadowOf((AlertDialog) d).getMessage().toString());
			}
		}
		return shown;
	}

	/** Presses Play live and fills in the match settings: gender 0 guy, 1 girl; wanted 0 both, 1 guys, 2 girls. */
	private void playLive(FrontActivity front, String name, int gender, int age, int wanted) throws Exception {
		// Counting the dialogs first makes the wait end on the new settings dialog rather than on
		// one shown earlier.
		int before = ShadowDialog.getShownDialogs().size();
		front.findViewById(R.id.button1).performClick();
		Host.await(app, () -> ShadowDialog.getShownDialogs().size() > before);
		// The age spinner starts at 5, so age 25 is position 20.
		AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) settings.findViewById(R.id.etName)).setText(name);
		((Spinner) settings.findViewById(R.id.spGender)).setSelection(gender);
		((Spinner) settings.findViewById(R.id.spAge)).setSelection(age - 5);
		((Spinner) settings.findViewById(R.id.spOpponentGender)).setSelection(wanted);
		settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Returns only once the Flock stub has logged the player as waiting, so a second player
		// cannot arrive first.
		Host.await(app, () -> flockServer.log().contains("waiting " + name));
	}

	@Test
	public void twoPlayersAreMatchedAndSeeEachOther() throws Exception {
		playLive(front(), "Ann", 1, 25, 0);
		// Both players run in the same app, so a new Flock service is started before Bob searches.
		Host.newFlockService(app);
		playLive(front(), "Bob", 0, 30, 0);
		// Once matched, each side shows an alert with the opponent's name and age.
		Host.await(app, () -> messages().contains("Ann (25)") && messages().contains("Bob (30)"));
	}

	@Test
	public void maintenanceShowsTheMessageAndConnectsNothing() throws Exception {
		flockServer.setMaintenance(true);
		front().findViewById(R.id.button1).performClick();
		Host.await(app, () -> messages().contains(app.getString(R.string.play_live_in_maintenance)));
		// An empty log means no client reached the Flock stub at all.
		assertTrue(flockServer.log().isEmpty());
	}

	@Test
	public void cancellingTheSearchSendsCancel() throws Exception {
		playLive(front(), "Cy", 0, 20, 0);
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
		// Lets the cancel click's posted work run before the stub is checked.
		shadowOf(app.getMainLooper()).idle();
		assertTrue(flockServer.awaitLog("cancel Cy", 5000));
		assertTrue(flockServer.waiting().isEmpty());
		assertTrue(messages().isEmpty());
	}

	/** A player of the live-match API: Flock over its own BackgroundService, its events recorded. */
	private List<String> player(Flock flock, String name) throws Exception {
		// The listener may fire off the test thread while Host.await reads the list, hence a
		// concurrent list.
		List<String> events = new CopyOnWriteArrayList<String>();
		flock.setOnEventListener((status, sender, data) -> events.add(status + ":" + data));
		shadowOf(app.getMainLooper()).idle();
		flock.connect("localhost", flockServer.getPort());
		Host.await(app, () -> events.contains("CONNECTION_FLOCK_ESTABLISHED:Connected to Flock server"));
		flock.setMatchInfo(name, 1, 25, 0);
		flock.joinGame();
		return events;
	}

	/** The other player, speaking the protocol through the project's Request and NetConnection classes. */
	private static final class Opponent implements BackgroundService.FmsEventListener {
		final List<String> events = new CopyOnWriteArrayList<String>();
		final Socket socket;
		final NetConnection nc = new NetConnection();

		Opponent(int flockPort) throws Exception {
			socket = new Socket("localhost", flockPort);
			socket.getOutputStream().write(new Request(10, new MatchInfo("calvivio.tictactoe", "Bob", 0, 30, 0, 18, 200).info).encode());
			RequestDecoder decoder = new RequestDecoder();
			InputStream in = socket.getInputStream();
			List<Request> match;
			// Feeds the decoder one byte at a time until it returns a complete request.
			while ((match = decoder.update((byte) in.read())) == null) {
			}
			JSONObject m = match.get(0).payload;
			nc.client(new MessageBridgeClient(nc, this));
			nc.addEventListener(new NetConnStatusListener(this));
			nc.connect("rtmp://" + m.getJSONObject("rtmp").getString("server") + "/MessageBridge/inst_" + m.getJSONObject("rtmp").getString("appInstId"),
					m.getString("id"), m.getString("recipient"));
		}

		/**
		 * Events are recorded as "code:info". The tests see 5 for a game-state message and 6 for a
		 * quit.
		 */
		public void onFMSEvent(int event, String info) {
			events.add(event + ":" + info);
		}

		void say(String text) {
			nc.call("sendToOthers", null, "receiveMessageFromOpponent", text);
		}
	}

	/** A match between Ann, through Flock, and Bob, through the protocol classes. */
	private final class Match {
		final Flock flock = new Flock(app);
		final List<String> events;
		final Opponent bob;

		Match() throws Exception {
			events = player(flock, "Ann");
			bob = new Opponent(flockServer.getPort());
			Host.await(app, () -> events.stream().anyMatch(e -> e.startsWith("GAME_STARTS")));
			assertEquals("Bob", flock.getOpponentInfo("username"));
		}
	}

	@Test
	public void liveMatchApiCarriesMessagesTurnsAndQuits() throws Exception {
		Match m = new Match();
		Flock flock = m.flock;
		List<String> events = m.events;
		Opponent bob = m.bob;

		assertTrue(flock.sendGameState("x at 0,2"));
		Host.await(app, () -> bob.events.contains("5:x at 0,2"));
		// The ping goes first, so by the time the second message arrives the ping has had its
		// chance to show up as NEW_MESSAGE.
		bob.say("__ping");
		bob.say("o at 1,1");
		Host.await(app, () -> events.contains("NEW_MESSAGE:o at 1,1"));
		assertFalse(events.contains("NEW_MESSAGE:__ping"));

		// A turn started with 1 expires on its own. The 1500 ms sleep below outlasts it, so an
		// expiry that endTurn failed to cancel would be recorded.
		flock.startTurn(1);
		Host.await(app, () -> events.contains("TURN_EXPIRED:null"));
		events.clear();
		flock.startTurn(1);
		flock.endTurn();
		Thread.sleep(1500);
		Host.await(app, () -> true);
		assertFalse(events.contains("TURN_EXPIRED:null"));

		flock.quitGame();
		Host.await(app, () -> bob.events.contains("6:null"));
	}

	@Test
	public void aSilentOrGoneOpponentHasQuit() throws Exception {
		Match silent = new Match();
		// Sixteen seconds of looper time without a word from Bob count as a quit.
		shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(16));
		Host.await(app, () -> silent.events.contains("OPPONENT_QUIT:null"));

		Host.newFlockService(app);
		Match gone = new Match();
		// Closing Bob's connection without quitting must also read as a quit.
		gone.bob.nc.close();
		Host.await(app, () -> gone.events.contains("OPPONENT_QUIT:null"));
	}

	@Test
	public void aMatchJoinedSoonAfterTheLastKeepsItsOpponent() throws Exception {
		Match m = new Match();
		// The 10 s here plus the 6 s below make the same 16 s that ends a silent match. Rejoining
		// must restart that count.
		shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(10));
		m.events.clear();
		m.flock.joinGame();
		new Opponent(flockServer.getPort());
		Host.await(app, () -> m.events.stream().anyMatch(e -> e.startsWith("GAME_STARTS")));
		shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Host.await(app, () -> true);
		assertFalse(m.events.contains("OPPONENT_QUIT:null"));
	}

	@Test
	public void anUnreachableFlockServerFailsThenCloses() throws Exception {
		// Reserves a free port and closes it again, so the connect finds nothing listening there.
		int unused;
		try (ServerSocket s = new ServerSocket(0)) {
			unused = s.getLocalPort();
		}
		Flock flock = new Flock(app);
		List<String> events = new CopyOnWriteArrayList<String>();
		flock.setOnEventListener((status, sender, data) -> events.add(status.name()));
		shadowOf(app.getMainLooper()).idle();
		flock.connect("localhost", unused);
		Host.await(app, () -> events.contains("CONNECTION_FLOCK_CLOSED"));
		// Exactly two events: the failure, then the close.
		assertEquals(2, events.size());
		assertEquals("CONNECTION_FLOCK_FAILED", events.get(0));
	}
}
