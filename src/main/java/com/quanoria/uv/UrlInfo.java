/*
 * Holds an immutable, serializable description of a connection URL, split into protocol, host,
 * port, app, instance, scope and query parameters. parseUrl breaks a string of the form
 * protocol:[//host][:port]/app/[instance[/scope]][?parameters] into these parts and passes them to
 * the full constructor, which validates them and fills in defaults. getApp and toString join the
 * parts back into text. equals and hashCode compare case-insensitively on every part except
 * parameters.
 */
package com.quanoria.uv;

import java.io.Serializable;
import java.util.Locale;

/**
 * URL info.
 * 
 */
public final class UrlInfo implements Serializable {

    /**
     * Fixed serial version, so serialized instances stay readable as long as the field layout is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    public final String protocol;
    public final String host;
    public final int port;
    public final String app;
    public final String instance;
    public final String scope;
    public final String parameters;

    /**
     * Short form for URLs with no instance, scope or parameters; those three fields stay null.
     */
    public UrlInfo(final String protocol, final String host, final int port, final String app) {
        this(protocol, host, port, app, null, null, null);
    }

    /**
     * Rejects a null protocol and any port of zero or below. A null host becomes localhost and a
     * null app becomes the empty string, so protocol, host and app are never null afterwards,
     * which equals relies on.
     */
    public UrlInfo(final String protocol, final String host, final int port, final String app, final String instance, final String scope, final String parameters) {
        if (protocol == null) {
            throw new IllegalArgumentException("Parameter 'protocol' is null");
        }
        if (port <= 0) {
            throw new IllegalArgumentException("Parameter 'port' is invalid: " + port);
        }

        this.protocol = protocol;
        this.host = host == null ? "localhost" : host;
        this.port = port;
        this.app = app == null ? "" : app;
        this.instance = instance;
        this.scope = scope;
        this.parameters = parameters;
    }

    /**
     * Parses passed url and returns <code>UrlInfo</code> object.
     * 
     * Available url format:
     * 
     * <pre>
     * protocol:[//host][:port]/app/[instance[/scope]][?parameters]
     * </pre>
     * 
     * @param url
     *            the url to parse.
     * @param port
     *            port number to be used if none was explicitly specified in <i>url</i> passed.
     * @throws IllegalArgumentException
     *             if the specified <i>url</i> has a wrong format.
     */
    public static UrlInfo parseUrl(final String url, int port) throws IllegalArgumentException {
        String protocol;
        String host = null;
        String app;
        String instance = null;
        String scope = null;
        String parameters;

        String s;
        // The query is split off first, at the first '?', so the later ':' and '/' searches never
        // look into the parameters.
        final int i = url.indexOf('?');
        if (i >= 0) {
            parameters = url.substring(i + 1);
            s = url.substring(0, i);
        } else {
            parameters = null;
            s = url;
        }

        try {
            // Everything before the first ':' is the protocol. With no ':', j is -1 and substring
            // throws, which the catch turns into the format error.
            final int j = s.indexOf(':');
            protocol = s.substring(0, j);
            int k = j + 1;
            if ((s.charAt(k) == '/') && (s.charAt(k + 1) == '/')) {
                final int l = s.indexOf(':', k + 1 + 1);
                final int m = s.indexOf('/', k + 1 + 1);
                final int n = l < 0 ? m : (m < 0 ? l : Math.min(l, m));
                host = s.substring(k + 1 + 1, n);
                k = n;
            }
            // An explicit port runs from ':' to the next '/', so a port must be followed by a
            // path. In the example this parses 1935 and k moves to index 13; with no ':' here, the
            // port argument is kept as the result.
            if (s.charAt(k) == ':') {
                final int l = s.indexOf('/', k + 1);
                port = Integer.parseInt(s.substring(k + 1, l));
                k = l;
            }

            // From here s holds only the path, e.g. /live/s1/extra, which gives app live, instance
            // s1 and scope /extra. The scope keeps its leading slash, which is why getApp and
            // toString append it with no separator.
            s = s.substring(k);
            if (s.startsWith("/")) {
                k = s.indexOf('/', 1);
                if (k >= 0) {
                    app = s.substring(1, k);
                    final int l = s.indexOf('/', k + 1);
                    if (l >= 0) {
                        instance = s.substring(k + 1, l);
                        scope = s.substring(l);
                    } else {
                        instance = s.substring(k + 1);
                    }
                } else {
                    app = s.substring(1);
                }
            } else {
                // Text with no leading slash, as in proto:live, is taken whole as the app.
                app = s;
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Parameter url has wrong format. Please use: " + "'protocol:[//host][:port]/app/[instance[/scope]][?parameters]' format");
        }

        // A parsed port of zero or below is rejected here by the constructor, with its own message
        // rather than the format message.
        return new UrlInfo(protocol, host, port, app, instance, scope, parameters);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (obj instanceof UrlInfo) {
            final UrlInfo urlInfo = (UrlInfo) obj;

            // protocol, host and app cannot be null after construction, so they are compared
            // directly. instance and scope may be null and count as equal only when both are null;
            // parameters take no part in equality.
            if (protocol.equalsIgnoreCase(urlInfo.protocol)) {
                if (host.equalsIgnoreCase(urlInfo.host)) {
                    if (port == urlInfo.port) {
                        if (app.equalsIgnoreCase(urlInfo.app)) {
                            if (instance == null) {
                                if (urlInfo.instance != null) {
                                    return false;
                                }
                            } else if (!instance.equalsIgnoreCase(urlInfo.instance)) {
                                return false;
                            }
                            if (scope == null) {
                                if (urlInfo.scope != null) {
                                    return false;
                                }
                            } else if (!scope.equalsIgnoreCase(urlInfo.scope)) {
                                return false;
                            }
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns app + instance + scope (if any) + parameters (if any).
     *
     * @return app + instance + scope (if any) + parameters (if any).
     */
    public String getApp() {
        // Builds the path part without protocol, host or port. A scope is written only together
        // with an instance, matching how parseUrl fills them.
        final StringBuffer buf = new StringBuffer(128);

        buf.append(app);
        if (instance != null) {
            buf.append("/").append(instance);
            if (scope != null) {
                buf.append(scope);
            }
        }
        if (parameters != null) {
            buf.append("?").append(parameters);
        }

        return buf.toString();
    }

    /**
     * Hashes only the lower-cased protocol plus the port. Equal objects match on both, so this
     * stays consistent with equals even though the other parts are ignored. Locale.ROOT keeps the
     * lower-casing the same under every default locale.
     */
    @Override
    public int hashCode() {
        // protocol is compared ignoring case in equals
        return protocol.toLowerCase(Locale.ROOT).hashCode() + port;
    }

    /**
     * Rebuilds the URL text in parseUrl's format. The constructor never leaves host null and never
     * accepts a port below one, so the //host and :port parts are always written; a URL parsed
     * without them comes back with localhost and the default port.
     */
    @Override
    public String toString() {
        final StringBuffer buf = new StringBuffer(128);

        buf.append(protocol).append(":");
        if (host != null) {
            buf.append("//").append(host);
        }
        if (port > 0) {
            buf.append(":").append(port);
        }
        buf.append("/").append(app);
        if (instance != null) {
            buf.append("/").append(instance);
            if (scope != null) {
                buf.append(scope);
            }
        }
        if (parameters != null) {
            buf.append("?").append(parameters);
        }

        return buf.toString();
    }

}
