package com.zaltavan.clay.service.api.methods;

import android.os.Process;
import android.text.TextUtils;

import com.zaltavan.clay.utils.Log;
import com.zaltavan.clay.utils.TextHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Runs one HTTP request on its own thread and reports every outcome, success or failure, through
 * ApiClientListener.onApiResponse.
 */
public class ApiClient extends Thread {
    private final String TAG = "ApiClient";

	// http connection status codes
	public static final int SC_TIMEDOUT = 601;
	/**
	 * These codes sit above the HTTP status range so a listener can tell transport failures apart
	 * from real server statuses in the same statusCode argument.
	 */
	public static final int SC_SOCK_ERR = 602;
	public static final int SC_DNS_ERR = 603;
	public static final int SC_IO_ERR = 604;
	
	/**
	 * States only increase during run(); cancel() compares with >= STATE_WAITING, so the numeric
	 * order of these constants matters.
	 */
	public static final int STATE_UNKNOWN = -1;
	public static final int STATE_CREATED = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_WAITING = 3;
	public static final int STATE_RECEIVING = 4;
	public static final int STATE_DONE = 5;
	
	public static final String METHOD_GET = "GET";
	public static final String METHOD_DELETE = "DELETE";
	public static final String METHOD_POST = "POST";
	public static final String METHOD_PUT = "PUT";
	
	private static final String HEADER_AUTHORIZATION = "Authorization";
	private static final String HEADER_ACCEPT = "Accept";
	private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	private static final String HEADER_CONNECTION = "Connection";
	
	private static final String ERROR_DNS = "A network name resolution error occurred.";
	private static final String ERROR_NETWORK = "A network error occurred";
	private static final String ERROR_NO_RESPONSE = "The server did not respond!";
	private static final String ERROR_TIMEOUT = "Connection timed out";
	private static final String ERROR_UNEXPECTED = "An unexpected error occurred";
	
	private HttpRequestBase request = null;
	HttpHost target;
	private ApiClientListener listener = null;
	private boolean requiresAuthToken = true;
	private String acceptContentType = "application/json";

	/**
	 * The current state; it is read and written only while holding stateMonitor, which unlike
	 * this reassigned field stays the same object.
	 */
	private Integer state = STATE_UNKNOWN;
	private final Object stateMonitor = new Object();
	
	protected final DefaultHttpClient httpClient;	// A HTTP client for communicating with the API
	
	/**
	 * Shared by every instance; the static block registers the schemes once, before any
	 * constructor uses them.
	 */
	private static final SchemeRegistry schreg = new SchemeRegistry();
	private static final BasicHttpParams httpParams = new BasicHttpParams();


	public static boolean throwSocketException = false;
	public static boolean throwConnectException = false;
	
	static {
		/*
		 * Prepare an SSL socket factory with the default host name verification
		 */
		final SSLSocketFactory sslf = SSLSocketFactory
				.getSocketFactory();
		// Host name verification is set on the shared default SSL factory, so it affects every
		// user of that factory in the process.
		sslf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		
		schreg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schreg.register(new Scheme("https", sslf, 443));
	}
		
	/**
	 * Returning true makes HttpClient resend the request; the count check caps this at three
	 * executions in total.
	 */
	final HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler() {
		public boolean retryRequest(IOException exception, int executionCount,
				HttpContext context) {

			Log.v(TAG, "Checking if we can retry the request;  current count = " + executionCount + "; exception was: " + exception.getClass().getSimpleName() + ", " + exception.getMessage());
			
			boolean shouldRetry = false;
			
			// Checked before any exception type, so even retryable errors stop once three
			// executions have happened.
			if (executionCount >= 3) {
				return false;
			}
			
			// A POST or PUT that was already sent may have been applied, so it is not sent again.
			if (request instanceof HttpEntityEnclosingRequest
					&& Boolean.TRUE.equals(context.getAttribute(ExecutionContext.HTTP_REQ_SENT))) {
				return false;
			}

			if (exception instanceof ConnectTimeoutException
					|| exception instanceof ConnectException) {
				/*
				 * The client hadn't established a connection when the error
				 * occurred, so we should retry
				 */
				Log.w(TAG, "Retrying the request, because it hasn't connected yet.");
				shouldRetry = true;
			} else if (exception instanceof SocketTimeoutException) {
				/*
				 * The client was connected, but we exceeded the timeout
				 */
				shouldRetry = true;
			} else if (exception instanceof SocketException) {
				/*
				 * The retry count limit above keeps this from looping forever
				 */
				shouldRetry = true;
			} else if (exception instanceof UnknownHostException) {
				/*
				 * DNS errors are retried as well
				 */
				
				Log.w(TAG, "Retrying the request because it was a DNS error.");
				shouldRetry = true;
			} else if (exception instanceof NoHttpResponseException) {
				/*
				 * The target server failed to respond
				 */
				shouldRetry = true;
			} else if (exception instanceof SSLHandshakeException) {
				
				/*
				 * Probably a certificate or bad host, and we shouldn't retry
				 */
				shouldRetry = false;
				
			} else {
				/*
				 * Something we didn't expect; don't retry
				 */
				
				shouldRetry = false;
				
			}
			
			return shouldRetry;
		}
	};
	
