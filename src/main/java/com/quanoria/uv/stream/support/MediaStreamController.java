package com.quanoria.uv.stream.support;

import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.MediaData;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Provides non-blocking media stream controller.
 */
public final class MediaStreamController extends AbstractMediaStreamController {

    /**
     * Controller's internal <tt>IListener</tt> implementation.
     */
    private class ControllerListener extends IMediaStream.ListenerAdapter implements IMediaStream.IListener {

        /**
         * Parent listener instance.
         */
        private final ControllerListener parent;
        /**
         * An audio timestamp.
         */
        private long audioBase;
        /**
         * An audio timestamp.
         */
        private long audioTimestamp;
        /**
         * A video timestamp.
         */
        private long videoBase;
        /**
         * A video timestamp.
         */
        private long videoTimestamp;
        /**
         * When to handle next packet.
         */
        private long nextDeadline;
        /**
         * A ref to scheduled task.
         */
        private ScheduledFuture<?> pendingTask;
        /**
         * Error exception ref if any error occured.
         */
        private Exception error;
        /**
         * Last timeout timestamp.
         */
        private long lastTimeout;

        /**
         * Class constructor.
         * 
         * @param parent
         */
        public ControllerListener(final ControllerListener parent) {
            // The parent is the listener of the previously played stream, or null for the first
            // stream. It is used only to align the first frames.
            this.parent = parent;

            this.audioBase = 0;
            this.audioTimestamp = 0;
            this.videoBase = 0;
            this.videoTimestamp = 0;
            this.nextDeadline = 0;
            this.pendingTask = null;
            this.error = null;
            this.lastTimeout = 0;
        }

        /**
         * Returns an audio timestamp.
         * 
         * @return timestamp
         */
        public final long getAudioTimestamp() {
            return this.audioTimestamp;
        }

        /**
         * Returns when the next packet must be handled.
         * 
         * @return when
         */
        public final long getNextDeadline() {
            return this.nextDeadline;
        }

        /**
         * Returns a video timestamp.
         * 
         * @return timestamp
         */
        public final long getVideoTimestamp() {
            return this.videoTimestamp;
        }

        /**
         * Returns <tt>true</tt> if buffered media can't be provided for a given timeout.
         * 
         * @param timeout
         * @return <tt>true</tt> if buffer is empty for a given timeout
         */
        public boolean isLate(final long timeout) {
            // This is true once the last timeout came more than timeout ms after the next
            // deadline.
            return this.nextDeadline + timeout < this.lastTimeout;
        }

        /**
         * Returns <tt>true</tt> if task was done or haven't been started.
         * 
         * @return <tt>true</tt> if task was done or haven't been started
         */
        public boolean isTaskDone() {
            return (this.pendingTask == null) ? true : this.pendingTask.isDone();
        }

        /**
         * Returns <tt>true</tt> if an exception was thrown.
         * 
         * @return <tt>true</tt> if an exception was thrown
         */
        public boolean hasError() {
            return (this.error != null);
        }

