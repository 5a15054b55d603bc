package com.zaltavan.flock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.zaltavan.flock.api.Flock;
import com.zaltavan.flock.internal.BackgroundService;
import com.zaltavan.flock.internal.ITCPService;
import com.zaltavan.flock.internal.ITCPServiceCallback;
import com.zaltavan.flock.internal.tools.GroupSelectDialog;
import com.zaltavan.flock.internal.tools.Request;
import com.zaltavan.flock.internal.tools.RequestDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FlockPartsTest {

	@Test
	public void decoderJoinsSplitFramesAndSeparatesJoinedOnes() throws Exception {
		// Padding of 200 characters pushes the payload past 127 bytes.
		JSONObject match = new JSONObject().put("opp_username", "Ann").put("pad", new String(new char[200]).replace('\0', 'x'));
		byte[] first = new Request(10, match).encode();
		byte[] second = new Request(2).encode();
		// A payload over 127 bytes takes a two-byte length.
		assertEquals((byte) 0x81, first[1]);

		RequestDecoder decoder = new RequestDecoder();
		// Five bytes are not a whole frame, so nothing is returned yet and the bytes are kept.
		assertNull(decoder.update(Arrays.copyOfRange(first, 0, 5)));
		// The rest of the first frame followed by the whole second one, so a single update must
		// return both.
		byte[] rest = new byte[first.length - 5 + second.length];
		System.arraycopy(first, 5, rest, 0, first.length - 5);
		System.arraycopy(second, 0, rest, first.length - 5, second.length);
		List<Request> decoded = decoder.update(rest);
		assertEquals(2, decoded.size());
		assertEquals(10, decoded.get(0).type);
		assertEquals("Ann", decoded.get(0).payload.getString("opp_username"));
		assertEquals(2, decoded.get(1).type);
		assertNull(decoded.get(1).payload);
	}

	@Test
	public void decoderDropsAFrameThatIsNotJsonAndGoesOn() throws Exception {
		RequestDecoder decoder = new RequestDecoder();
		// Read as type 10 with a 3-byte body "abc", which is not JSON; the frame is dropped, and
		// the next one still decodes.
		assertNull(decoder.update(new byte[] { 10, 3, 'a', 'b', 'c' }));
		List<Request> decoded = decoder.update(new Request(2).encode());
		assertEquals(1, decoded.size());
		assertEquals(2, decoded.get(0).type);
	}

	@Test
	public void groupSelectEnablesConnectOnlyWithAGroupChecked() {
		Application app = RuntimeEnvironment.getApplication();
		final List<String> joined = new ArrayList<String>();
		new GroupSelectDialog(app, "Groups", new String[] { "a", "b", "c" }, null, new GroupSelectDialog.OnGroupSelectFinishedCallback() {
			public void onFinished(String groups, boolean[] selected) {
				joined.add(groups);
			}

			public void onCancelled() {
			}
		}).show();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		shadowOf(app.getMainLooper()).idle();
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(app.getMainLooper()).idle();
		// Checked groups come back comma-joined, with a trailing comma.
		assertEquals(Arrays.asList("b,c,"), joined);
	}

	@Test
	public void aRefusedCallbackLeavesFlockUnbound() {
		Application app = RuntimeEnvironment.getApplication();
		// The bind intent names the service by action within this app's package; Robolectric
		// answers it with the refusing binder.
		Intent intent = new Intent(app.getPackageName() + ".BackgroundService").setPackage(app.getPackageName());
		ITCPService.Stub refusing = new BackgroundServiceWithoutCallbacks();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, BackgroundService.class), refusing);
		final boolean[] engine = { false };
		Flock flock = new Flock(app, () -> engine[0] = true);
		// Before the bind completes the calls refuse.
		assertFalse(flock.setMatchInfo("Ann", 1, 25, 0));
		assertFalse(flock.joinGame());
		assertFalse(flock.cancelJoinGame());
		assertFalse(flock.quitGame());
		// Once the bind completes with callback id 0, Flock stays unbound: the engine callback
		// never runs and every call still refuses.
		shadowOf(app.getMainLooper()).idle();
		assertFalse(engine[0]);
		assertFalse(flock.prioritizeActivity());
		assertFalse(flock.connect("localhost", 1));
	}

	/** A service whose binder hands out callback id 0, as on a failed registration. */
	private static final class BackgroundServiceWithoutCallbacks extends ITCPService.Stub {
		public int registerCallback(ITCPServiceCallback cb) {
			return 0;
		}

		public void unregisterCallback(ITCPServiceCallback cb) {
		}

		public boolean prioritizeCallback(int callbackId) {
			return true;
		}

		public boolean isConnected() {
			return false;
		}

		public boolean isConnecting() {
			return false;
		}

		public void connect(String host, int port) {
			// Throws so that a connect forwarded by an unbound Flock fails the test.
			throw new AssertionError("an unbound Flock must not connect");
		}

		public void disconnect() {
		}

		public boolean sendGameState(String msg) {
			return false;
		}

		public boolean sendChatmessage(String msg) {
			return false;
		}

		public void setMatchInfos(String gameId, String username, int gender, int age, int oppGender, int oppAgeMin, int oppAgeMax) {
		}

		public String getOpponentInfo(String key) {
			return null;
		}

		public void joinGame() {
		}

		public void cancelJoinGame() {
		}

		public void quitGame() {
		}

		public void startTurn(int seconds) {
		}

		public void endTurn() {
		}

		public String getLastUsedFmsInstance() {
			return null;
		}
	}
}
