/*
 * Describes a connection to a remote data source. Callers add ConnectionListener objects and start
 * the connection, then receive data, text messages and a close notice, or they use the raw input
 * and output streams directly. ConnectionParams holds the string keys for the settings, and the
 * encryption keys use a double-underscore form.
 */
package com.quanoria.uv.connection;

import com.quanoria.uv.stats.ConnectionStats;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * A connection to a source of data.
 */
public interface Connection {
    /**
     * Connection parameters class.
     *
     */
    public static final class ConnectionParams {
        /**
         * Private, so ConnectionParams serves only as a holder of constants.
         */
        private ConnectionParams() {
        }

        public static final String IO_TIMEOUT             = "IOTimeout";
        public static final String PROXY                  = "proxy";
        public static final String USE_TUNNELING          = "useTunneling";
        public static final String USE_HTTP_URL_CONNECTION = "useHttpUrlConnection";
        public static final String ENABLE_RTMPT_FCS_IDENT  = "enableRtmptFcsIdent";
        public static final String MAX_UPLOAD_BANDWIDTH    = "maxUploadBandwidth";

        /**
         * Whether encryption is used.
         */
        public static final String USE_ENCRYPTION          = "__use_encryption__";

        /**
         * Encryption of incoming data.
         */
        public static final String ENCRYPTION_IN           = "__encryption_in__";

        /**
         * Encryption of outgoing data.
         */
        public static final String ENCRYPTION_OUT          = "__encryption_out__";
    }

    /**
     * Receives notifications about received data and connection close events.
     */
    public static interface ConnectionListener {
        /**
         * onData hands over the stream to read from together with an int length for the call.
         */
        void onData(InputStream stream, int length);
        void onMessage(String message);
        void onClose();
    }

    /**
     * A convenience class wrapping {@link com.quanoria.uv.connection.Connection.ConnectionListener} interface.
     */
    public static class ConnectionListenerAdapter implements ConnectionListener {
        /**
         * Empty bodies let a subclass override only the callbacks it needs.
         */
        @Override public void onData(InputStream stream, int length) {}
        @Override public void onMessage(String message) {}
        @Override public void onClose() {}
    }

    /**
     * Adding a listener declares IOException, unlike close and start.
     */
    void addListener(ConnectionListener listener) throws IOException;
    void close();
    void start();
    String getRemoteAddress();
    InputStream getInputStream() throws IOException;
    String getProtocol();
    OutputStream getOutputStream() throws IOException;
    Map<String, Object> getParameters();
    int getPort();
    ConnectionStats getSession();
    int getRemotePort();
    String getUrl();
}
