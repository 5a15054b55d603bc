package com.quanoria.uv.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quanoria.uv.stream.support.AbstractMediaStreamController;
import com.quanoria.uv.stream.support.FlvFileMediaStream;
import com.quanoria.uv.stream.support.MediaStreamController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FLV files written from the FLV specification, read by FlvFileMediaStream and played by MediaStreamController. */
public class FlvTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An FLV tag with its PreviousTagSize. */
	private static void tag(DataOutputStream out, int type, long timestamp, byte[] body) throws IOException {
		// The tag header is 11 bytes: type, a 24-bit DataSize, a 24-bit timestamp, its extended
		// upper byte, then a 24-bit StreamID.
		out.writeByte(type);
		// DataSize is 24 bits, written as the high byte here and the low 16 bits next.
		out.writeByte(body.length >> 16);
		out.writeShort(body.length);
		// Lower 24 bits of the timestamp; bits 24 to 31 go into TimestampExtended, so 0x1000010
		// writes 0x000010 here and 1 two lines down.
		out.writeByte((int) (timestamp >> 16));
		out.writeShort((int) timestamp);
		out.writeByte((int) (timestamp >> 24)); // TimestampExtended
		out.writeByte(0); // StreamID
		out.writeShort(0);
		out.write(body);
		// PreviousTagSize counts the 11-byte header plus the body, e.g. 13 for the two-byte bodies
		// below.
		out.writeInt(11 + body.length);
	}

	/** Header, onMetaData {duration: 2.5, width: 320}, then audio (8) and video (9) tags: type, timestamp, type, timestamp... with body {n}. */
	private static byte[] flv(long... tags) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("FLV");
		// Version 1, flags 0x05 for audio and video present, header length 9, then
		// PreviousTagSize0 of 0.
		out.writeByte(1);
		out.writeByte(0x05);
		out.writeInt(9);
		out.writeInt(0);

		ByteArrayOutputStream meta = new ByteArrayOutputStream();
		DataOutputStream m = new DataOutputStream(meta);
		// AMF0 string marker then the name; for ASCII, writeUTF's two-byte length prefix is the
		// AMF0 short string.
		m.writeByte(0x02);
		m.writeUTF("onMetaData");
		// ECMA array of two entries; each key is a length-prefixed name without a marker, each
		// value a number (0x00) holding a double.
		m.writeByte(0x08);
		m.writeInt(2);
		m.writeUTF("duration");
		m.writeByte(0x00);
		m.writeDouble(2.5);
		m.writeUTF("width");
		m.writeByte(0x00);
		m.writeDouble(320);
		// An empty key followed by 0x09 closes the array.
		m.writeShort(0);
		m.writeByte(0x09);
		// Type 18 is script data.
		tag(out, 18, 0, meta.toByteArray());

		for (int i = 0; i < tags.length; i += 2) {
			// The body is the pair's index and the low byte of its timestamp: index 6 at 33 gives
			// [6, 33], and 0x1000010 gives [10, 16].
			tag(out, (int) tags[i], tags[i + 1], new byte[] { (byte) i, (byte) tags[i + 1] });
		}
		return bytes.toByteArray();
	}

	private File write(byte[] data) throws IOException {
		File f = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	private static String describe(String kind, MediaData d) {
		return kind + " " + d.timestamp + "/" + d.rtime + " " + Arrays.toString(d.data.toByteArray());
	}

	/** Logs what a stream hands over. */
	private static class Recorder extends IMediaStream.ListenerAdapter {
		final List<String> events = new ArrayList<String>();
		Exception error;

		@Override public void onAudioData(MediaData data) { events.add(describe("audio", data)); }
		@Override public void onVideoData(MediaData data) { events.add(describe("video", data)); }
		@Override public void onEnd(long timestamp) { events.add("end " + timestamp); }
		@Override public void onException(long timestamp, Exception e) { events.add("exception " + timestamp); error = e; }
		@Override public void onNotify(Object... values) {
			Map<?, ?> map = (Map<?, ?>) values[1];
			events.add("notify " + values[0] + " " + map.get("duration") + " " + map.get("width"));
		}
	}

	private static Recorder readAll(File f) throws Exception {
		FlvFileMediaStream stream = new FlvFileMediaStream(f);
		Recorder r = new Recorder();
		// retrieve returns false once the end or an error has been handed over.
		while (stream.retrieve(r)) {
		}
		stream.release();
		return r;
	}

	@Test
	public void readsTagsInOrder() throws Exception {
		Recorder r = readAll(write(flv(8, 0, 9, 0, 8, 40, 9, 33, 8, 63, 9, 0x1000010L)));
		// After "/" is the gap to the previous tag of the same kind: audio 63 after audio 40 gives
		// 23, video 16777232 after 33 gives 16777199, which shows the extended byte is read.
		assertEquals(Arrays.asList(
				"notify onMetaData 2.5 320",
				"audio 0/0 [0, 0]",
				"video 0/0 [2, 0]",
				"audio 40/40 [4, 40]",
				"video 33/33 [6, 33]",
				"audio 63/23 [8, 63]",
				"video 16777232/16777199 [10, 16]",
				"end 16777232"), r.events);
	}

	@Test
	public void truncatedOrForeignFileFails() throws Exception {
		byte[] whole = flv(8, 0, 9, 40);
		// Cutting 6 bytes drops the last tag's two-byte body and its PreviousTagSize but leaves
		// its header.
		Recorder r = readAll(write(Arrays.copyOf(whole, whole.length - 6)));
		// The exception carries 0, the timestamp of the last tag handed over, not the 40 of the
		// cut tag.
		assertEquals(Arrays.asList("notify onMetaData 2.5 320", "audio 0/0 [0, 0]", "exception 0"), r.events);
		assertTrue(r.error instanceof EOFException);

		try {
			// A file without the FLV signature is rejected on opening, before any retrieve.
			new FlvFileMediaStream(write("<html>not a video</html>".getBytes("UTF-8")));
			fail("not FLV");
		} catch (IOException expected) {
		}
	}

	/** Logs what a controller plays. */
	private static class Player implements AbstractMediaStreamController.IListener {
		final List<String> data = Collections.synchronizedList(new ArrayList<String>());
		final List<Long> times = Collections.synchronizedList(new ArrayList<Long>());
		final CountDownLatch stopped = new CountDownLatch(1);
		final CountDownLatch twoPlayed = new CountDownLatch(2);

		@Override public void onStart(long time, IMediaStream stream) {}
		/**
		 * Only a stop that names a stream counts.
		 */
		@Override public void onStop(long time, IMediaStream stream) { if (stream != null) stopped.countDown(); }
		@Override public void onRelease(long time) {}
		@Override public void onAudioData(long time, MediaData d) { played(time, describe("audio", d)); }
		@Override public void onVideoData(long time, MediaData d) { played(time, describe("video", d)); }
		@Override public void onException(long timestamp, IMediaStream stream, Exception e) { data.add("exception " + e); }
		@Override public void onTimeout(long timestamp, IMediaStream stream, long time) {}

		private void played(long time, String what) {
			times.add(time);
			// Keeps kind and timestamp only, so the lists compare without rtime or body.
			data.add(what.substring(0, what.indexOf('/')));
			twoPlayed.countDown();
		}
	}

	/**
	 * Timestamps run from 0 to 300 ms.
	 */
	private static final long[] PLAYED = { 8, 0, 9, 0, 8, 100, 9, 150, 8, 200, 9, 250, 8, 300 };

	@Test
	public void controllerPacesByTimestamp() throws Exception {
		FlvFileMediaStream stream = new FlvFileMediaStream(write(flv(PLAYED)));
		MediaStreamController controller = new MediaStreamController(500, 0, 0);
		Player p = new Player();
		controller.addListener(p);
		controller.play(stream, -1);
		assertTrue(p.stopped.await(5, TimeUnit.SECONDS));
		controller.release();
		stream.release();

		assertEquals(Arrays.asList("audio 0", "video 0", "audio 100", "video 150", "audio 200", "video 250", "audio 300"), p.data);
		// 250 rather than 300 leaves 50 ms of slack; delivering every tag at once would give about
		// 0.
		assertTrue("paced: " + p.times, p.times.get(6) - p.times.get(0) >= 250);
	}

	@Test
	public void releaseStopsDelivery() throws Exception {
		FlvFileMediaStream stream = new FlvFileMediaStream(write(flv(PLAYED)));
		MediaStreamController controller = new MediaStreamController(500, 0, 0);
		Player p = new Player();
		controller.addListener(p);
		controller.play(stream, -1);
		// The two tags at 0 arrive at once and the next is due 100 ms later, so release lands
		// before it.
		assertTrue(p.twoPlayed.await(5, TimeUnit.SECONDS));
		controller.release();
		// 500 ms outlasts the remaining 300 ms of timestamps, so a delivery after release would
		// show up.
		Thread.sleep(500);
		stream.release();

		assertEquals(Arrays.asList("audio 0", "video 0"), p.data);
	}

	@Test
	public void playingTheSameStreamAgainKeepsOnePass() throws Exception {
		FlvFileMediaStream stream = new FlvFileMediaStream(write(flv(PLAYED)));
		MediaStreamController controller = new MediaStreamController(500, 0, 0);
		AtomicInteger stops = new AtomicInteger();
		Player p = new Player() {
			@Override public void onStop(long time, IMediaStream s) { if (s != null) stops.incrementAndGet(); super.onStop(time, s); }
		};
		controller.addListener(p);
		controller.play(stream, -1);
		// A second play of the same stream is expected neither to restart nor to add a pass.
		controller.play(stream, -1);
		assertTrue(p.stopped.await(5, TimeUnit.SECONDS));
		// Gives a second pass time to start before counting.
		Thread.sleep(300);
		controller.release();
		stream.release();

		assertEquals(1, stops.get());
		assertEquals(7, p.data.size());
	}
}