	/**
	 * Interface for listener implementation to handle request procedure
	 */
	public interface ApiClientListener {
		/**
		 * Checks whether the request is cancelable or not
		 * 
		 * @return true if we can cancel; false otherwise
		 */
		boolean canCancel();
		
		/**
		 * On failure, response is null and e is set; on success, e is null and response is the
		 * body stream, which run() closes right after this returns, so it must be read inside the
		 * callback.
		 */
		void onApiResponse(ApiClient apiClient, String contentType,
				final Integer statusCode, final String reason,
				InputStream response, Throwable e);
	}
	
	/**
	 * Only GET, DELETE, POST and PUT are accepted; any other method throws
	 * IllegalArgumentException, and a null method throws NullPointerException. data is used only
	 * by POST and PUT.
	 */
	public ApiClient(String method, URI uri, String authString, HttpHost vhost, 
			HttpEntity data, ApiClientListener callback) {			
		Log.v(TAG, "Method: " + method + ", URI: " + uri + ", vhost: " + vhost);
		
		// Set the request type (GET, POST, DELETE, etc.)
		if (method.equals(METHOD_GET)) {
			request = new HttpGet(uri);
		} else if (method.equals(METHOD_DELETE)) {
			request = new HttpDelete(uri);
		} else if (method.equals(METHOD_POST)) {
			request = new HttpPost(uri);
			((HttpPost)request).setEntity(data);
		} else if (method.equals(METHOD_PUT)) {
			request = new HttpPut(uri);
			((HttpPut)request).setEntity(data);
		} else {
			throw new IllegalArgumentException("Invalid HTTP Method: " + method);
		}
		
		// Create a client based on the SSL context
		final ClientConnectionManager ccm = new SingleClientConnManager(httpParams, schreg);
		// Each instance gets its own single-connection manager, so connections are not shared
		// between requests.
		this.httpClient = new DefaultHttpClient(ccm, httpParams);
		this.httpClient.setHttpRequestRetryHandler(myRetryHandler);
		
		/* Virtual host setup */
		final String host = uri.getHost();
		// With no explicit vhost, the URI's host becomes the virtual host; a URI without a host
		// leaves the virtual host unset.
		if (vhost == null && !TextUtils.isEmpty(host)) {
			vhost = new HttpHost(host);
		}
		if (vhost != null) {			
			Log.v(TAG, "Connecting to " + uri + ", but using virtual: " + vhost);
			
			request.getParams().setParameter("http.virtual-host", vhost);
			// target is never assigned here, so this sets the default host to whatever the field
			// holds, null unless set by other code in the package.
			request.getParams().setParameter("http.default-host", target);
		}
		
		// Remove cookie processing
		this.httpClient.removeRequestInterceptorByClass(RequestAddCookies.class);
		// With both cookie interceptors removed, cookies are neither sent nor stored.
		this.httpClient.removeResponseInterceptorByClass(ResponseProcessCookies.class);
		
		// Store the callback
		this.listener = callback;
		
		// Save the authorization string
		Log.v(TAG, "API Request Authorization: " + (authString != null ? "<set>" : "null"));
		if (authString != null) {
			request.setHeader(HEADER_AUTHORIZATION, authString);
		}
		
		// Change our state to created
		synchronized(stateMonitor) {
			state = STATE_CREATED;
		}
	}

