package com.quanoria.uv.rtmpt;

import com.quanoria.crypto.StreamCipher;
import com.quanoria.io.BoundedInputStream;
import com.quanoria.io.FilteredInputStream;
import com.quanoria.uv.connection.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Carries the connection over HTTP POST requests. Each write is a "send" request, and a flush with
 * nothing pending issues an "idle" request. A scheduled PollTask reads the body of the latest
 * response.
 */
public final class HttpTunnel extends RtmptBase implements Connection {

	@Override
	public String getUrl() {
	return "localhost";
    }

    /**
     * Connections whose responses are still to be read, oldest first.
     */
    private final Queue<HttpURLConnection> connections = new ConcurrentLinkedQueue<HttpURLConnection>();

    /**
     * Send output stream.
     */
    private SendStream sendStream = null;

    /**
     * Executor instance.
     */
    private ScheduledExecutorService executor = null;

    /**
     * Polling task future.
     */
    private ScheduledFuture<?> pollFuture = null;

    /**
     * Polling task instance.
     */
    private PollTask pollTask = null;

    /**
     * Session ID.
     */
    private String sessionId = null;

    /**
     * Numbers of request/response pairs sent over the current connection.
     */
    private int requestCount = 0;

    /**
     * Delay between polling requests in milliseconds.
     */
    private int pollDelay = 100;

    /**
     * Next allowed request time.
     */
    private long nextRequestTime = 0;

    /**
     * Flag used to close HTTP connection.
     */
    private volatile boolean closing = false;
    private final String scheme;
    private final String host;
    private final int port;

    /**
     * Creates an instance of this class.
     * 
     * @param executor Executor instance.
     * @param secure <code>true</code> to use secure connection, <code>false
     * </code> otherwise.
     * @param host The remote Flash media server host.
     * @param port The remote Flash media server port.
     */
    public HttpTunnel(final ScheduledExecutorService executor, Map<String, Object> parameters,
            final boolean secure, final String host, final int port) {

        // The protocol string is "rtmps" when secure and "rtmpt" otherwise; the HTTP scheme below
        // follows the same flag.
        super(secure ? "rtmps" : "rtmpt", parameters);

        this.scheme = secure ? "https" : "http";
        this.host = host;
        this.port = port;
        this.executor = executor;

        this.sendStream = new SendStream();
    }

    /**
     * Reads the response sent by the remote Flash Media Server.
     * 
     * @param connection Current connection.
     * @param buffer Temporary buffer.
     * @param timeout Connection timeout in milliseconds.
     * @return The response sent by the remote Flash Media Server.
     * @throws IOException If connection timeout is expired or some I/O error
     * occurred.
     */
    private String readResponse(final HttpURLConnection connection,
            byte[] buffer, final long timeout) throws IOException {

        // Waits until the whole body is buffered, checking every 20 ms, and gives up after timeout
        // ms. The connection is disconnected on every path, including success.
        final long startTime = System.currentTimeMillis();
        final int contentLength = connection.getContentLength();

        final InputStream inputStream =
                wrapTimedInput(connection.getInputStream());

        // The first body byte is left out of the received count, matching PollTask, where that
        // byte carries the poll interval.
        recordReceived(contentLength - 1);

        try {
            while ((System.currentTimeMillis() - startTime) < timeout) {
                if (inputStream.available() >= contentLength) {
                    if (contentLength > buffer.length) {
                        buffer = new byte[contentLength];
                    }
                    inputStream.read(buffer, 0, contentLength);
                    // The body is decoded with the platform default charset and trimmed of
                    // surrounding whitespace.
                    return new String(buffer, 0, contentLength).trim();
                }
                try {
                    Thread.sleep(20);
                } catch (Exception e) {
                }
            }
        } finally {
            connection.disconnect();
        }

        throw new IOException("Connection timeout expired!");
    }

    /**
     * Sends a POST request with the default payload.
     * 
     * @param uri Target URI.
     * @return HTTP connection instance.
     * @throws IOException If some I/O error occurred.
     */
    private HttpURLConnection postEmpty(final String uri) throws IOException {
        // Sends the single byte of zeroPayload, so no request goes out with an empty body.
        return post(uri, zeroPayload, 0, 1);
    }

