/*
 * Tunnels a two-way byte stream through HTTP POST requests, either over its own socket (plain,
 * TLS, or through an HTTP proxy) or over another Connection. addListener opens the session and
 * gets a client id; it must come before start, which schedules PollTask at a fixed rate. Each poll
 * reads one response, takes its first body byte as the next poll interval, and hands the rest to
 * the listener. Bytes written to SendStream go out as numbered send requests, while flush sends
 * idle requests, or the close request once close() has set the flag. The writing thread and the
 * poller share sequence, pending, nextPollTime, pollInterval and failureCount.
 */
package com.quanoria.uv.rtmpt;

import com.quanoria.crypto.StreamCipher;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.io.FilteredInputStream;
import com.quanoria.io.BoundedInputStream;
import com.quanoria.uv.stats.impl.NetworkStats;
import com.quanoria.uv.connection.Connection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * <p>
 * The class which implements client side of the RTMPT protocol. </p>
 */
public final
class RtmptConnection extends RtmptBase implements Connection
{
    private Transport            transport        = null;
    private SendStream           sendStream       = null;
    private ScheduledExecutorService scheduler    = null;
    private ScheduledFuture<?>   pollFuture       = null;
    private PollTask             poller           = null;
    private String               clientId         = null;
    /**
     * Numbers the requests sent since the session opened; the send, idle and close paths carry it,
     * and sendWithRetry advances it after each request that goes out.
     */
    private int                  sequence         = 0;
    /**
     * Milliseconds to wait after a request before flush may send another; each non-empty poll
     * response resets it from its first body byte.
     */
    private int                  pollInterval     = 100;
    /**
     * Set to now plus pollInterval before each request; SendStream.flush does nothing before this
     * time.
     */
    private long                 nextPollTime     = 0;
    /**
     * Counts reconnects since the last poll response; a reconnect that raises it past 5 throws
     * ConnectionException.
     */
    private int                  failureCount     = 0;
    /**
     * True from a request's send until a response is read; while set, flush waits an extra 100 ms
     * past nextPollTime.
     */
    private boolean              pending          = false;
    /**
     * volatile because close() sets it while flush() reads it, possibly on another thread.
     */
    private volatile boolean     closing          = false;
    /**
     * Built in addListener and sent with every request, so requests depend on addListener having
     * run.
     */
    private byte[]               headers          = null;
    private byte[]               readBuffer       = new byte[1024];
    private byte[]               writeBuffer      = new byte[16 * 1024];

    public
    RtmptConnection(final ScheduledExecutorService scheduler, final Map<String, Object> parameters, final boolean secure, final Connection connection, final NetworkStats stats)
    {
        super(secure ? "rtmps" : "rtmpt", parameters, stats);

        // Requests then travel over the given connection's streams instead of a socket of this
        // class's own.
        this.transport   = new DelegateTransport(connection);

        this.scheduler   = scheduler;
        this.sendStream  = new SendStream();
    }

    public
    RtmptConnection(final ScheduledExecutorService scheduler, final Map<String, Object> parameters, final boolean secure, final String host, final int port)
    {
        super(secure ? "rtmps" : "rtmpt", parameters);

        this.transport   = new SocketTransport(secure, host, port);

        this.scheduler   = scheduler;
        this.sendStream  = new SendStream();
    }

