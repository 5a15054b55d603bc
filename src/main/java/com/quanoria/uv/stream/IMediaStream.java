package com.quanoria.uv.stream;

/**
 * A source of media: each {@link #retrieve(IListener)} call hands at most one item (audio, video,
 * script data) to the listener, or reports the end or an error.
 */
public interface IMediaStream {

	/**
	 * Receives what a stream retrieves.
	 */
	interface IListener {
		/**
		 * Called at most once per retrieve, with the one item that call delivered.
		 */
		void onAudioData(MediaData data);

		void onVideoData(MediaData data);

		/** The stream has no more data; timestamp is that of the last item read. */
		void onEnd(long timestamp);

		/**
		 * After this, retrieve returns false, as its contract states.
		 */
		void onException(long timestamp, Exception exception);

		/** No data came for time milliseconds. */
		void onTimeout(long timestamp, long time);

		/** A script data message: its name followed by its values, e.g. "onMetaData" and a map. */
		void onNotify(Object... values);
	}

	/**
	 * An {@link IListener} that ignores everything, for listeners that want only some calls.
	 */
	abstract class ListenerAdapter implements IListener {
		/**
		 * Abstract only so it is subclassed rather than used as is; subclasses override just the
		 * calls they need.
		 */
		public void onAudioData(final MediaData data) {
		}

		public void onVideoData(final MediaData data) {
		}

		public void onEnd(final long timestamp) {
		}

		public void onException(final long timestamp, final Exception exception) {
		}

		public void onTimeout(final long timestamp, final long time) {
		}

		public void onNotify(final Object... values) {
		}
	}

	/**
	 * Retrieves the next item and hands it to the listener.
	 *
	 * @return <tt>true</tt> if an item was delivered and more may follow, <tt>false</tt> after the
	 *         end, an error or release
	 */
	boolean retrieve(IListener listener);

	/** Frees what the stream holds; later retrieve calls return <tt>false</tt>. */
	void release();
}