        /**
         * @see IListener#onAudioData(MediaData)
         */
        public void onAudioData(final MediaData data) {
            final long current = System.currentTimeMillis();
            final int audioDelay = MediaStreamController.this.audioDelay.get();

            // An audioBase of 0 marks the first audio packet. The wall clock becomes the base and
            // the stream time restarts at 0.
            if (this.audioBase == 0) {
                this.audioBase = current;
                this.audioTimestamp = 0;

                if (this.parent != null) {
                    // After a stream switch, the first packet's rtime is replaced with
                    // firstMediaFrameRtime plus how far audio lagged video in the previous stream.
                    // For example, 100 + (5000 - 4800) gives 300.
                    data.rtime = MediaStreamController.this.firstMediaFrameRtime.get();
                    if (this.parent.videoTimestamp > this.parent.audioTimestamp) {
                        data.rtime += this.parent.videoTimestamp - this.parent.audioTimestamp;
                    }
                }
            } else {
                // Later packets advance by their rtime, so timestamps are relative to this
                // stream's first audio packet.
                this.audioTimestamp += data.rtime;
            }

            data.timestamp = this.audioTimestamp;

            // For example, audioDelay 1000, base 10000, timestamp 200 and now 10050 give a delay
            // of 1149 ms. A packet that is already due gets a delay of 0.
            final long delay = Math.max(audioDelay + this.audioBase + this.audioTimestamp - current - 1, 0);
            this.pendingTask = scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    fireOnAudioData(elapsed(), data);
                }
            }, delay, TimeUnit.MILLISECONDS);
            // The deadline leaves out the fixed delay, so canRetrieve measures buffering against
            // when the packet is due, not when it fires.
            this.nextDeadline = current + ((int) delay - audioDelay);
        }

        /**
         * @see IListener#onEnd(long)
         */
        public void onEnd(final long timestamp) {
            // do nothing
        }

        /**
         * @see IListener#onException(long, Exception)
         */
        public void onException(final long timestamp, final Exception exception) {
            // A stored error keeps the play loop from firing onStop for this stream.
            this.error = exception;
            fireOnException(timestamp, currentStream, exception);
        }

        /**
         * @see IListener#onTimeout(long, long)
         */
        public void onTimeout(final long timestamp, final long time) {
            // The time of the latest timeout is what isLate compares against.
            this.lastTimeout = System.currentTimeMillis();
            fireOnTimeout(timestamp, currentStream, time);
        }

        /**
         * @see IListener#onVideoData(MediaData)
         */
        public void onVideoData(final MediaData data) {
            final long current = System.currentTimeMillis();
            final int videoDelay = MediaStreamController.this.videoDelay.get();

            if (this.videoBase == 0) {
                this.videoBase = current;
                this.videoTimestamp = 0;

                // This mirrors the audio case: video gets the extra lead when it lagged audio in
                // the previous stream.
                if (this.parent != null) {
                    data.rtime = MediaStreamController.this.firstMediaFrameRtime.get();
                    if (this.parent.videoTimestamp < this.parent.audioTimestamp) {
                        data.rtime += this.parent.audioTimestamp - this.parent.videoTimestamp;
                    }
                }
            } else {
                this.videoTimestamp += data.rtime;
            }

            data.timestamp = this.videoTimestamp;

            // This works like the audio delay but uses videoDelay and the video base.
            final long delay = Math.max(videoDelay + this.videoBase + this.videoTimestamp - current - 1, 0);
            this.pendingTask = scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    fireOnVideoData(elapsed(), data);
                }
            }, delay, TimeUnit.MILLISECONDS);
            this.nextDeadline = current + ((int) delay - videoDelay);
        }
    }

    /**
     * Position in milliseconds up to which data will be retrieved.
     */
    private AtomicLong position;
    /**
     * Amount of milliseconds, data will be bufferd.
     */
    private AtomicInteger bufferTime;
    /**
     * Delay in milliseconds for audio packets.
     */
    private AtomicInteger audioDelay;
    /**
     * Delay in milliseconds for video packets.
     */
    private AtomicInteger videoDelay;
    /**
     * Timeout in milliseconds for media playing with underlying
     * {@link IMediaStream}.
     */
    private AtomicInteger timeout;
    /**
     * RTime for first media frame.
     */
    private AtomicInteger firstMediaFrameRtime;
    /**
     * <tt>ScheduledExecutorService</tt> instance used for scheduling media playback and
     * timeouts checking.
     */
    private ScheduledExecutorService scheduler;
    /**
     * A <tt>true</tt> value indicates that scheduler is owned by controller.
     */
    private boolean ownsScheduler;
    /**
     * Controller start time in milliseconds.
     */
    private long startTime;
    /**
     * A reference to <tt>ScheduledFuture</tt> task.
     */
    private ScheduledFuture<?> scheduledTask;
    /**
     * Currently playing stream.
     */
    private IMediaStream currentStream;
    /**
     * Controller's listener.
     */
    private ControllerListener controllerListener;

    /**
     * Class constructor.
     */
    public MediaStreamController() {
        // The defaults are a 500 ms buffer and 1000 ms delays for both audio and video.
        this(500, 1000, 1000);
    }

    /**
     * Class constructor.
     * 
     * @param bufferTime
     * @param audioDelay
     * @param videoDelay
     */
    public MediaStreamController(final int bufferTime, final int audioDelay, final int videoDelay) {
        this(bufferTime, audioDelay, videoDelay, null);
    }

    /**
     * Class constructor.
     * 
     * @param bufferTime
     * @param audioDelay
     * @param videoDelay
     * @param scheduler
     */
    public MediaStreamController(final int bufferTime, final int audioDelay, final int videoDelay, final ScheduledExecutorService scheduler) {
        this.position = new AtomicLong(0);
        // These initial values are replaced by the constructor arguments below.
        this.bufferTime = new AtomicInteger(500);
        this.audioDelay = new AtomicInteger(0);
        this.videoDelay = new AtomicInteger(0);
        this.timeout = new AtomicInteger(5000);
        this.firstMediaFrameRtime = new AtomicInteger(100);

        this.scheduler = null;
        this.ownsScheduler = false;
        this.startTime = 0;
        this.scheduledTask = null;
        this.currentStream = null;

        this.bufferTime.set(bufferTime);
        setAudioDelay(audioDelay);
        setVideoDelay(videoDelay);
        setScheduler(scheduler);
    }

    /**
     * Returns to which extent can controller decide to assign another task to
     * scheduler. There are two crucial parameters: timestamps of packets and
     * deadline for previous packet.
     * 
     * @param listener
     * @param at
     * @param bufferTime
     * @param current
     * @return <tt>true</tt> if more data can be retrieved
     */
    private final boolean canRetrieve(final ControllerListener listener, final long at, final long bufferTime, final long current) {
        // Retrieval stops once either track has passed the target position. Otherwise it continues
        // while the next deadline is less than bufferTime ahead. For example, with bufferTime 500,
        // a deadline 400 ms ahead allows more and one 600 ms ahead does not.
        if (listener.getAudioTimestamp() > at) {
            return false;

        } else if (listener.getVideoTimestamp() > at) {
            return false;

        } else if (listener.getNextDeadline() - current < bufferTime) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * Returns current time relative to start time.
     * 
     * @return time relative to start time
     */
    private final long elapsed() {
        // This gives 0 until the first play sets startTime.
        return (this.startTime <= 0) ? 0 : System.currentTimeMillis() - this.startTime;
    }

    /**
     * Unsychronized assist for stopping task, which retrieves data from stream.
     */
    private void cancelTask() {
        if (this.scheduledTask != null) {
            // Passing false lets a pass that is already running finish rather than interrupting
            // it.
            this.scheduledTask.cancel(false);
        }
        this.scheduledTask = null;
    }

    /**
     * @see AbstractMediaStreamController#play(IMediaStream,long)
     */
    public void play(final IMediaStream stream, final long position) {
        // Start time is set only once, so elapsed times continue across stream switches.
        if (this.startTime == 0) {
            this.startTime = System.currentTimeMillis();
        }

        // A negative position means there is no limit.
        this.position.set((position < 0) ? Long.MAX_VALUE : position);

        if (stream != null) {
            if (this.currentStream == null) {
                // onStart with a null stream fires once, when the controller first starts playing.
                fireOnStart(elapsed(), null);
            }

            // The previous pass is cancelled even for the same stream, so only one task retrieves.
            cancelTask();

            if (this.currentStream != stream) {
                this.currentStream = stream;
                // Each new stream gets a fresh listener, so timestamps restart from 0. The old
                // listener is kept as the parent to align the first frames.
                this.controllerListener = new ControllerListener(this.controllerListener);

                fireOnStart(elapsed(), stream);
            }

            // This polls every 50 ms. Each pass fills the buffer up to bufferTime, then checks
            // whether playback has finished.
            this.scheduledTask = this.scheduler.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    final long current = System.currentTimeMillis();
                    // The current time is taken once per pass, so the loop measures against the
                    // same instant.
                    boolean canRetrieve = canRetrieve(controllerListener, MediaStreamController.this.position.get(), bufferTime.get(), current);
                    while (canRetrieve) {
                        // try to retrieve packets till low buffer level
                        if (!stream.retrieve(controllerListener)) {
                            break;
                        }
                        canRetrieve = canRetrieve(controllerListener, MediaStreamController.this.position.get(), bufferTime.get(), current);
                    }

                    // The stream counts as stopped only after its last scheduled packet has fired.
                    if (controllerListener.isTaskDone()) {
                        if (controllerListener.hasError() || controllerListener.isLate(timeout.get())) {
                            // don't fire onStop() for underlying stream if we
                            // had an exception or buffer is empty for a long
                            // time
                        } else {
                            cancelTask();
                            fireOnStop(elapsed(), stream);
                        }
                    }
                }
            }, 0, 50, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * @see AbstractMediaStreamController#release()
     */
    public void release() {
        cancelTask();

        // release scheduler instance if owned by controller

        if ((this.ownsScheduler) && (this.scheduler != null)) {
            // Only a scheduler the controller created itself is shut down. One passed in is left
            // running.
            this.scheduler.shutdown();
        }

        fireOnStop(elapsed(), null);
        fireOnRelease(elapsed());
        super.release();
    }

    /**
     * Implementation for <tt>setAudioDelay</tt>.
     * 
     * @param adelay delay for audio stream in milliseconds
     */
    public void setAudioDelay(final int adelay) {
        this.audioDelay.set(adelay);
    }

    /**
     * Implementation for sub classes to customize rtime for first media frame.
     * 
     * @param rtime
     */
    public void setFirstMediaFrameRtime(final int rtime) {
        this.firstMediaFrameRtime.set(rtime);
    }

    /**
     * Sets the scheduler; a new single thread scheduler owned by the controller is used if <tt>null</tt>.
     * 
     * @param scheduler
     */
    public void setScheduler(final ScheduledExecutorService scheduler) {
        // Passing null creates a single-thread scheduler, which the controller then owns; one it
        // owned before is shut down.
        if (this.ownsScheduler) {
            this.scheduler.shutdown();
        }
        this.scheduler = (scheduler == null) ? Executors.newSingleThreadScheduledExecutor() : scheduler;
        this.ownsScheduler = (scheduler == null);
    }

    /**
     * Implementation for <tt>setTimeout</tt>.
     * 
     * @param timeout timeout in milliseconds for media playing with underlying
     *            stream
     */
    public void setTimeout(final int timeout) {
        this.timeout.set(timeout);
    }

    /**
     * Sets the delay for video packets.
     * 
     * @param vdelay delay for video stream in milliseconds
     */
    public void setVideoDelay(final int vdelay) {
        this.videoDelay.set(vdelay);
    }
}