    /**
     * Sends a POST request.
     * 
     * @param uri Target URI.
     * @param buffer Buffer to send.
     * @param offset The start offset in the buffer.
     * @param length The number of bytes to send.
     * @return HTTP connection instance.
     * @throws IOException If connection timeout is expired or some I/O error
     * occurred.
     */
    private HttpURLConnection post(final String uri, final byte[] buffer,
            final int offset, final int length) throws IOException {

        // Retries after each failure: the connection is dropped, the loop waits 500 ms, and it
        // gives up once 2000 ms have passed since the first attempt. That allows about four
        // attempts (fail at 0, 500, 1000 and 1500 ms, then throw at 2000).
        final long startTime = System.currentTimeMillis();

        while (true) {
            // The URL takes getRemoteAddress() as host and getRemotePort() as port; in this class
            // they return the host and port given to the constructor.
            final HttpURLConnection connection = (HttpURLConnection) new URL(
                    this.scheme, getRemoteAddress(), getRemotePort(), uri)
                    .openConnection(getProxy());

            connection.setDoInput(true);
            connection.setDoOutput(true);

            try {
                connection.setRequestMethod("POST");
                connection.setRequestProperty(RtmptUtil.CONTENT_TYPE,
                        RtmptUtil.FCS_MIME);
                connection.setRequestProperty(RtmptUtil.USER_AGENT,
                        RtmptUtil.SHOCKWAVE_FLASH);
                connection.setRequestProperty(RtmptUtil.HOST,
                        getRemoteAddress() + ":" + getRemotePort());
                connection
                        .setRequestProperty(RtmptUtil.CACHE_CONTROL,
                                RtmptUtil.NO_CACHE);
                connection.setRequestProperty(RtmptUtil.CONNECTION,
                        RtmptUtil.KEEP_ALIVE);

                final OutputStream outputStream =
                        wrapTimedOutput(connection.getOutputStream());

                outputStream.write(buffer, offset, length);
                outputStream.flush();

                // Every successful post pushes the next allowed request time pollDelay ms ahead.
                // It also advances requestCount, which becomes the last segment of the next send,
                // idle or close path.
                nextRequestTime = System.currentTimeMillis() + pollDelay;
                requestCount++;

                // One-byte bodies are not counted as sent; longer ones count one byte less than
                // written.
                if (length > 1) {
                    recordSent(length - 1);
                }

                return connection;
            } catch (final Exception e) {
                connection.disconnect();
                try {
                    Thread.sleep(500);
                } catch (final Exception e2) {
                }

                if ((System.currentTimeMillis() - startTime) >= 2000) {
                    throw new IOException("Reconnection timeout is expired");
                }
            }
        }
    }

    /**
     * Sends packet to the remote Flash Media Server.
     * 
     * @param buffer Buffer to send.
     * @param offset The start offset in the buffer.
     * @param length The number of bytes to send.
     * @return HTTP connection instance.
     * @throws IOException If some I/O error occurred.
     */
    private HttpURLConnection send(final byte[] buffer, final int offset,
            final int length) throws IOException {
        return post(RtmptUtil.buildPath(RtmptUtil.SEND, sessionId, requestCount), buffer,
                offset, length);
    }

    /**
     * Returns connection created for the <i>"/fcs/ident[version]"</i> URI.
     * 
     * @param version Number appended to the ident URI.
     * @return Connection instance.
     * @throws IOException If some I/O error occurred.
     */
    private HttpURLConnection openIdent(final int version) throws IOException {
        return postEmpty(RtmptUtil.FCS_IDENT_PATH + version);
    }

