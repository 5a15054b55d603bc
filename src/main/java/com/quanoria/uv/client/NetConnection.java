package com.quanoria.uv.client;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.Responder;
import com.quanoria.uv.UrlInfo;
import com.quanoria.uv.chunk.RtmpEncoder;
import com.quanoria.uv.connection.ClientHandler;
import com.quanoria.uv.connection.ConnectRequest;
import com.quanoria.uv.connection.Connection;
import com.quanoria.uv.frame.EncryptionInfo;
import com.quanoria.uv.frame.Frame;
import com.quanoria.uv.message.InvokeMessage;
import com.quanoria.uv.message.UserControlMessage;
import com.quanoria.uv.rtmpt.RtmptConnection;
import com.quanoria.uv.rtmpt.SocketConnection;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A connection to an RTMP server application: connects with arguments, reports its status to
 * its listeners, calls the server's methods and has the server call the public methods of its
 * client object. The transport, the handshake and the chunk streams are the library's own
 * (SocketConnection, Handshake, RtmpEncoder); all network work runs on the connection's threads.
 */
public class NetConnection implements INetConnection {
	public static final String CONNECT_FAILED = "NetConnection.Connect.Failed";
	public static final String CONNECT_CLOSED = "NetConnection.Connect.Closed";
	private static final String FLASH_VERSION = "WIN 10,1,53,64";
	/**
	 * The connect command's transaction id. nextId starts one above it, so calls never reuse it
	 * and its _result is reported as status.
	 */
	private static final int CONNECT_ID = 1;

