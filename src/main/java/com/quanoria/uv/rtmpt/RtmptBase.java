/*
 * Shared base for the connection classes: it holds the protocol string, a parameter map and a
 * NetworkStats object, and gives subclasses stream wrappers and readers for typed settings taken
 * from that map. Subclasses wrap their raw streams with the wrap methods so traffic passes through
 * inner stream classes bound to the one stats object, and they report byte counts with recordSent
 * and recordReceived. Missing or wrongly typed parameters fall back to defaults instead of
 * failing.
 */
package com.quanoria.uv.rtmpt;

import com.quanoria.uv.connection.Connection;
import com.quanoria.uv.stats.ConnectionStats;
import com.quanoria.uv.stats.impl.NetworkStats;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;

public abstract class RtmptBase implements Connection {

    /**
     * Default connection timeout expressed in milliseconds.
     */
    protected final static long defaultTimeout = 2000L;

    /**
     * Buffer without a content for the POST request.
     */
    protected final static byte[] zeroPayload = { 0x00 };

    /**
     * Network statistics.
     */
    private NetworkStats stats = null;

    /**
     * Protocol string.
     */
    private final String protocol;

    /**
     * Collection of paramaters.
     */
    private final Map<String, Object> parameters;

    /**
     * Defaults to the "rtmp" protocol with an empty parameter map.
     */
    public RtmptBase() {
        this("rtmp", null);
    }
    
    public RtmptBase(final String protocol, final Map<String, Object> parameters) {
       this(protocol, parameters, new NetworkStats());
    }
    
    public RtmptBase(final String protocol,
            final Map<String, Object> parameters, final NetworkStats stats) {

        this.protocol = protocol;
        // A null map is replaced by an empty one, so getParameters and the typed readers below
        // never see null.
        this.parameters =
                parameters == null ? new HashMap<String, Object>(4) : parameters;
        this.stats = stats;
    }

    protected final InputStream wrapInput(final InputStream inputStream) {
        return stats.new MeteredInputStream(inputStream);
    }

    protected final OutputStream wrapOutput(final OutputStream outputStream) {
        return stats.new MeteredOutputStream(outputStream);
    }

    protected final void recordReceived(final int length) {
        this.stats.recordReceived(length);
    }

    protected final InputStream wrapTimedInput(final InputStream inputStream) {
        return stats.new TimedInputStream(inputStream);
    }

    protected final OutputStream wrapTimedOutput(final OutputStream outputStream) {
        return stats.new TimedOutputStream(outputStream);
    }

    protected final void recordSent(final int length) {
        this.stats.recordSent(length);
    }

    /**
     * Returns protocol.
     * 
     * @return Protocol.
     */
    @Override
    public final String getProtocol() {
        return this.protocol;
    }

    @Override
    public final ConnectionStats getSession() {
        return this.stats;
    }

    /**
     * Returns connection parameters.
     * 
     * @return Connection parameters.
     */
    @Override
    public final Map<String, Object> getParameters() {
        return this.parameters;
    }

    /**
     * Returns the "IOTimeout" parameter, 50 if it is missing or not an integer.
     */
    protected final int getIoTimeout() {
        int ioTimeout = 50;
        try {
            // A missing key unboxes null and a non-Integer value fails the cast; both exceptions
            // are caught, which keeps 50.
            ioTimeout = (Integer) getParameters().get("IOTimeout");
        } catch (final Exception e) {
        }
        return ioTimeout;
    }

    protected final Proxy getProxy() {
        final Object proxy = getParameters().get("proxy");
        // Any value that is not a Proxy, including null, means a direct connection.
        return proxy == null || !(proxy instanceof Proxy) ? Proxy.NO_PROXY
                : (Proxy) proxy;
    }

    protected final boolean isFcsIdentEnabled() {
        final Object enableRtmptFcsIdent =
                getParameters().get("enableRtmptFcsIdent");
        // Only a Boolean value enables it; a missing key or a String such as "true" yields false.
        return enableRtmptFcsIdent == null
                || !(enableRtmptFcsIdent instanceof Boolean) ? false
                : (Boolean) enableRtmptFcsIdent;
    }
    
    public String toString() {
        // Host and port come from the subclass's getRemoteAddress and getRemotePort.
        return getProtocol() + "://" + getRemoteAddress() + ":" + getRemotePort();
    }
}