    /**
     * Connects to the remote Flash Media Server.
     * 
     * @return Session ID.
     * @throws IOException If some I/O error occurred.
     */
    private String openTunnel() throws IOException {
        // The poll interval is reset to pollIntervalFor(1), which is 20 ms. The handshake order
        // is: optional ident, then open (its trimmed body becomes the session ID), then the first
        // idle.
        this.nextRequestTime =
                System.currentTimeMillis()
                        + (this.pollDelay = RtmptUtil.pollIntervalFor(1));

        // This 4096-byte buffer is replaced inside readResponse when a body is larger.
        byte[] responseBuffer = new byte[4096];
        try {
            if (isFcsIdentEnabled()) {
                readResponse(openIdent(2), responseBuffer, 2000);
            }

            sessionId =
                    readResponse(openSession(), responseBuffer, 2000);

            // The reset makes the first idle path "/idle/<sessionId>/0"; the path is built before
            // post increments the counter.
            requestCount = 0;
            readResponse(openIdle(), responseBuffer, 2000);

            return sessionId;
        } catch (final IOException e) {
            // Only the cause's message is kept, together with host and port.
            throw new IOException("Failed to connect to the '" + getRemoteAddress() + ":"
                    + getRemotePort() + "' (" + e.getMessage() + ")");
        }
    }

    /**
     * Returns connection created for the <i>"/open/1"</i> URI.
     * 
     * @return HTTP connection instance.
     * @throws IOException If some I/O error occurred.
     */
    private HttpURLConnection openSession() throws IOException {
        return postEmpty("/open/1");
    }

    /**
     * Returns connection created for the <i>"/idle/[sessionId]/[requestCount]"
     * </i> URI.
     * 
     * @return HTTP connection instance.
     * @throws IOException If some I/O error occurred.
     */
    private HttpURLConnection openIdle() throws IOException {
        return postEmpty(RtmptUtil.buildPath(RtmptUtil.IDLE, sessionId, requestCount));
    }

    /**
     * Returns connection created for the <i>"/close/[sessionId]/[requestCount]
     * "</i> URI.
     * 
     * @return HTTP connection instance.
     * @throws IOException If some I/O error occurred.
     */
    private HttpURLConnection openClose() throws IOException {
        return postEmpty(RtmptUtil.buildPath(RtmptUtil.CLOSE, sessionId, requestCount));
    }

    @Override
	public void addListener(final ConnectionListener listener) throws IOException {
        // The whole handshake runs here. The PollTask is created but is only scheduled by start(),
        // so start() requires this call first.
        this.sessionId = openTunnel();
        this.pollTask = new PollTask(listener);
    }

    /**
     * Queues a connection whose response is still to be read.
     * 
     * @param connection Connection instance to queue.
     */
    public void queueConnection(final HttpURLConnection connection) {
        this.connections.add(connection);
    }

    @Override
    public int getPort() {
        return -1;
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
        // Ciphers are installed only when "__use_encryption__" is present. Polling then starts
        // immediately and repeats every getIoTimeout() ms (50 by default).
        if (getParameters().get("__use_encryption__") != null) {
            this.pollTask.setDecryptor((StreamCipher) getParameters().get("__encryption_in__"));
            this.sendStream.setEncryptor((StreamCipher) getParameters().get("__encryption_out__"));
        }
        
        this.pollFuture = this.executor.scheduleAtFixedRate(this.pollTask, 0, getIoTimeout(),
                TimeUnit.MILLISECONDS);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Each call returns a new ReceiveStream that attaches to the current connection on its
        // first available().
        return new ReceiveStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return this.sendStream;
    }

    @Override
    public void close() {
        // This only raises the flag; the close request is sent by the next SendStream.flush that
        // passes its timing check.
        this.closing = true;
    }

    private final class SendStream extends OutputStream {

        private StreamCipher encryptor = null;
        private boolean closed = false;

        /**
         * Creates class instance.
         */
        public SendStream() {
            // empty
        }

        public void setEncryptor(StreamCipher encryptor) {
            this.encryptor = encryptor;
        }

        @Override
        public void flush() throws IOException {
            if (!this.closed) {
                // Milliseconds past nextRequestTime. Nothing happens before that time. While a
                // response is still pending, it also waits a further 100 ms: with nextRequestTime
                // T, a flush at T+50 does nothing and one at T+120 acts.
                final long timeout =
                        System.currentTimeMillis() - nextRequestTime;

                if (timeout >= 0 && (connections.isEmpty() || timeout >= 100)) {
                    if (closing) {
                        // Marked closed first so later writes and flushes do nothing. The poll
                        // future is cancelled without interrupting a run already in progress.
                        this.closed = true;

                        if (pollFuture != null) {
                            pollFuture.cancel(false);
                        }

                        openClose();

                        pollFuture = null;
                        executor = null;
                        pollTask = null;
                    } else {
                        queueConnection(openIdle());
                    }
                }
            }
        }