	/**
	 * Consumes the stream from the HTTP response
	 * 
	 * TODO - Make this handle other content types
	 * 
	 * @param content
	 * @param contentType
	 * @return The String result of the request, if successful
	 */
	private String consumeStream(InputStream content, String contentType, String encoding, Integer length) {
		String result = null;
		
		if (contentType == null) {
			result = null;
		} else if (contentType.startsWith("application/json")) {
			result = TextHelper.getText(content);
			Log.v(TAG, "JSON result: " + result);
		} else if (contentType.startsWith("image/")) {
			Log.w(TAG, "Got image response in ApiClient.consumeStream()");
			result = null;
		} else if (contentType.startsWith("text/html")) {
			result = TextHelper.getText(content);
			Log.v(TAG, "HTML result: " + result);
		} else {
			Log.w(TAG, "Unrecognized content type: " + contentType);
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Thread method for issuing a request
	 */
	@Override
	public void run() {
		HttpResponse response;
		InputStream content = null;
		String reason = null, result = null;
		String encoding = null;
		String contentType = null;
		int status = 0;
		Integer length = 0;
		
		synchronized(stateMonitor) {
			state = STATE_CONNECTING;
		}

		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		
		// Add the authentication interceptor if it's required
		if (requiresAuthToken) {
			// This must happen before execute(), because interceptors added later would not apply
			// to this request.
			this.httpClient.addRequestInterceptor( ApiMethod.authHandler );
		}
		
		/*
		 * Set the headers
		 */
		request.setHeader(HEADER_ACCEPT, acceptContentType);
		// gzip is requested here, and the gzip branch below unwraps it; remove one and you must
		// remove the other.
		request.setHeader(HEADER_ACCEPT_ENCODING, "gzip");
		request.setHeader(HEADER_CONNECTION, "Keep-alive");
		
		try {			
			synchronized(stateMonitor) {
				state = STATE_WAITING;
			}
			
			/*
			 * Check if we've been interrupted before making the call at all.
			 */
			
			if (this.isInterrupted()) {
				Log.i(TAG, "Interrupted before API method began executing!  Canceling..");
				
				if (listener != null) {
					listener.onApiResponse(this, "", 409, "Canceled", null, new InterruptedException());
				}
				return;
			}
			
			/*
			 * Now execute the request itself
			 */
			try {
				response = httpClient.execute(request);
			} catch (final IOException e) {
				// A request that cancel() aborted fails here; it is reported below.
				if (!request.isAborted()) {
					throw e;
				}
				response = null;
			}
			
			/*
			 * Update the implementation's client state to receiving
			 */
			synchronized(stateMonitor) {
				state = STATE_RECEIVING;
			}
			
			// cancel() aborts only while waiting, so once receiving this check is final.
			if (request.isAborted()) {
				Log.i(TAG, "Aborted while the API method was executing.");
				
				if (listener != null) {
					listener.onApiResponse(this, "", 409, "Canceled", null, new InterruptedException());
				}
				return;
			}
			
		} catch (final SSLException ssle) {
			
			if (listener != null) {
				listener.onApiResponse(this, "", SC_SOCK_ERR, ApiClient.ERROR_NETWORK, null, ssle);
			}
			
			Log.e(TAG,  "SSL Exception", ssle);

			return;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			
			if (listener != null) {
				listener.onApiResponse(this, "", SC_IO_ERR, ApiClient.ERROR_UNEXPECTED, null, e);
			}
			return;
		} catch (final NoHttpResponseException nhre) {
			Log.e(TAG, "No response from the server", nhre);
			
			if (listener != null) {
				listener.onApiResponse(this, "", SC_SOCK_ERR, ApiClient.ERROR_NO_RESPONSE, null, nhre);
			}
			
			return;
			
		} catch (final UnknownHostException uhe) {
			
			Log.e(TAG, "DNS exception", uhe);
			
			if (listener != null) {
				listener.onApiResponse(this, "", SC_DNS_ERR, ApiClient.ERROR_DNS, null, uhe);
			}
			
			return;
			
		} catch (final ConnectException ce) {
			Log.e(TAG, "Connect exception", ce);
			
			if (listener != null) {
				listener.onApiResponse(this, "", SC_SOCK_ERR, ApiClient.ERROR_NETWORK, null, ce);
			}
			return;
			
		} catch (final ConnectTimeoutException cte) {
			Log.e(TAG, ApiClient.ERROR_TIMEOUT, cte);
			
			if (listener != null) {
				listener.onApiResponse(this, "", SC_TIMEDOUT, ApiClient.ERROR_TIMEOUT, null, cte);
			}
			return;
		
		} catch (final SocketTimeoutException ste) {
			Log.e(TAG, "Socket timed out", ste);
			
			if (listener != null) {
				listener.onApiResponse(this, "", SC_TIMEDOUT, ApiClient.ERROR_TIMEOUT, null, ste);
			}
			return;
			
		} catch (final SocketException se) {
			Log.e(TAG, "Socket exception", se);
			
			if (listener != null) {
				listener.onApiResponse(this, "", SC_SOCK_ERR, ApiClient.ERROR_NETWORK, null, se);
			}
			return;
		} catch (IOException e) {
			// Something went wrong that we didn't expect
			e.printStackTrace();
			
			if (listener != null) {
				listener.onApiResponse(this, "", SC_IO_ERR, ApiClient.ERROR_UNEXPECTED, null, e);
			}
			
			return;
		} catch (IllegalStateException e) {
			Log.w(TAG, "URI: "  + request.getURI(), e);
			
			if (listener != null) {
				listener.onApiResponse(this, "", SC_IO_ERR, ApiClient.ERROR_UNEXPECTED, null, e);
			}
			return;
		}

		/*
		 * Now take the response apart
		 */
		
		final StatusLine statusLine = response.getStatusLine();
		status = statusLine.getStatusCode();
		reason = statusLine.getReasonPhrase();

		if (status >= 400) {
			Log.e(TAG,
					"Non-success API result: " + status + " - " + reason);
			Log.i(TAG, "URL: " + request.getRequestLine());
		}

		/*
		 * Construct the stream to pass back to the child classes so that they can read from the HTTP stream
		 */

		final HttpEntity ent = response.getEntity();
		Header h;
		
		h = ent.getContentEncoding();
		if (h != null) {
			encoding = h.getValue();
		}
		
		h = ent.getContentType();
		if (h != null) {
			contentType = h.getValue();
		}
		
		// getContentLength() gives -1 when the length is unknown, which passes the size check and
		// goes down the buffered path.
		length = (int)ent.getContentLength();
		Log.i(TAG,  "Expected content length: " + length);
		
		try {
			// 262144 bytes is 256 KB; larger bodies are streamed rather than copied into memory.
			if (length > 262144) {
				/*
				 * Do not make a buffer for this, as we'd crash immediately
				 */
				
				Log.w(TAG, "WARNING: Content length exceeds 256KB: " + length + ";  continuing without a buffer.");
				
				content = ent.getContent();
				
			} else {
				try {
					/*
					 * Try and get a buffered stream.  If that doesn't work, then we'll use the regular stream
					*/
					content = (new BufferedHttpEntity(ent)).getContent();
					Log.v(TAG, "Got buffered http stream.");
					
				} catch (final OutOfMemoryError oome) {
					// After an OutOfMemoryError the entity may already be partly read, so the
					// unbuffered fallback stream may be missing data.
					System.gc();
					System.runFinalization();
					System.gc();
					
					/*
					 * Fall back to the unbuffered stream
					 */
					Log.w(TAG, "Ran out of memory while creating HTTP buffer; continuing without buffer.", oome);
						
					content = ent.getContent();
				}
			}
		} catch (final SocketException se) {
			Log.e(TAG, "Socket exception", se);
			
			if (listener != null) {
				listener.onApiResponse(this, "", SC_SOCK_ERR, ApiClient.ERROR_NETWORK, null, se);
			}
			return;
		} catch (final SocketTimeoutException ste) {
			Log.e(TAG, "Socket timed out", ste);
			
			if (listener != null) {
				listener.onApiResponse(this, "", SC_TIMEDOUT, ApiClient.ERROR_TIMEOUT, null, ste);
			}
			return;
			
		} catch (IllegalStateException e) {
			e.printStackTrace();
			
			if (listener != null) {
				listener.onApiResponse(this, "", SC_IO_ERR, ApiClient.ERROR_UNEXPECTED, null, e);
			}
			return;
		} catch (IOException e) {
			// Something went wrong that we didn't expect
			e.printStackTrace();
			
			if (listener != null) {
				listener.onApiResponse(this, "", SC_IO_ERR, ApiClient.ERROR_UNEXPECTED, null, e);
			}
			
			return;
		}
		
		/*
		 * If we have Gzip encoding, then we need to wrap it
		 */
		if (encoding != null && encoding.equals("gzip")) {
			try {
				content = new GZIPInputStream(content);
				Log.v(TAG, "Switched to GZip input stream.");
			} catch (final IOException e) {
				e.printStackTrace();
				
				if (listener != null) {
					listener.onApiResponse(this, "", SC_IO_ERR, ApiClient.ERROR_UNEXPECTED, null, e);
				}
				try {
					content.close();
				} catch (final IOException e2) {
					e2.printStackTrace();
				}
				return;
			}
		}

		/*
		 * Log error data if it occurred
		 */
		if (status >= 400) {
			Log.w(TAG, "Content type = " + contentType);
			
			// For error statuses the body is read here for logging; a body read as text reaches
			// the listener as a fresh stream of that text.
			result = consumeStream(content, contentType, encoding, length);
			Log.w(TAG,  "Full response from non-success API: " + result);
			if (result != null) {
				content = new ByteArrayInputStream(result.getBytes());
			}
		}

		/*
		 * Call the final delegate that this request is done and we have the result
		 */
		if (listener != null) {
			listener.onApiResponse(this, contentType, status, reason, content, null);
		}
		
		/*
		 * All done now
		 */
		synchronized(stateMonitor) {
			// DONE is set only after the listener returns, so cancel() during the callback still
			// sees a state at least WAITING.
			state = STATE_DONE;
		}
		
		/*
		 * Make sure we clean up the streams we consumed
		 */
		if (content != null) {
			try {
				content.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		
		if (ent != null) {
			try {
				ent.consumeContent();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cancels all network transactions and callbacks when in a safe state. For example, uploads should be aborted.
	 * 
	 * @return Whether the request can currently be cancelled
	 */
	public boolean cancel() {
		boolean cancelable = true;
		
		synchronized(stateMonitor) {
			// If we're currently waiting for a response, then ask the delegate if it's ok to interrupt:
			
			if (state >= STATE_WAITING && listener != null && !listener.canCancel()) {
				
				Log.w(TAG, "Attempting to cancel API call, but it is not currently in a state that allows interruption.");
				
				cancelable = false;
			} else {
				// It's ok to interrupt now, so do so.		
				Log.w(TAG, "API Client can be interrupted now.");
				
				this.interrupt();
				// Blocking socket I/O ignores the interrupt, so a request still executing is
				// aborted as well; run() reports that as the cancel.
				if (state == STATE_WAITING) {
					request.abort();
				}
			}
		}
		
		return cancelable;
	}
	
	/**
	 * Takes effect only if called before start(), because run() sets the Accept header.
	 */
	public void setAcceptContentType(String contentType) {
		acceptContentType = contentType;
	}
	
	/**
	 * Must be called before start(); run() checks the flag once before executing.
	 */
	public void setRequiresAuthToken(boolean truth) {
		requiresAuthToken = truth;
	}

	/**
	 * Sets the connection timeout for this particular request, in milliseconds
	 * @param millis
	 */
	public void setConnectionTimeout(final int millis) {
		// Applies to this request's parameters only, not to the shared httpParams.
		HttpConnectionParams.setConnectionTimeout(request.getParams(), millis);
	}
	
	/**
	 * Sets the socket timeout for this particular request, in milliseconds
	 * @param millis
	 */
	public void setSocketTimeout(final int millis) {
		HttpConnectionParams.setSoTimeout(request.getParams(), millis);
	}

}