	private final Map<String, Object> configuration = new HashMap<String, Object>();
	private final List<IListener> listeners = new CopyOnWriteArrayList<IListener>();
	private final Map<Integer, Responder> responders = new ConcurrentHashMap<Integer, Responder>();
	private final AtomicInteger nextId = new AtomicInteger(CONNECT_ID + 1);
	/** Two threads: the transport's read ticks, and connecting and closing beside them. */
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
		final Thread t = new Thread(r, "NetConnection");
		// Daemon threads, so an open connection never keeps the JVM alive.
		t.setDaemon(true);
		return t;
	});
	private volatile Object client;
	private volatile RtmpEncoder rtmp;
	private volatile boolean closed;
	private volatile long windowSize;
	private volatile long acknowledged;

	/** The object whose public methods the server may call. */
	public void client(final Object client) {
		this.client = client;
	}

	public void addEventListener(final IListener listener) {
		listeners.add(listener);
	}

	/** Settings of the connection and its transport, such as swfUrl, pageUrl, swfHash and swfSize. */
	public Map<String, Object> configuration() {
		return configuration;
	}

	/**
	 * Connects to rtmp://host[:port]/app/instance, sending the arguments with the connect command:
	 * over a socket for rtmp, with the encrypted handshake for rtmpe, tunnelled over HTTP for rtmpt.
	 */
	public void connect(final String url, final Object... args) {
		executor.execute(() -> {
			try {
				final boolean tunnel = url.startsWith("rtmpt");
				// The default port is 80 for HTTP tunnelling and 1935 for a direct socket.
				final UrlInfo info = UrlInfo.parseUrl(url, tunnel ? 80 : 1935);
				final Connection transport;
				if (tunnel) {
					configuration.put(Connection.ConnectionParams.USE_TUNNELING, Boolean.TRUE);
					transport = new RtmptConnection(executor, configuration, false, info.host, info.port);
				} else {
					transport = new SocketConnection(executor, configuration, info.host, info.port);
				}
				final RtmpEncoder encoder = new RtmpEncoder();
				encoder.addListener(new Listener());
				encoder.setConnection(transport);
				// A protocol ending in "e" (rtmpe, rtmpte) selects the encrypted handshake.
				encoder.handshake(info.protocol.endsWith("e"), configuration);
				final EncryptionInfo handshake = encoder.getEncryption();
				if (handshake != null && handshake.swfVerification != null) {
					encoder.setRemoteBytes(handshake.swfVerification);
				}
				// This is set before the connect command is sent, because the listener answers the
				// server's first replies through rtmp.
				rtmp = encoder;
				final Map<String, Object> params = ConnectRequest.createConnectParams(info.getApp(), false,
						(String) configuration.get(ConnectRequest.PAGE_URL_KEY), (String) configuration.get(ConnectRequest.SWF_URL_KEY),
						url, FLASH_VERSION, 252, 3191, 1, 239, ObjectEncoding.AMF0);
				encoder.writeCommandWithEncoding(0, 0, new InvokeMessage(CONNECT_ID, "connect", params, args), ObjectEncoding.AMF0);
				// close() may run on the other thread while connecting and find rtmp still null,
				// so the encoder it missed is closed here.
				if (closed) {
					encoder.close();
				}
			} catch (final Exception e) {
				// String.valueOf turns a null exception message into "null" instead of failing.
				fireStatus(ConnectRequest.createErrorStatus(CONNECT_FAILED, String.valueOf(e.getMessage())));
				close();
			}
		});
	}

	@Override
	public void call(final String method, final Responder responder, final Object... args) {
		final RtmpEncoder encoder = rtmp;
		if (encoder == null || closed) {
			fireIOError("Not connected: " + method);
			return;
		}
		// Id 0 asks for no answer, and no responder is stored for it.
		final int id = responder == null ? 0 : nextId.getAndIncrement();
		if (responder != null) {
			responders.put(id, responder);
		}
		try {
			encoder.writeCommandWithEncoding(0, 0, new InvokeMessage(id, method, null, args), ObjectEncoding.AMF0);
		} catch (final Exception e) {
			// Dropped so that a call which was never sent leaves no responder behind.
			responders.remove(id);
			fireIOError("Failed to call " + method + ": " + e.getMessage());
		}
	}

	/** Closes the connection once, reporting NetConnection.Connect.Closed; later calls do nothing. */
	@Override
	public synchronized void close() {
		// Together with synchronized, this makes only the first call schedule the shutdown.
		if (closed) {
			return;
		}
		closed = true;
		executor.execute(() -> {
			final RtmpEncoder encoder = rtmp;
			if (encoder != null) {
				encoder.close();
				fireStatus(ConnectRequest.createStatusInfo(CONNECT_CLOSED, "Connection closed."));
			}
			// A tunnel sends its close request on its next poll, so the threads stay a moment longer.
			executor.schedule(executor::shutdown, 1, TimeUnit.SECONDS);
		});
	}

	private void fireStatus(final Map<String, Object> info) {
		for (IListener l : listeners) {
			l.onNetStatus(this, info);
		}
	}

	private void fireIOError(final String message) {
		for (IListener l : listeners) {
			l.onIOError(this, message);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> info(final Object[] args) {
		// The status map is the first argument when it is a Map, else an empty map.
		return args.length > 0 && args[0] instanceof Map ? (Map<String, Object>) args[0] : new HashMap<String, Object>();
	}

	private static Object[] arguments(final InvokeMessage message) {
		// A single argument is wrapped and null becomes an empty array, so callers always get an
		// array.
		return message.arguments instanceof Object[] ? (Object[]) message.arguments
				: message.arguments == null ? new Object[0] : new Object[] { message.arguments };
	}

	/** Calls the client's public method of that name and arity, with numbers converted to its parameter types. */
	private void invokeClient(final String name, final Object[] args) {
		final Object target = client;
		if (target == null) {
			return;
		}
		for (Method m : target.getClass().getMethods()) {
			// The first public method with a matching name and argument count wins. Methods
			// declared by Object itself are never called.
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length && m.getDeclaringClass() != Object.class) {
				final Class<?>[] types = m.getParameterTypes();
				final Object[] values = new Object[args.length];
				for (int i = 0; i < args.length; i++) {
					values[i] = convert(args[i], types[i]);
				}
				try {
					m.invoke(target, values);
				} catch (final Exception e) {
					for (IListener l : listeners) {
						l.onAsyncError(this, "Failed to invoke " + name, e);
					}
				}
				// Only one method is tried, even when the call fails.
				return;
			}
		}
	}

	private static Object convert(final Object value, final Class<?> type) {
		// AMF0 sends every number as a double, so it is narrowed to the parameter type: 2.7 to an
		// int parameter gives 2, and 3.0 to a String gives "3.0".
		if (!(value instanceof Number)) {
			return value;
		}
		final Number n = (Number) value;
		if (type == int.class || type == Integer.class) {
			return n.intValue();
		} else if (type == long.class || type == Long.class) {
			return n.longValue();
		} else if (type == double.class || type == Double.class) {
			return n.doubleValue();
		} else if (type == float.class || type == Float.class) {
			return n.floatValue();
		} else if (type == short.class || type == Short.class) {
			return n.shortValue();
		} else if (type == byte.class || type == Byte.class) {
			return n.byteValue();
		} else if (type == String.class) {
			return String.valueOf(value);
		}
		return value;
	}

	/** The RTMP layer's events: control messages are answered here, commands go on to their handlers. */
	private final class Listener extends ClientHandler.ClientListenerAdapter {
		@Override
		public void onChunkSize(final int streamId, final int chunkSize) {
			// The server's chunk size governs the chunks it sends, so it sets the incoming size.
			rtmp.setInChunkSize(chunkSize);
		}

		@Override
		public void onWindowAckSize(final int streamId, final int size) {
			windowSize = size;
		}

		/** Acknowledges once a window's worth of bytes has arrived since the last acknowledgement. */
		@Override
		public void onChunk(final Frame.Header header) {
			final RtmpEncoder encoder = rtmp;
			final long received = encoder == null ? 0 : encoder.getSession().getReceivedBytes();
			// While no window size has arrived (0), nothing is acknowledged. With a window of
			// 2500000 and the last acknowledgement at 0, the next goes out once 2500000 bytes have
			// been received.
			if (windowSize > 0 && received - acknowledged >= windowSize) {
				acknowledged = received;
				try {
					encoder.sendAcknowledgement(received);
				} catch (final Exception e) {
					fireIOError("Failed to acknowledge: " + e.getMessage());
				}
			}
		}

		@Override
		public void onNotify(final int streamId, final UserControlMessage message) {
			try {
				if (message.eventType == UserControlMessage.PING_REQUEST) {
					// The response echoes the request's value2 back.
					rtmp.sendUserControl(new UserControlMessage(UserControlMessage.PING_RESPONSE, message.value2));
				} else if (message.eventType == UserControlMessage.SWF_VERIFY_REQUEST && message.data != null) {
					final UserControlMessage answer = new UserControlMessage(UserControlMessage.SWF_VERIFY_RESPONSE, 0);
					answer.data = message.data;
					rtmp.sendUserControl(answer);
				}
			} catch (final Exception e) {
				fireIOError("Failed to answer user control " + message.eventType + ": " + e.getMessage());
			}
		}

		@Override
		public void onCommand(final int streamId, final int trId, final InvokeMessage message) {
			final Object[] args = arguments(message);
			final boolean result = "_result".equals(message.methodName);
			if (result || "_error".equals(message.methodName)) {
				final Responder responder = responders.remove(trId);
				// Transaction 1 is the connect command; its outcome goes to the listeners as
				// status.
				if (trId == CONNECT_ID) {
					fireStatus(info(args));
				} else if (responder != null && result) {
					// Only the first argument reaches the responder.
					responder.onResult(args.length > 0 ? args[0] : null);
				} else if (responder != null) {
					responder.onStatus(info(args));
				}
			} else if ("onStatus".equals(message.methodName)) {
				fireStatus(info(args));
			} else {
				invokeClient(message.methodName, args);
			}
		}

		@Override
		public void onMessage(final String message) {
			// The only message the layer sends is its inactivity timeout: the server is gone.
			close();
		}

		@Override
		public void onException(final String functionName, final Exception ex) {
			for (IListener l : listeners) {
				l.onAsyncError(NetConnection.this, functionName, ex);
			}
		}

		@Override
		public void onFault(final int type, final String message, final Exception error) {
			for (IListener l : listeners) {
				l.onAsyncError(NetConnection.this, message, error);
			}
		}
	}
}