        @Override
        public void write(final int b) throws IOException {
            if (!this.closed) {
                this.write(new byte[] { (byte) b }, 0, 1);
            }
        }

        @Override
        public void write(final byte[] b, final int offset, final int length)
                throws IOException {
            if (!this.closed) {
                
                if (encryptor != null) {
                    // Encrypts in place, so the caller's buffer holds ciphertext afterwards.
                    encryptor.process(b, offset, b, offset, length);
                }
                
                // Each write is a request of its own. Its response connection is queued behind any
                // that PollTask has not yet taken.
                queueConnection(send(b, offset, length));
            }
        }
    }

    private final class ReceiveStream extends InputStream {

        private InputStream source = null;

        /**
         * Creates class instance.
         */
        public ReceiveStream() {
            // empty
        }

        @Override
        public int available() throws IOException {
            int available = 0;

            if (source != null) {
                available = source.available();
            } else {
                try {
                    // Reports the body length minus the leading interval byte, which is read here
                    // to update pollDelay. On any failure, including no connection, it returns 0
                    // and leaves source unset, so the next call tries again. read() needs a source
                    // attached this way first; the connection then leaves the queue.
                    final HttpURLConnection connection = connections.peek();
                    available = connection.getContentLength() - 1;

                    source = wrapTimedInput(connection.getInputStream());
                    connections.remove(connection);
                    pollDelay = RtmptUtil.pollIntervalFor(source.read());

                } catch (final Exception e) {
                    available = 0;
                }
            }

            return available;
        }

        @Override
        public int read() throws IOException {
            return source.read();
        }

        @Override
        public int read(final byte[] b, final int offset, final int length)
                throws IOException {
            // Counts the requested length, not the number of bytes actually read.
            recordReceived(length);
            return source.read(b, offset, length);
        }
    }

    /**
     * Polling task class.
     */
    private final class PollTask implements Runnable {

        /**
         * Decryptor instance.
         */
        private StreamCipher decryptor = null;

        /**
         * Connection listener instance.
         */
        private final ConnectionListener listener;

        /**
         * Creates class instance.
         * 
         * @param listener The connection listener instance.
         */
        public PollTask(final ConnectionListener listener) {
            this.listener = listener;
        }

        /**
         * Sets input decryptor.
         * 
         * @param decryptor Decryptor instance to set.
         */
        public void setDecryptor(final StreamCipher decryptor) {
            this.decryptor = decryptor;
        }

        public void run() {
            // Taking the oldest connection off the queue means each response is handed to the
            // listener at most once, in the order the requests went out.
            final HttpURLConnection connection = connections.poll();

            try {
                final int contentLength =
                        connection == null ? 0 : connection.getContentLength();

                // With no response or an empty body, the listener still gets onData(null, 0) on
                // every tick.
                if (contentLength <= 0) {
                    this.listener.onData(null, 0);
                    return;
                }

                final InputStream inputStream =
                        wrapTimedInput(connection.getInputStream());

                // the first byte of the response carries the polling interval
                pollDelay = RtmptUtil.pollIntervalFor(inputStream.read());

                // A body holding only the interval byte carries no data.
                if (contentLength == 1) {
                    this.listener.onData(null, 0);
                    return;
                }

                recordReceived(contentLength - 1);

                // The listener gets exactly the contentLength - 1 bytes after the interval byte,
                // decrypted when a decryptor is set.
                this.listener.onData(new BoundedInputStream(
                        decryptor == null ? inputStream
                                : new FilteredInputStream(inputStream,
                                        decryptor), contentLength - 1),
                        contentLength - 1);
            } catch (final Exception e) {
                // Exceptions are caught here so the fixed-rate schedule keeps running; the
                // connection is still disconnected in finally.
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    } // end class PollTask
}