    private String
    readResponse(final byte[] buffer, final long timeout)
    throws IOException
    {
        // Checks the transport every 20 ms until bytes arrive or timeout ms pass, then reads one
        // response body into buffer and returns it trimmed; a body longer than buffer is refused,
        // and reading a response clears pending.
        final long t1 = System.currentTimeMillis();
        do {
            if ( System.currentTimeMillis() - t1 < timeout ) {
                final InputStream is = this.transport.openInput();
                if ( is.available() > 0 ) {
                    final int length = HttpUtil.readContentLength(is, this.readBuffer);
                    if ( (length < 0) || (length > buffer.length) ) {
                        throw new IOException("Invalid response length: " + length);
                    }
                    new DataInputStream(is).readFully(buffer, 0, length);

                    this.pending = false;
                    return (new String(buffer, 0, length)).trim();
                } else {
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                        ;
                    }
                }
            } else {
                throw new IOException("Connection timeout expired!");
            }
        } while (true);
    }

    private void
    sendRequest(final OutputStream os, final String operation, final byte[] data, final int offset, final int length)
    throws IOException
    {
        // The shared 16 KiB buffer is used when the payload leaves at least 1 KiB of it for the
        // request head; otherwise a new array of length + 1024 is made, so a length of 20000 needs
        // 21024 bytes.
        final byte[] b = (length < this.writeBuffer.length - 1024) ? this.writeBuffer : new byte[length + 1024];
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(b);

        HttpUtil.writeRequest(baos, operation, this.headers, length);

        baos.write(data, offset, length); baos.flush();
        // Head and payload reach the transport in one write, followed by a flush.
        os.write(b, 0, baos.getWritten()); os.flush();

        // Commands carry a single byte of zeroPayload, so only real payloads are counted as sent.
        if (length > 1) {
            this.recordSent(length);
        }
    }

    private void
    sendCommand(final String cmd)
    throws IOException
    {
        this.sendWithRetry(cmd, this.zeroPayload, 0, 1);
    }

    private void
    sendWithRetry(final String operation, final byte[] data, final int offset, final int length)
    throws IOException
    {
        final long t = System.currentTimeMillis();

        while (true) {
            try {
                // nextPollTime is renewed before every attempt, so flush waits a full poll
                // interval after the latest request.
                this.nextPollTime = System.currentTimeMillis() + this.pollInterval;

                this.sendRequest(this.transport.openOutput(), this.transport.applyPrefix(operation), data, offset, length);

                // sequence advances only on success, so a retry reuses the same number; pending
                // marks that a response is now due.
                ++this.sequence; this.pending = true;
                break;
            } catch (Exception e) {
                // A failed close request is dropped without a retry or an error.
                if (operation.startsWith("/close")) {
                    break;
                }

                try {
                    Thread.sleep(250);
                } catch (Exception e2) {
                    ;
                }

                // Only a socket transport can be reconnected, while a delegate transport is just
                // retried; an exception thrown by reconnect, such as ConnectionException, leaves
                // this method at once.
                if (this.transport instanceof SocketTransport) {
                    ((SocketTransport)this.transport).reconnect();
                }

                // Retries go on for 2000 ms after the first attempt, with a 250 ms pause before
                // each one.
                if (System.currentTimeMillis() - t < 2000) {
                    continue;
                }

                throw new IOException("Reconnection timeout is expired");
            }
        }
    }

    private void
    sendData(final byte[] data, final int offset, final int length)
    throws IOException
    {
        this.sendWithRetry(RtmptUtil.buildPath("send", this.clientId, this.sequence), data, offset, length);
    }

    private int
    readPollHeader(final InputStream is)
    throws IOException
    {
        // A positive Content-Length includes one leading byte that sets pollInterval, and the rest
        // is payload; for example, 11 sets the interval from the first byte and returns 10, while
        // 0 returns 0 and leaves the interval unchanged.
        int totalSize = HttpUtil.readContentLength(is, this.readBuffer);
        if (totalSize <= 0) {
            totalSize = 0;
        } else {
            this.pollInterval = RtmptUtil.pollIntervalFor((is).read());
            --totalSize;
        }
        return totalSize;
    }

    private void
    sendIdent(final int index)
    throws IOException
    {
        this.sendCommand("/fcs/ident" + index);
    }

    private String
    openSession()
    throws IOException
    {
        // The opening requests take nextPollTime from the interval for code 1.
        this.nextPollTime = System.currentTimeMillis() + (this.pollInterval = RtmptUtil.pollIntervalFor(1));

        try {
            final byte[] buffer = new byte[4 * 1024];

            // When enabled, an ident request goes first; its response is read and ignored.
            if ( this.isFcsIdentEnabled() ) {
                this.sendIdent(2);
                this.readResponse(buffer, 2000);
            }

            // The trimmed body of the open response is the client id used in all later request
            // paths.
            this.sendOpen(); this.clientId = this.readResponse(buffer, 2000);
            // sendWithRetry advanced sequence for each opening command, so it is reset here and
            // the first idle carries 0.
            this.sequence = 0;
            this.sendIdle(); this.readResponse(buffer, 2000);
            this.pending  = false;
        } catch (IOException e) {
            // Any failure in the exchange, ConnectionException included, is replaced by an error
            // naming the host and port.
            throw new IOException("Failed to connect to the '" + this.transport.getHost() + ":" + this.transport.getPort() + "'");
        }

        return clientId;
    }

    private void
    sendOpen()
    throws IOException
    {
        this.sendCommand("/open/1");
    }

    private void
    sendIdle()
    throws IOException
    {
        this.sendCommand(RtmptUtil.buildPath("idle", this.clientId, this.sequence));
    }

    private void
    sendClose()
    throws IOException
    {
        this.sendCommand(RtmptUtil.buildPath("close", this.clientId, this.sequence));
    }

    @Override
    public String
    getUrl()
    {
        // Reports the local side; for a socket transport this is empty until the socket exists.
        return this.transport.getLocalHost();
    }

    @Override
    public void
    addListener(final ConnectionListener listener)
    throws IOException
    {
        // getRemoteAddress() and getRemotePort() return the transport's host and port, so the Host
        // header reads host:port. These headers go into every request.
        this.headers = HttpUtil.buildFcsHeaders(this.getRemoteAddress(), this.getRemotePort(), "Shockwave Flash");

        this.openSession();
        // The poller is only created here; start() schedules it, so start() must come after this
        // call.
        this.poller = new PollTask(listener);
    }

    @Override
    public int
    getPort()
    {
        return this.transport.getLocalPort();
    }

    @Override
    public String
    getRemoteAddress()
    {
        return this.transport.getHost();
    }

    @Override
    public int
    getRemotePort()
    {
        return this.transport.getPort();
    }

    @Override
    public void
    start()
    {
        // Ciphers are taken from the parameters only when __use_encryption__ is present:
        // __encryption_in__ decrypts polled data and __encryption_out__ encrypts writes.
        if (this.getParameters().get("__use_encryption__") != null) {
            this.poller.setDecryptor((StreamCipher)this.getParameters().get("__encryption_in__"));
            this.sendStream.setEncryptor((StreamCipher)this.getParameters().get("__encryption_out__"));
        }

        // The poller runs at once and then every getIoTimeout() ms; the future is kept so that the
        // close path can cancel it.
        this.pollFuture = this.scheduler.scheduleAtFixedRate(this.poller, 0, this.getIoTimeout(), TimeUnit.MILLISECONDS);
    }

    @Override
    public InputStream
    getInputStream()
    throws IOException
    {
        // Each call returns a new ReceiveStream over the transport's input.
        return new ReceiveStream();
    }

    @Override
    public OutputStream
    getOutputStream()
    throws IOException
    {
        return this.sendStream;
    }

    @Override
    public void
    close()
    {
        // Only sets the flag: the close request, the poll cancellation and the transport teardown
        // happen on the next SendStream.flush that gets past its timing check.
        this.closing = true;
    }

    /**
     * Base transport with no connection: empty host, port -1, no path prefix and null streams; the
     * subclasses override what they support.
     */
    private
    class Transport
    {
        public
        Transport()
        {
            super();
        }

        public String
        getHost()
        {
            return "";
        }

        public int
        getPort()
        {
            return -1;
        }

        public String
        applyPrefix(final String s)
        {
            return s;
        }

        public String
        getLocalHost()
        {
            return "";
        }

        public int
        getLocalPort()
        {
            return -1;
        }

        public InputStream
        openInput()
        throws IOException
        {
            return null;
        }

        public OutputStream
        openOutput()
        throws IOException
        {
            return null;
        }

        public void
        close()
        {
            ;
        }
    }

    private final
    class SocketTransport extends Transport
    {
        private Socket 		   socket 		= null;
        private InputStream    input  		= null;
        private OutputStream   output 		= null;
        /**
         * Set when connecting through an HTTP proxy; applyPrefix then turns each request path into
         * an absolute URL for the target host.
         */
        private String		   proxyPrefix  = null;
        private boolean        secure;
        private final String   host;
        private final int      port;

        public
        SocketTransport(final boolean secure, final String host, final int port)
        {
            super();

            this.secure   = secure;
            this.host   = host; this.port   = port;
        }

        @Override
        public String
        getLocalHost()
        {
            return (this.socket == null)
            	? ""
            	: this.socket.getLocalAddress().getHostName();
        }

        @Override
        public String
        applyPrefix(final String s)
        {
	        return (this.proxyPrefix == null) ? s : this.proxyPrefix + s;
        }

        @Override
        public int
        getLocalPort()
        {
            return (this.socket == null) ? -1 : this.socket.getLocalPort();
        }

        @Override
        public String
        getHost()
        {
            return this.host;
        }

        @Override
        public int
        getPort()
        {
            return this.port;
        }

        @Override
        public InputStream
        openInput()
        throws IOException
        {
            // The socket is made on first use, and again whenever it is missing or not connected,
            // so even the first connect counts toward failureCount.
            if ( (this.socket == null) || !this.socket.isConnected() ) {
                this.reconnect();
            }

            return this.input;
        }

        @Override
        public OutputStream
        openOutput()
        throws IOException
        {
	        if ( (this.socket == null) || !this.socket.isConnected() ) {
                this.reconnect();
            }

            return this.output;
        }

        @Override
        public void
        close()
        {
            // Errors from each close are ignored so the remaining closes still run; with socket
            // null, the next openInput or openOutput reconnects.
            if (this.socket == null) {
            	return;
            }

            try {
                this.input.close();
            } catch (Exception e) {
                ;
            }
            try {
            	this.output.close();
            } catch (Exception e) {
                ;
            }
            try {
            	if(this.socket != null) {
            		this.socket.close();
            	}
            } catch (Exception e) {
                ;
            }

            this.input    	= null;
            this.output   	= null;
            this.socket 	= null;
        }

        public void
        reconnect()
        throws IOException
        {
            // failureCount belongs to the connection and is reset only by an answered poll, so the
            // sixth reconnect without one ends in ConnectionException.
            if (++RtmptConnection.this.failureCount > 5) {
                throw new ConnectionException("Reconnection failure: server connection is lost");
            }

            if (this.socket != null) {
            	this.socket.close();
            }
            //detect is it secure connection or normal
            if ( this.secure ) {
            	// Secure sockets connect directly and ignore the configured proxy. The certificate
            	// must name the host.
            	final SSLSocket ssl = (SSLSocket) SSLSocketFactory.getDefault().createSocket( this.host, this.port );
            	final SSLParameters params = ssl.getSSLParameters();
            	params.setEndpointIdentificationAlgorithm("HTTPS");
            	ssl.setSSLParameters(params);
            	this.socket = ssl;
            } else {
            	InetSocketAddress sockaddr = new InetSocketAddress(this.host, this.port);
                Proxy proxy = RtmptConnection.this.getProxy();
                // Through an HTTP proxy, the socket connects to the proxy's address and each
                // request names the target host in its absolute URL.
                if(proxy.type() == Proxy.Type.HTTP) {
                	//get host and port
                	sockaddr = (InetSocketAddress) proxy.address();
                	//connect directly to the proxy
                	proxy = Proxy.NO_PROXY;
                	//set http prefix
                	this.proxyPrefix = "http://" + host + ":" + port;
                }
	            // Any other proxy type is handed to the Socket constructor unchanged.
	            this.socket = new Socket(proxy);
	            this.socket.connect(sockaddr);
            }

            // Both streams pass through the connection's timed wrappers before use.
            this.input  = RtmptConnection.this.wrapTimedInput(this.socket.getInputStream());
            this.output = RtmptConnection.this.wrapTimedOutput(this.socket.getOutputStream());
        }
    }

    /**
     * Forwards every call to another Connection; applyPrefix is inherited, so paths are sent
     * unchanged, and no reconnect happens on failure.
     */
    private final
    class DelegateTransport extends Transport
    {
        private Connection delegate;

        public
        DelegateTransport(final Connection connection)
        {
            super();

            this.delegate = connection;
        }

        @Override
        public String
        getLocalHost()
        {
            return this.delegate.getUrl();
        }

        @Override
        public int
        getLocalPort()
        {
            return this.delegate.getPort();
        }

        @Override
        public String
        getHost()
        {
            return this.delegate.getRemoteAddress();
        }

        @Override
        public int
        getPort()
        {
            return this.delegate.getRemotePort();
        }

        @Override
        public InputStream
        openInput()
        throws IOException
        {
            return this.delegate.getInputStream();
        }

        @Override
        public OutputStream
        openOutput()
        throws IOException
        {
            return this.delegate.getOutputStream();
        }

        @Override
        public void
        close()
        {
            // close() on the delegate starts its closing, as it does here. The delegate is
            // dropped, so this transport must not be used afterwards.
            this.delegate.close();
            this.delegate = null;
        }
    }

    /**
     * Each write becomes one send request with no buffering, and flush chooses between an idle
     * request and the final close request.
     */
    private final
    class SendStream extends OutputStream
    {
        private StreamCipher encryptor = null;
        private boolean      closed   = false;

        public
        SendStream()
        {
            super();
        }

        public void
        setEncryptor(final StreamCipher encryptor)
        {
            this.encryptor = encryptor;
        }

        @Override
        public void
        flush()
        throws IOException
        {
            if (this.closed) {
                return;
            }

            final long diff = System.currentTimeMillis() - nextPollTime;
            // Example: with nextPollTime 1000, a flush at 1050 with a response pending does
            // nothing (diff 50), while one at 1120 goes on (diff 120).
            if ( (diff < 0) || (pending && (diff < 100)) ) {
                return;
            }

            if (closing) {
                // closed is set first so that later writes and flushes do nothing; the poll is
                // cancelled without interrupting a running poll, and the close request is sent
                // while the transport still exists, before all three references are dropped.
                this.closed = true;
                if (pollFuture != null) {
                    pollFuture.cancel(false);
                }
                sendClose();
                if(RtmptConnection.this.transport != null) {
                	RtmptConnection.this.transport.close();
                }
                RtmptConnection.this.transport 	= null;
                RtmptConnection.this.pollFuture = null;
                RtmptConnection.this.scheduler 	= null;
            } else {
                // An idle request draws a response, which PollTask reads on a later run.
                sendIdle();
            }
        }

        @Override
        public void write(final int b)
        throws IOException
        {
            if (!this.closed) {
                this.write(new byte[] { (byte)b }, 0, 1);
            }
        }

        @Override
        public void
        write(final byte[] b, final int off, final int len)
        throws IOException
        {
            if (!this.closed) {
                if (this.encryptor != null) {
                    // b is given to process as both input and output, and then that same range is
                    // sent.
                    this.encryptor.process(b, off, b, off, len);
                }

                sendData(b, off, len);
            }
        }
    }

    private final
    class ReceiveStream extends InputStream
    {
        private InputStream is = null;

        public
        ReceiveStream()
        {
            super();
        }

        /**
         * Reads the next response's header once bytes are waiting and returns the payload size;
         * read needs a prior available() that returned more than zero, since only that call sets
         * the stream.
         */
        @Override
        public int available() throws IOException
        {
            final InputStream is = RtmptConnection.this.transport.openInput();
            if (is.available() == 0) {
                return 0;
            }

            this.is = is;
            return RtmptConnection.this.readPollHeader(this.is);
        }

        @Override
        public int read() throws IOException
        {
            return this.is.read();
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException
        {
            recordReceived(len);
			return this.is.read(b, off, len);
        }
    }

    private final
    class PollTask implements Runnable
    {
        private StreamCipher                   decryptor;
        private final ConnectionListener       callback;

        public
        PollTask(final ConnectionListener listener)
        {
            super();

            this.callback  = listener;
        }

        public void
        setDecryptor(final StreamCipher decryptor)
        {
            this.decryptor = decryptor;
        }

        @Override
        public void
        run()
        {
            try {
                final InputStream is = RtmptConnection.this.transport.openInput();
                // An empty input still calls onData(null, 0), so the listener hears from every
                // run.
                if (is.available() == 0) {
                    this.callback.onData(null, 0);
                } else {
                    final int length = RtmptConnection.this.readPollHeader(is);

                    // An answered poll clears the pending request and forgives past reconnect
                    // failures.
                    RtmptConnection.this.pending     = false;
                    RtmptConnection.this.failureCount = 0;

                    if (length == 0) {
                        this.callback.onData(null, 0);
                    } else {
                        RtmptConnection.this.recordReceived(length);
                        // The listener gets a stream limited to length bytes, decrypted first when
                        // a decryptor is set.
                        this.callback.onData(new BoundedInputStream((this.decryptor != null) ? new FilteredInputStream(is, decryptor) : is, length), length);
                    }
                }
            } catch (ConnectionException e) {
                // When reconnecting gives up, the listener gets the error text as a message.
                this.callback.onMessage(e.getMessage());
            } catch (Exception e) {
                // Other errors are swallowed, because a fixed-rate task that throws is not run
                // again; pending is cleared so that flush is not held back.
                RtmptConnection.this.pending = false;
            }
        }
    }

    /**
     * Marks the failure raised when reconnect gives up, so PollTask can tell it apart from other
     * I/O errors.
     */
    private final
    class ConnectionException extends IOException
    {
		private static final long serialVersionUID = 8001154821035270752L;

		public ConnectionException(String message) {
			super(message);
		}

    }
}
