package com.quanoria.uv.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanoria.uv.Responder;
import com.quanoria.uv.connection.Connection;
import com.quanoria.uv.rtmpt.HttpTunnel;
import com.quanoria.uv.rtmpt.RtmptConnection;
import com.zaltavan.flock.internal.BackgroundService;
import com.zaltavan.flock.internal.rtmp.MessageBridgeClient;
import com.zaltavan.flock.internal.rtmp.NetConnStatusListener;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rtmpstub.MessageBridgeServer;

/** Under Robolectric, for the app's classes that log through android.util.Log. */
@RunWith(RobolectricTestRunner.class)
public class NetConnectionTest {
	private MessageBridgeServer server;

	@Before
	public void setUp() throws Exception {
		server = new MessageBridgeServer(0);
		server.start();
		server.allow("token-1", "u1");
		server.allow("token-2", "u2");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String url(int room) {
		return "rtmp://localhost:" + server.getPort() + "/MessageBridge/inst_" + room;
	}

	/** Records every status code and every MessageBridge event as "event:data". */
	private static final class Recorder implements INetConnection.IListener, BackgroundService.FmsEventListener {
		final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();

		public void onNetStatus(INetConnection source, Map<String, Object> info) {
			seen.add(String.valueOf(info.get("code")));
		}

		public void onAsyncError(INetConnection source, String message, Exception e) {
		}

		public void onIOError(INetConnection source, String message) {
		}

		public void onSecurityError(INetConnection source, String message) {
		}

		public void onFMSEvent(int event, String data) {
			seen.add(event + ":" + data);
		}

		/** Waits for the entry, skipping others; fails after five seconds. */
		void await(String expected) throws InterruptedException {
			for (String s; (s = seen.poll(5, TimeUnit.SECONDS)) != null;) {
				if (s.equals(expected)) {
					return;
				}
			}
			throw new AssertionError("never saw " + expected);
		}
	}

	private static NetConnection open(String url, Recorder recorder, boolean asTheApp, String token, String user) {
		NetConnection nc = new NetConnection();
		nc.addEventListener(recorder);
		if (asTheApp) {
			nc.client(new MessageBridgeClient(nc, recorder));
			nc.addEventListener(new NetConnStatusListener(recorder));
		}
		nc.connect(url, token, user);
		return nc;
	}

	@Test
	public void connectSucceedsOrIsRejectedOrFails() throws Exception {
		Recorder ok = new Recorder();
		NetConnection nc = open(url(1), ok, false, "token-1", "u1");
		ok.await("NetConnection.Connect.Success");
		nc.close();

		Recorder refused = new Recorder();
		NetConnection rejected = open(url(1), refused, false, "wrong-token", "u1");
		refused.await("NetConnection.Connect.Rejected");
		rejected.close();

		int unused;
		try (ServerSocket s = new ServerSocket(0)) {
			unused = s.getLocalPort();
		}
		Recorder none = new Recorder();
		open("rtmp://localhost:" + unused + "/MessageBridge/inst_1", none, false, "token-1", "u1");
		none.await("NetConnection.Connect.Failed");
	}

	/** Connect as the app does, call both ways, close: the scenario every transport must carry. */
	private void scenario(String url) throws Exception {
		Recorder app = new Recorder();
		NetConnection nc = open(url, app, true, "token-1", "u1");
		app.await("4:1");
		app.await("1:0");

		BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
		Responder responder = new Responder() {
			public void onResult(Object result) {
				answers.add(result);
			}

			public void onStatus(Map<String, Object> status) {
				answers.add(status.get("code"));
			}
		};
		nc.call("echo", responder, "ping");
		assertEquals("ping", answers.poll(5, TimeUnit.SECONDS));
		nc.call("noSuchMethod", responder);
		assertEquals("NetConnection.Call.Failed", answers.poll(5, TimeUnit.SECONDS));
		assertTrue(server.awaitLog("pong u1", 5000));
		nc.close();
		assertTrue(server.awaitLog("disconnect u1", 5000));
	}

	@Test
	public void callsGoBothWays() throws Exception {
		scenario(url(2));
	}

	@Test
	public void theScenarioRunsTunnelledAndEncrypted() throws Exception {
		scenario("rtmpt://localhost:" + server.startTunnel() + "/MessageBridge/inst_4");
		scenario("rtmpe://localhost:" + server.getPort() + "/MessageBridge/inst_5");
		assertTrue(server.log().contains("rtmpe handshake"));
	}

	@Test
	public void swfVerificationAcceptsOnlyTheRightHash() throws Exception {
		byte[] hash = new byte[32];
		hash[0] = 7;
		server.expectSwf(hash, 12339);
		Recorder app = new Recorder();
		NetConnection nc = new NetConnection();
		nc.addEventListener(app);
		nc.configuration().put("swfHash", hash);
		nc.configuration().put("swfSize", 12339);
		nc.connect(url(6), "token-1", "u1");
		app.await("NetConnection.Connect.Success");
		assertTrue(server.awaitLog("swf verified u1", 5000));
		nc.close();

		NetConnection wrong = new NetConnection();
		wrong.configuration().put("swfHash", new byte[32]);
		wrong.configuration().put("swfSize", 12339);
		wrong.connect(url(6), "token-2", "u2");
		assertTrue(server.awaitLog("swf rejected u2", 5000));
		wrong.close();
	}

	@Test
	public void twoPlayersExchangeMessagesAndSeeTheOtherLeave() throws Exception {
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		NetConnection one = open(url(3), first, true, "token-1", "u1");
		first.await("4:1");
		NetConnection two = open(url(3), second, true, "token-2", "u2");
		second.await("4:2");
		second.await("1:1");
		first.await("1:1");

		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 700; i++) {
			longText.append("move ").append(i).append(';');
		}
		one.call("sendToOthers", null, "receiveMessageFromOpponent", longText.toString());
		second.await("5:" + longText);
		two.call("sendToOthers", null, "receiveMessageFromOpponent", "x at 1,1");
		first.await("5:x at 1,1");

		two.close();
		two.close();
		first.await("2:2");
		first.await("6:null");
		List<String> log = server.log();
		assertTrue(log.contains("disconnect u2"));
		assertTrue(server.awaitLog("disconnect u1", 5000));
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n';) {
			line.write(b);
		}
		return line.toString("US-ASCII").trim();
	}

	@Test
	public void tunnelReadsAClientIdSentInTwoParts() throws Exception {
		BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
		try (ServerSocket listen = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = listen.accept()) {
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					for (int n = 0; n < 2; n++) {
						requests.add(line(in));
						int length = 0;
						for (String h; !(h = line(in)).isEmpty();) {
							length = h.startsWith("Content-Length:") ? Integer.parseInt(h.substring(15).trim()) : length;
						}
						in.skip(length);
						out.write((n == 0 ? "HTTP/1.1 200 OK\r\nContent-Length: 6\r\n\r\nab" : "HTTP/1.1 200 OK\r\nContent-Length: 1\r\n\r\n\u0001").getBytes("US-ASCII"));
						out.flush();
						if (n == 0) {
							Thread.sleep(200);
							out.write("cdef".getBytes("US-ASCII"));
						}
					}
				} catch (Exception e) {
				}
			}).start();
			new RtmptConnection(null, new HashMap<String, Object>(), false, "localhost", listen.getLocalPort())
					.addListener(new Connection.ConnectionListenerAdapter());
		}
		assertEquals("POST /open/1 HTTP/1.1", requests.poll(5, TimeUnit.SECONDS));
		assertEquals("POST /idle/abcdef/0 HTTP/1.1", requests.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void tunnelDeliversTheAnswerToEveryWrite() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			byte[] answer = exchange.getRequestURI().getPath().startsWith("/send") ? new byte[] { 1, body[0] }
					: exchange.getRequestURI().getPath().startsWith("/open") ? "s1".getBytes("US-ASCII") : new byte[] { 1 };
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		http.start();
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		try {
			HttpTunnel tunnel = new HttpTunnel(executor, new HashMap<String, Object>(), false, "localhost", http.getAddress().getPort());
			BlockingQueue<Integer> answers = new LinkedBlockingQueue<Integer>();
			tunnel.addListener(new Connection.ConnectionListenerAdapter() {
				@Override public void onData(InputStream in, int length) {
					try {
						for (int i = 0; i < length; i++) {
							answers.add(in.read());
						}
					} catch (IOException e) {
						throw new AssertionError(e);
					}
				}
			});
			tunnel.getOutputStream().write(new byte[] { 7 }, 0, 1);
			tunnel.getOutputStream().write(new byte[] { 8 }, 0, 1);
			tunnel.start();
			assertEquals(Integer.valueOf(7), answers.poll(5, TimeUnit.SECONDS));
			assertEquals(Integer.valueOf(8), answers.poll(5, TimeUnit.SECONDS));
		} finally {
			executor.shutdownNow();
			http.stop(0);
		}
	}
}
