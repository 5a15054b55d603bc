package com.quanoria.uv.stream.support;

import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.MediaData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base for controllers that play media streams to their listeners.
 */
public abstract class AbstractMediaStreamController {

    /**
     * Receives what a controller plays. Times are milliseconds since the controller started
     * playing; a <tt>null</tt> stream in onStart and onStop stands for the controller itself.
     */
    public interface IListener {
        void onStart(long time, IMediaStream stream);

        void onStop(long time, IMediaStream stream);

        void onRelease(long time);

        void onAudioData(long time, MediaData data);

        void onVideoData(long time, MediaData data);

        void onException(long timestamp, IMediaStream stream, Exception exception);

        void onTimeout(long timestamp, IMediaStream stream, long time);
    }

    /**
     * Registered listeners.
     */
    private final List<IListener> listeners = new CopyOnWriteArrayList<IListener>();

    /**
     * Adds a listener.
     * 
     * @param listener
     */
    public void addListener(final IListener listener) {
        // Duplicates are kept, so a listener added twice is called twice for each event.
        this.listeners.add(listener);
    }

    /**
     * Removes a listener.
     * 
     * @param listener
     */
    public void removeListener(final IListener listener) {
        // Removes one occurrence. A fire loop already running walks its own snapshot and may still
        // reach the removed listener.
        this.listeners.remove(listener);
    }

    /**
     * Plays a stream up to a position in milliseconds, a negative one meaning no limit.
     * 
     * @param stream
     * @param position
     */
    public abstract void play(IMediaStream stream, long position);

    /**
     * Releases the controller; the listeners are dropped, so nothing is delivered afterwards, not
     * even by tasks still pending.
     */
    public void release() {
        // Loops started after the clear see no listeners; a loop already running still finishes
        // over its snapshot.
        this.listeners.clear();
    }

    protected void fireOnStart(final long time, final IMediaStream stream) {
        // Listeners run on the calling thread in registration order. An exception from one stops
        // the rest and reaches the caller.
        for (final IListener listener : this.listeners) {
            listener.onStart(time, stream);
        }
    }

    protected void fireOnStop(final long time, final IMediaStream stream) {
        for (final IListener listener : this.listeners) {
            listener.onStop(time, stream);
        }
    }

    protected void fireOnRelease(final long time) {
        for (final IListener listener : this.listeners) {
            listener.onRelease(time);
        }
    }

    protected void fireOnAudioData(final long time, final MediaData data) {
        for (final IListener listener : this.listeners) {
            listener.onAudioData(time, data);
        }
    }

    protected void fireOnVideoData(final long time, final MediaData data) {
        for (final IListener listener : this.listeners) {
            listener.onVideoData(time, data);
        }
    }

    protected void fireOnException(final long timestamp, final IMediaStream stream, final Exception exception) {
        for (final IListener listener : this.listeners) {
            listener.onException(timestamp, stream, exception);
        }
    }

    protected void fireOnTimeout(final long timestamp, final IMediaStream stream, final long time) {
        for (final IListener listener : this.listeners) {
            listener.onTimeout(timestamp, stream, time);
        }
    }
}
