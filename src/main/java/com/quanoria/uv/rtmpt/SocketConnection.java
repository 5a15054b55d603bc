/*
 * Wraps a TCP socket as a Connection, either opening it to a given host and port or adopting one
 * already accepted, with optional ready-made streams. The streams are metered through the base
 * class in addListener, optionally wrapped with cipher filters in start(), and polled by a
 * ReadTask on the shared executor at the IOTimeout interval. The socket, streams, task and future
 * are held in fields that close() clears, and ReadTask reads the input field on each tick, so
 * clearing it ends listener calls.
 */
package com.quanoria.uv.rtmpt;

import com.quanoria.crypto.StreamCipher;
import com.quanoria.io.FilteredInputStream;
import com.quanoria.io.FilteredOutputStream;
import com.quanoria.uv.connection.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Plain socket connection. addListener opens and wraps the streams, start() starts the read task
 * and close() tears everything down.
 */
public final class SocketConnection extends RtmptBase implements Connection {

	@Override
	public String getUrl() {
		return remoteHost;
    }

    /**
     * Network address.
     */
    private String host = null;

    /**
     * Network port.
     */
    private int port = 0;

    /**
     * Remote host.
     */
    private String remoteHost = null;

    /**
     * Remote port.
     */
    private int remotePort = 0;

    /**
     * Socket instance;.
     */
    private Socket socket = null;

    /**
     * Input stream instance.
     */
    private InputStream input = null;

    /**
     * Output stream instance.
     */
    private OutputStream output = null;

    /**
     * Read task instance.
     */
    private Runnable readTask = null;

    /**
     * Executor instance.
     */
    private ScheduledExecutorService executor = null;

    /**
     * Future instance used to cancel read task.
     */
    private ScheduledFuture<?> readFuture = null;

    /**
     * There is no explicit super call, so the base no-argument constructor applies: protocol
     * "rtmp" and an empty parameter map, hence no proxy and the default timeout.
     */
    public SocketConnection(final ScheduledExecutorService executor,
            final String host, final int port) {

        this.executor = executor;
        this.host = host;
        this.port = port;
    }

    public SocketConnection(final ScheduledExecutorService executor,
            final Map<String, Object> parameters, final Socket socket) {
        // Here host and port take the socket's local side, which getRemoteAddress and
        // getRemotePort then return; the peer's name and port go to remoteHost and remotePort,
        // read by getUrl and getPort.
        this(executor, parameters, socket.getLocalAddress().getHostName(), socket
                .getLocalPort());

        this.socket = socket;
        this.remoteHost = socket.getInetAddress().getHostName();
        this.remotePort = socket.getPort();
    }

    public SocketConnection(final ScheduledExecutorService executor,
            final Socket socket) {
        // Same as above but through the parameterless constructor, so the connection has an empty
        // parameter map.
        this(executor, socket.getLocalAddress().getHostName(), socket
                .getLocalPort());

        this.socket = socket;
        this.remoteHost = socket.getInetAddress().getHostName();
        this.remotePort = socket.getPort();
    }

    public SocketConnection(final ScheduledExecutorService executor,
            final Map<String, Object> parameters, final Socket socket,
            final InputStream input, final OutputStream output) {

        this(executor, parameters, socket.getLocalAddress().getHostName(), socket
                .getLocalPort());

        this.socket = socket;
        // Streams given here are used by addListener in place of the socket's own, and are still
        // metered there.
        this.input = input;
        this.output = output;
        this.remoteHost = socket.getInetAddress().getHostName();
        this.remotePort = socket.getPort();
    }

    public SocketConnection(final ScheduledExecutorService executor,
            final Map<String, Object> parameters, final String host,
            final int port) {

        super("rtmp", parameters);

        this.executor = executor;
        this.host = host;
        this.port = port;
    }

    @Override
    public void addListener(final ConnectionListener listener)
            throws IOException {

        // Connects only when no socket was supplied; the unconnected socket is created with the
        // configured proxy.
        if (this.socket == null) {
            try {
                this.socket = new Socket(getProxy());
                this.socket.connect(new InetSocketAddress(host, port));
            } catch (final Exception e) {
                // The cause's message is dropped; only the target address is reported.
                throw new IOException("Failed to connect to the '" + host + ":" + port + "'");
            }
        }

        // Metering sits directly over the raw or supplied streams, beneath any cipher filter that
        // start() adds, so it counts bytes before decryption and after encryption.
        this.input = wrapInput(this.input == null ? this.socket
                .getInputStream() : this.input);
        this.output = wrapOutput(this.output == null ? this.socket
                .getOutputStream() : this.output);

        // Without a listener there is no read task, so start() schedules nothing.
        if (listener != null) {
            this.readTask = new ReadTask(listener);
        }
    }

    @Override
    public int getPort() {
        return remotePort;
    }

    @Override
    public String getRemoteAddress() {
        return host;
    }

    @Override
    public int getRemotePort() {
        return port;
    }

    @Override
    public void start() {
        // Must follow addListener, since it wraps the already-metered input and output; only the
        // presence of the flag key is checked, and both cipher values are cast to StreamCipher.
        if (getParameters().get("__use_encryption__") != null) {
            this.input =
                    new FilteredInputStream(this.input, (StreamCipher) getParameters().get("__encryption_in__"));
            
            this.output =
                    new FilteredOutputStream(this.output, (StreamCipher) getParameters().get("__encryption_out__"));
        }
        
        if (this.readTask != null) {
            // Runs the task at once and then every IOTimeout milliseconds, 50 by default; a value
            // of 0 or less makes scheduleAtFixedRate throw IllegalArgumentException.
            this.readFuture =
                    this.executor.scheduleAtFixedRate(this.readTask, 0, getIoTimeout(),
                            TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return this.input;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return this.output;
    }

    @Override
    public void close() {
	    
    	if (readFuture != null) {
    	    // Passing true interrupts a ReadTask run that is in progress.
    	    readFuture.cancel(true);
    	}
        this.readFuture = null;
        this.executor = null;
        // The two streams and the socket are each closed in their own try, so a failure on one
        // does not leave the others open; calling close again finds nulls and does nothing more.
        try {
            if (this.input != null) {
                this.input.close();
            }
        } catch (Exception e) {
        }
        try {
            if (this.output != null) {
                this.output.close();
            }
        } catch (Exception e) {
        }
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (Exception e) {
        }
        this.input = null;
        this.output = null;
        this.socket = null;
    }

    private final class ReadTask implements Runnable {

        private final ConnectionListener listener;

        /**
         * Creates class task.
         * 
         * @param listener Connection listener instance.
         */
        public ReadTask(final ConnectionListener listener) {
            this.listener = listener;
        }

        public void run() {
            // Stops reporting once close() has cleared input. Otherwise the listener is called
            // on every tick, with 0 when nothing is buffered or available() fails.
            if (SocketConnection.this.input != null) {
                int available = 0;
                try {
                    available = SocketConnection.this.input.available();
                } catch (final Exception e) {
                }
                // The listener gets the live input field, filtered if start() added a cipher, and
                // reads from it itself; available is the count that input.available() reported.
                this.listener.onData(SocketConnection.this.input, available);
            }
        }
    } // end class ReadTask
}
