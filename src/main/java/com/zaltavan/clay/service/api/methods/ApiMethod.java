/*
 * Turns one configured API call into an HTTP request and routes its JSON reply to an
 * ApiMethodListener. The constructor fills the URL's "%@" placeholders and the form parameters
 * from the intent's ARGS bundle. start() builds the body and URI, hands them to a new ApiClient
 * and, when the client answers, parses the body through parseResult, which subclasses override and
 * which passes shared fields to commonParse. commonParse records keys, errors, maintenance and
 * forced verification or CAPTCHA in instance fields, and once parsing ends, start's callback turns
 * those fields into a Throwable for the listener. Timeouts are static and apply to every later
 * start, and retry() reruns start() on the same instance.
 */
package com.zaltavan.clay.service.api.methods;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zaltavan.clay.ZaltaVan;
import com.zaltavan.clay.service.api.ApplicationSettings;
import com.zaltavan.clay.service.api.methods.exceptions.RegistrationException;
import com.zaltavan.clay.utils.Log;
import com.zaltavan.clay.utils.TextHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.protocol.RequestDefaultHeaders;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A single API call that will be executed.
 */
public class ApiMethod
{
	protected static final String CONTENT_TYPE_IMAGE = "image/";
	protected static final String CONTENT_TYPE_JSON = "application/json";

	/**
	 * Truncated to the first 23 characters of the runtime class name, so a 30-character subclass
	 * name logs under its first 23 characters; shorter names are kept whole.
	 */
	protected final String TAG = getClass().getSimpleName().substring(0, Math.min(23, getClass().getSimpleName().length()));
	
	/**
	 * When true, timeouts are fatal while a new public key is still expected.
	 */
	protected boolean areTimeoutsFatal = false;
	
	// Settings
	protected final Intent intent;
	protected final String httpMethod;
	/**
	 * Holds the settings' template until the constructor substitutes each "%@"; afterwards it is
	 * the concrete URL used by every start(), retries included.
	 */
	protected String apiUrl;
	protected String apiAuthorization;
	private HttpHost vhost;
	protected final ApiMethodListener listener;
	// Values
	protected final List<NameValuePair> params = new ArrayList<NameValuePair>();
	// Attributes
	protected ApiClient apiClient = null;
	/**
	 * Singleton that receives the private and public keys found by commonParse.
	 */
	protected ZaltaVan myb = ZaltaVan.getInstance();
	// Execution
	protected boolean gotNewPublicKey = false;
	/**
	 * Starts false; while it is true and gotNewPublicKey is false, canCancel refuses and
	 * areTimeoutsFatal can return true.
	 */
	protected boolean expectsPublicKey = false;
	// Results
	protected boolean inMaintenance = false;
	/**
	 * These flags and throwables are filled by commonParse during parsing and read afterwards by
	 * start's callback; none of them is cleared between retries.
	 */
	protected boolean isForcingVerification = false;
	protected boolean isForcingCaptcha = false;
	protected ApiForceVerificationException forceVerification = null;
	protected ApiForceCaptchaException forceCaptcha = null;
	protected ApiMaintenanceException maintenance = null;
	protected ApiError error = null;
	/**
	 * Stays -1 until an "errorCode" field is parsed, and it only reaches an ApiError built from a
	 * later "error" field, so field order in the JSON matters.
	 */
	protected int errorCode = -1;
    /**
     * Like errorCode, this only affects an "error" field that comes after it in the response.
     */
    private String errorType;
	// Times
	public  long executionTime = 0;
	public long parseTime = 0;
	public long callbackTime = 0;
    public float remoteTime = 0;
	/**
	 * Reset by every start(), so timings after a retry cover only the last attempt.
	 */
	private long startTime = 0;
	// Static attributes
	private static int requestCount = 0;
	/**
	 * The limit checked by retry and canRetry; incrementRetry also counts toward it.
	 */
	private static final int MAX_RETRIES = 5;
	private int retries = 0;
	protected static final JsonFactory jsonFactory = new JsonFactory();
	/**
	 * Zero until the static setters are called; fixupThread reads these at each start, so a change
	 * affects only later requests.
	 */
	private static int connectionTimeout;
	private static int socketTimeout;
	
	/**
	 * One shared interceptor instance; every request it processes gets a newly generated auth
	 * token and the current stats.
	 */
	public static final HttpRequestInterceptor authHandler = new AuthHeaderInterceptor();
	/**
	 * Extends RequestDefaultHeaders so that super.process first adds any default headers from the
	 * request's parameters before the custom headers are set.
	 */
	private static class AuthHeaderInterceptor extends RequestDefaultHeaders
	{
		private static final String TAG = "AuthHeaderIntercept";

		private static final String HEADER_AUTH_TOKEN = "X-AuthToken";
		private static final String HEADER_DEVICE = "X-Device";
		private static final String HEADER_LIBRARY = "X-Library";
		private static final String HEADER_STATS = "X-Stats";
		
		public AuthHeaderInterceptor()
		{
		}
		
		@Override
		public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException
		{
			super.process(request, context);
			
			final ZaltaVan myb = ZaltaVan.getInstance();
			
			// generateAuthToken is called once per processed request, so each request, retries
			// included, gets its own call.
			String auth = myb.generateAuthToken();
			Log.i(TAG, "Sending auth token");
			request.setHeader(HEADER_AUTH_TOKEN, auth);
			
			String headerDevice = ZaltaVan.getDeviceHeader();
			request.setHeader(HEADER_DEVICE, headerDevice);
			
			// toHeader removes the entries it serialises, so each request carries the next batch
			// of queued method stats; updateMemory is called just before serialising.
			final ApiStats stats = ZaltaVan.getStats();
			myb.updateMemory();
			String statsString = stats.toHeader();
			// toHeader returns null when generation fails, and the X-Stats header is then left
			// off.
			if (statsString != null)
				request.setHeader(HEADER_STATS, statsString);
		}
	}
	
	/**
	 * Base constructor, sets up parameters and variables, sets up authentication.
	 * @param intent
	 * @param methodSettings
	 * @param listener
	 */
	public ApiMethod(final Intent intent, final ApplicationSettings.MethodSettings methodSettings, final ApiMethodListener listener)
	{
		// Checked before any field is set. intent has no such check, yet it is dereferenced below
		// whenever query args or post fields are configured, so it must be non-null in that case.
		if(methodSettings == null)
			throw new RuntimeException("Attempting to start API method with an empty MethodSettings");
		
		this.intent = intent;
		this.httpMethod = methodSettings.getMethod();
		this.apiUrl = methodSettings.getUrl();
		this.apiAuthorization = methodSettings.getAuthorization();
		this.vhost = methodSettings.getVhost();
		this.listener = listener;
		this.methodKey = methodSettings.getKey();
		
		// Each listed key replaces the first remaining "%@" in list order, and a key missing from
		// the bundle or mapped to null substitutes an empty string. Example: the template
		// "/users/%@/posts/%@" with keys [id, page] and ARGS {id: 7} becomes "/users/7/posts/".
		// Surplus placeholders stay in the URL, and keys beyond the placeholders change nothing.
		if(methodSettings.getQueryArgs() != null){
			// Loop through Intent extras args and put them into the URL
			final ArrayList<String> fields = methodSettings.getQueryArgs();
			final Bundle args = intent.getBundleExtra("com.zaltavan.clay.extra.ARGS");
			// Setup GET values
			final ListIterator<String> i = fields.listIterator();
			String dbg = "query => ";
			while (i.hasNext())
			{
				final String key = i.next();
				String value = "";
				if(args != null && args.containsKey(key)){
					Object value_obj = args.get(key);
					if(value_obj != null)
						value += value_obj;
				}
				
				// Substitute the next URL placeholder with value
				apiUrl = apiUrl.replaceFirst("%@", value);
				dbg += key + "=" + value + ", ";
			}
			Log.v(TAG, dbg);
		} // End of query

		// Each listed key becomes one form pair in list order, with the same empty-string rule for
		// missing or null values; a key listed twice is sent twice.
		if(methodSettings.getPostFields() != null){
			// Loop through Intent extras args and put in POST params
			final ArrayList<String> fields = methodSettings.getPostFields();
			final Bundle args = intent.getBundleExtra("com.zaltavan.clay.extra.ARGS");
			// Setup POST values
			final ListIterator<String> i = fields.listIterator();
			while (i.hasNext())
			{
				final String key = i.next();
				String value = "";
				if(args != null && args.containsKey(key)){
					Object value_obj = args.get(key);
					if(value_obj != null)
						value += value_obj;
				}
				
				// Post parameter = value
				addParameter(key, value);
			}
			Log.v(TAG, "fields => " + params.toString());
		} // End of fields
		else if("POST".equals(httpMethod)){
			Log.i(TAG, "Method is POST, but no POST fields expected");
		}
	}
	
	/**
	 * Appends and keeps order and duplicates; pairs added before start() are included in the body
	 * because getEntity reads params at start time.
	 */
	protected void addParameter(final String key, final String value)
	{
		params.add(new BasicNameValuePair(key, value));
	}
	
	/**
	 * Set up and start API thread.
	 */
	public void start()
	{
		startTime = System.currentTimeMillis();
		
        HttpEntity entity = getEntity();
        
        URI uri;
        try{
            uri = URI.create(apiUrl);
        }catch(Exception e1){
        	final Uri temp = Uri.parse(apiUrl);
        	final List<String> parts = temp.getPathSegments();
        	final Uri.Builder ub = temp.buildUpon().encodedPath("/");
        	for(int i=0; i<parts.size(); i++){
        		ub.appendPath(parts.get(i));
        	}
        	String newUrl = ub.toString();
        	Log.i(TAG, "Invalid URL: " + apiUrl + "; encoded to: " + newUrl);
        	uri = URI.create(newUrl);
        }
        
    	// The listener below runs when the client finishes; it reads the result fields that
    	// parseResult and commonParse fill during the same callback.
    	apiClient = new ApiClient(
                httpMethod,
                uri,
                apiAuthorization, 
                vhost,
                entity,
			    new ApiClient.ApiClientListener()
			    {
			        @Override
					public void onApiResponse(
			        		final ApiClient apiClient,
			    			final String contentType,
			    			Integer statusCode, 
			    			String reasonPhrase, 
			    			final InputStream body, 
			    			final Throwable throwable)
			    	{
			    		executionTime = System.currentTimeMillis() - startTime;
			    		
			    		Throwable t = throwable;
			    		
			    		// Do any basics here first, like parsing JSON, raising ApiErrors, etc
			    		Object result = null;
			    		// Error statuses skip parsing entirely, and the listener gets a null
			    		// result and only the client's throwable; only 400–599 are logged, while
			    		// 600 and above still reach the listener.
			    		if(statusCode >= 400){
			    			if (statusCode < 600) {
			    				Log.w(TAG, "onApiResponse: non-success result: " +
			    						statusCode + " - " + reasonPhrase +
			    					"; body=" + body, t);
			    			}

			    			if(listener != null)
                                listener.onMethodComplete(ApiMethod.this, statusCode, reasonPhrase, result, t);
			    		}else{
			    			result = null;
			    			
			    			// A client throwable on a success status is logged but does not stop
			    			// parsing; it is passed on unless a parse problem replaces it.
			    			if(t != null)
			    				Log.e(TAG, "Got throwable from API response", t);
			    			
			    			// With no body, the listener receives a null result and whatever
			    			// throwable the client gave.
			    			if(body == null){
			    				Log.w(TAG, "Got NULL body!");
			    			}
			    			else{
				    			try{
				    				Log.d(TAG, "Start method parse");
				    				result = parseResult(body, contentType);
				    				parseTime = System.currentTimeMillis() - startTime - executionTime;
				    				Log.d(TAG, "End method parse");
				    				// Raise any Errors or Exceptions from the API response
				    				if(error != null){
				    					throw error;
				    				}
				    				else if(inMaintenance){
				    					// API in maintenance
				    					if(maintenance == null)
				    						maintenance = new ApiMaintenanceException(ApiMethod.this, "We're currently performing maintenance on this section of Brightpage.");
				    					throw maintenance;
				    				}
				    				else if(isForcingVerification){
				    					// User is being forced to verify!
				    					throw forceVerification;
				    				}
				    				else if(isForcingCaptcha){
				    					// User is being forced to enter CAPTCHA!
				    					throw forceCaptcha;
				    				}// End of exceptions check
				    			}catch(final ApiError e){ // Method error
				    				t = e;
				    				Log.e(TAG, "Method error (" + e.getErrorCode() + ")", e);
				    			}catch(final ApiForceCaptchaException e){
				    				t = e;
				    				Log.w(TAG, "Forcing CAPTCHA at " + e.getUri(), e);
				    			}catch(final ApiForceVerificationException e){
				    				t = e;
				    				Log.w(TAG, "Forcing verification at " + e.getUri(), e);
				    			}catch(final ApiMaintenanceException e){
				    				t = e;
				    				Log.w(TAG, "Method maintenance", e);
				    			}catch(final JsonParseException e){
				    				t = e;
				    				// Malformed JSON reaches the listener as status 604 with a
				    				// generic phrase, replacing the HTTP status, and result stays
				    				// null.
				    				statusCode = 604;
				    				reasonPhrase = "An unexpected error occurred";
				    				Log.w(TAG, "Error parsing JSON; full text: " + TextHelper.getText(body));
				    			}catch(final IOException e){
				    				t = e;
				    			}// End of exception checks
			    			}// End of body empty if

			    			// Success-status paths end here with a single listener call, and
			    			// result is null whenever parsing did not complete.
			    			if(listener != null)
			    				listener.onMethodComplete(ApiMethod.this, statusCode, reasonPhrase, result, t);
			    		}// End of status >= 400 check
			    	}// End of method


			    	/**
			    	 * Checks the client to see if it agrees to canceling.
			    	 * @return true if it can. false if it can't
			    	 */
			    	@Override
					public boolean canCancel()
			    	{
			    		Log.d(TAG, "ApiMethod.canCancel: Checking if now is an 'ok' time to cancel;  expectsPublicKey (want false): " + expectsPublicKey + ", OR gotNewPublicKey (want true): " + gotNewPublicKey);
			    		// Refuses only while a public key is expected and none has been parsed
			    		// yet: expectsPublicKey true with gotNewPublicKey false gives false, and
			    		// every other combination gives true.
			    		return !expectsPublicKey || gotNewPublicKey;
			    	}
			    }// End of ApiClientListener
			);// End of constructor
        // If two requests of any subclass were started earlier, an instance of class Foo names its
        // client "Foo_3"; each retry takes a new number.
        apiClient.setName(getClass().getSimpleName() + "_" + (++requestCount));
        // Failures while configuring or starting the client go to the listener with status 0 and
        // the exception message, and apiClient still refers to the unstarted client.
        try{
        	fixupThread(apiClient);
        	apiClient.start();
        	
        }catch(Exception e){
        	e.printStackTrace();
        	if(listener != null)
        		listener.onMethodComplete(this, 0, e.getMessage(), null, e);
        }
	}// End of start method

	/**
	 * Encodes params as an application/x-www-form-urlencoded body in UTF-8, and with no params the
	 * body is empty. It returns null if the encoding is rejected. Subclasses can override it to
	 * send another kind of body.
	 */
	protected HttpEntity getEntity()
	{
		UrlEncodedFormEntity entity = null;
        try{
            entity = new UrlEncodedFormEntity(params, "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

		return entity;
	}

	/**
	 * Hook run on each new client before it starts; an override that does not call this leaves the
	 * static default timeouts unapplied.
	 */
	protected void fixupThread(final ApiClient t)
	{
		t.setConnectionTimeout(connectionTimeout);
		t.setSocketTimeout(socketTimeout);
	}
	
	/**
	 * Static, so it applies to every ApiMethod instance started afterwards, including retries of
	 * existing instances.
	 */
	public static void setDefaultConnectionTimeout(final int msecs)
	{
		connectionTimeout = msecs;
	}
	
	public static void setDefaultSocketTimeout(final int msecs)
	{
		socketTimeout = msecs;
	}
	
	/**
	 * Does nothing before start(). Afterwards it throws IllegalStateException when
	 * ApiClient.cancel returns false, which callers must handle.
	 */
	public void cancel()
	{
		if (apiClient != null)
		{

			if (apiClient.cancel() == false)
				throw new IllegalStateException("Method is already executing, unable to cancel.");
		}
	}
	
	public Intent getIntent()
	{
		return intent;
	}
	
	/**
	 * Override this method to parse the result of the API method call. JsonParser
	 * is set to the next token after '{'. You must write code to read until 
	 * END_OBJECT again.
	 * @param jp
	 * @return null when not implemented
	 * @throws JsonParseException
	 * @throws IOException
	 * @throws ApiError 
	 */
	public Object parseResult(final JsonParser jp) throws JsonParseException, IOException, ApiError
	{
		// The parser arrives on the '{' token. Each pass moves to a field name, reads it, then
		// moves to the value, and commonParse must leave the parser on the value's last token so
		// the next pass finds the following field or END_OBJECT.
		while(jp.nextToken() != JsonToken.END_OBJECT)
		{
			final String fieldName = jp.getCurrentName();
			jp.nextToken();
			
			commonParse(fieldName, jp);
		}

		return null;
	}

	/**
	 * Parses the passed InputStream depending on the passed 'contentType'.
	 * Note that the InputStream 'body' may be empty or bogus JSON if errors occurred
	 * in the API.
	 * @param body
	 * @param contentType
	 * @return
	 * @throws JsonParseException
	 * @throws IOException
	 * @throws ApiError 
	 */
	public Object parseResult(final InputStream body, final String contentType) throws JsonParseException, IOException, ApiError
	{
		final BufferedInputStream bis;
		JsonParser jp;
		Object result;
		
		// Compared by exact string equality, so "application/json; charset=utf-8" is rejected. The
		// body is logged before throwing, which reads the stream.
		if (!CONTENT_TYPE_JSON.equals(contentType))
		{
			Log.e(TAG, "Attempting to parse JSON response when contentType is not JSON: " + contentType);
			Log.e(TAG, "Full body = " + TextHelper.getText(body));
			throw new IOException("Attempting to parse JSON response when contentType is not JSON: " + contentType);
		}
		
		bis = new BufferedInputStream(body, 1024);
		jp = jsonFactory.createJsonParser(bis);
		// Moves onto the opening '{' that parseResult(JsonParser) expects to start from.
		jp.nextToken(); // Find '{'
		
		try{
			result = parseResult(jp);
		}catch(JsonParseException e){
			// Logs where parsing failed and rethrows so that start's callback can map the failure
			// to status 604; the parser is closed only on the success path.
			Log.e(TAG, "Current token = " + jp.getCurrentToken() + " @" + jp.getCurrentLocation() + ": name = " + jp.getCurrentName());
			throw e;
		}
		
		jp.close();
		return result;
	}
	
	/**
	 * Reads the current object until END_OBJECT and returns its 'result'
	 * field; all other fields go through commonParse.
	 * @param jp
	 * @return
	 * @throws JsonParseException
	 * @throws IOException
	 * @throws ApiError 
	 */
	public final Boolean commonBooleanResult(final JsonParser jp) throws JsonParseException, IOException, ApiError
	{
		// Defaults to false when the object has no "result" field, and a non-boolean value there
		// makes getBooleanValue throw a JsonParseException. It is final and meant to be called
		// from a parseResult override.
		Boolean result = false;
		while(jp.nextToken() != JsonToken.END_OBJECT){
			final String fieldName = jp.getCurrentName();
			jp.nextToken();
			
			if("result".equals(fieldName)){
				result = jp.getBooleanValue();
			}
			else{
				commonParse(fieldName, jp);
			}
		}
		return result;
	}
	

	/**
	 * Common parsing that every API call accepts.
	 * @param fieldName
	 * @param jp
	 * @throws JsonParseException
	 * @throws IOException
	 * @throws ApiError 
	 */
	public final void commonParse(final String fieldName, final JsonParser jp) throws JsonParseException, IOException, ApiError
	{
		// Values are read as text, and an empty value or the text "null" is ignored, so a JSON
		// null leaves the stored private key unchanged.
		if("privateKey".equals(fieldName)){
			final String key = jp.getText();
			if(!TextUtils.isEmpty(key) && !"null".equals(key)){
				Log.v(TAG, "Got new private key");
				myb.setPrivateKey(key);
			}
			else{
				Log.w(TAG, "Cannot use private key: " + key);
			}
		}
		else if("publicKey".equals(fieldName)){
			final String key = jp.getText();
			if(!TextUtils.isEmpty(key) && !"null".equals(key)){
				// Marks the key as received before storing it; canCancel and areTimeoutsFatal both
				// check this flag.
				gotNewPublicKey = true;
				Log.i(TAG, "Got new public key");
				myb.setToken(key);
			}
			else{
				Log.w(TAG, "Cannot use public key: " + key);
			}
		}
		else if("errorCode".equals(fieldName)){
            // A value that is not an integer is printed and ignored, leaving the previous code
            // (initially -1).
            try {
                errorCode = jp.getIntValue();
            } catch (JsonParseException jpe) {
                jpe.printStackTrace();
            }
		}
		else if("errorType".equals(fieldName)) {
            try {
                errorType = jp.getText();
            } catch (JsonParseException jpe) {
                jpe.printStackTrace();
            }
        }
		else if("error".equals(fieldName) && !isForcingVerification && !isForcingCaptcha){ // Anything but these exceptions
            String error_text = jp.getText();
			// Example: {"errorCode":3,"error":"Too long"} yields ApiError("Too long", 3), and with
			// the fields reversed the code is -1. "maintenance" only sets the flag, and "Not
			// Logged In" ignores errorType. Otherwise, if errorType is set, only
			// "RegistrationException" creates an error, and any other type leaves error unset.
			if("maintenance".equals(error_text)){ // API in maintenance
				inMaintenance = true;
			}
			else if("Not Logged In".equals(error_text)) // User was logged out
				error = new NotLoggedInException(this);
            else if (errorType != null) {
                if (errorType.equals("RegistrationException")) {
                    error = new RegistrationException(this,error_text, errorCode);
                }
            } else {
                // start's callback overwrites parseTime once parsing ends.
                parseTime = System.currentTimeMillis() - startTime - executionTime;
                Log.w(TAG, "Error in API response: " + errorCode + " - " + error_text);
                error = new ApiError(this, error_text, errorCode);
            }
		}
		else if("message".equals(fieldName) && inMaintenance){
			maintenance = new ApiMaintenanceException(this, jp.getText());
		}
		else if("captcha".equals(fieldName)){
			Log.e(TAG, "API is requiring a CAPTCHA response before this API call can be completed.");
			// getBooleanValue throws JsonParseException when the value is not a boolean; the log
			// line above is written even when the value is false.
			isForcingCaptcha = jp.getBooleanValue();
		}
		else if("forceVerify".equals(fieldName)){
			Log.e(TAG, "API is requiring we verify our account before any API calls can be completed.");
			isForcingVerification = jp.getBooleanValue();
		}
		else if("link".equals(fieldName)){
			final Uri uri = Uri.parse(jp.getText());
			if(isForcingVerification)
				forceVerification = new ApiForceVerificationException(uri);
			else if(isForcingCaptcha)
				forceCaptcha = new ApiForceCaptchaException(uri);
		}
        else if("executeTime".equals(fieldName)) {
            // Keeps three decimals by truncation: 1.23456 becomes (int)1234.56 = 1234, then 1.234.
            remoteTime = (int)(jp.getFloatValue() * 1000) / 1000.0f;
        }
		else{
			// Objects and arrays are skipped whole. For scalars, skipChildren does nothing and
			// leaves the parser on the value, as the parseResult loop expects.
			jp.skipChildren();
		}
	}

	/**
	 * Copied from the settings' key in the constructor; it is public and mutable.
	 */
	public String methodKey;
	
	/**
	 * @return true if timeouts will be a fatal error.
	 */
	public boolean areTimeoutsFatal()
	{
		Log.i(TAG, "areTimeoutsFatal=" + areTimeoutsFatal
				+ ", expectsPublicKey=" + expectsPublicKey
				+ ", gotNewPublicKey=" + gotNewPublicKey);
		// Fatal only when the flag is set, a public key is expected and none has arrived yet; all
		// three must hold.
		return areTimeoutsFatal && expectsPublicKey && !gotNewPublicKey;
	}
	
	/**
	 * Retries the API method.
	 * @return true on successful retry. false if max retries exceeded.
	 */
	public boolean retry()
	{
		// Reruns start() on this instance: the URL stays as the constructor substituted it, params
		// are reused, and result fields from earlier attempts are not cleared. With MAX_RETRIES 5,
		// a call succeeds while retries is 0–4, so there are at most five restarts, fewer if
		// incrementRetry was also used.
		if(retries >= MAX_RETRIES)
			return false;
		else{
			Log.w(TAG, "Retrying");
			++retries;
			start();
			return true;
		}
	}
	
	/**
	 * @return true if the max retry number has not been met
	 */
	public boolean canRetry()
	{
		return retries < MAX_RETRIES;
	}
	
	/**
	 * Increment internal retry counter
	 */
	public void incrementRetry()
	{
		++retries;
	}
	
	/**
	 * @see ERROR_CODES
	 */
	public static class ApiError extends Throwable
	{
		private static final long serialVersionUID = 8763743017867572031L;
		protected ApiMethod method;
		private int errorCode = -1;
		/**
		 * Set by setHandled; no method of this class resets it.
		 */
		private boolean isHandled;
		
		public ApiError(ApiMethod method, String detailMessage, Throwable throwable)
		{
			super(detailMessage, throwable);
			
			this.method = method;
		}
		
		public ApiError(ApiMethod method, String detailMessage, int errorCode)
		{
			this(method, detailMessage, null);
			
			this.errorCode = errorCode;
		}
		
		public ApiError(ApiMethod method, String detailMessage)
		{
			this(method, detailMessage, null);
		}

		public Class<?> getApiClass()
		{
			return method.getClass();
		}
		
		public String getApiClassName()
		{
			return method.getClass().getSimpleName();
		}
		
		public int getErrorCode()
		{
			return errorCode;
		}

		/**
		 * Set the handled state for this exception. Requires resetting by the
		 * caller if logic fails.
		 */
		public void setHandled()
		{
			isHandled = true;
			Log.i("ApiError", "ApiError was handled: [" + errorCode + "] " + getMessage());
		}
		
		/**
		 * @see setHandled
		 * @return true if the Exception has been handled.
		 */
		public boolean isHandled(){
			return isHandled;
		}
	}
	
	public static interface ERROR_CODES
	{
		public final static int ASKME_UNKNOWN = 0;
		public final static int ASKME_PRIVACY = 1;
		public final static int ASKME_QUESTION_LONG = 2;
		public final static int ASKME_ANSWER_LONG = 3;
		public final static int ASKME_UNKNOWN_ASKER = 4;
		public final static int ASKME_USER_TO_USER_LIMIT = 5;
		public final static int ASKME_PER_DAY_ASK_LIMIT = 6;
		public final static int ASKME_QUESTION_CONTENT = 7;
		public final static int ASKME_ANSWER_CONTENT = 8;
		public final static int ASKME_QUESTION_SHORT = 9;
		public final static int ASKME_ANSWER_SHORT = 10;
		public final static int ASKME_ANONYMOUS = 11;
	}
	
	/**
	 * Carries errorCode -1, because its constructor passes no code.
	 */
	public static class NotLoggedInException extends ApiError
	{
		private static final long serialVersionUID = -2000861392269010380L;

		public NotLoggedInException(ApiMethod method)
		{
			super(method, "You must be logged in to do that.");
		}
	}
	
	public static class NetworkError extends Exception
	{
		private static final long serialVersionUID = 5532044059288367448L;

		public NetworkError()
		{
			super();
		}

		public NetworkError(String detailMessage, Throwable throwable)
		{
			super(detailMessage, throwable);
		}

		public NetworkError(String detailMessage)
		{
			super(detailMessage);
		}

		public NetworkError(Throwable throwable)
		{
			super(throwable);
		}
	}

	/**
	 * An action executing an ApiMethod should implement this so it can be made
	 * into a listener to an API response.
	 */
	public static interface ApiMethodListener {
		/**
		 * An API callback. Will be raised for all possible errors that may
		 * occur.
		 * @param method
		 * @param statusCode
		 * @param reasonPhrase
		 * @param result
		 * @param throwable
		 */
		void onMethodComplete(
			ApiMethod method, Integer statusCode,
			String reasonPhrase, Object result,
			Throwable throwable);

		void onMethodProgress(
				final ApiMethod method, final long bytesReceived,
				final long totalSize, final float percentComplete);
	}
	
	/**
	 * Base for the forcing exceptions; it holds the link parsed from the response, which may be
	 * any string Uri.parse accepted.
	 */
	public static class ApiUriBaseException extends ApiHandleableThrowable{
		private static final long serialVersionUID = -1869950791720899755L;
		protected Uri uri;
		
		public ApiUriBaseException(String detailMessage, Throwable throwable)
		{
			super(detailMessage, throwable);
		}

		protected void setUri(final Uri forceVerificationUri)
		{
			uri = forceVerificationUri;
		}
		
		public Uri getUri(){
			return uri;
		}
	}
	
	public static class ApiForceVerificationException extends ApiUriBaseException{
		private static final long serialVersionUID = -2043511867085202298L;

		public ApiForceVerificationException(Uri forceVerificationUri)
		{
			super("Member is being forced to verify", null);
			setUri(forceVerificationUri);
		}
	}
	
	public static class ApiForceCaptchaException extends ApiUriBaseException{
		private static final long serialVersionUID = 2591107705217117414L;

		public ApiForceCaptchaException(Uri forceVerificationUri)
		{
			super("Member is being forced to enter CAPTCHA", null);
			setUri(forceVerificationUri);
		}
	}
	
	public static class ApiMaintenanceException extends ApiHandleableThrowable
	{
		private static final long serialVersionUID = 8157429694943941687L;
		/**
		 * getApiClass and getApiClassName read this field, so it must be non-null when they are
		 * called.
		 */
		protected ApiMethod method;
		
		public ApiMaintenanceException(ApiMethod method, String detailMessage)
		{
			this(method, detailMessage, null);
		}

		public ApiMaintenanceException(ApiMethod method, String detailMessage, Throwable throwable)
		{
			super(detailMessage, throwable);
			
			this.method = method;
		}
		
		public Class<?> getApiClass()
		{
			return method.getClass();
		}
		
		public String getApiClassName()
		{
			return method.getClass().getSimpleName();
		}
		
		/**
		 * Logs first, then hands the handled state to ApiHandleableThrowable.
		 */
		@Override
		public void setHandled(){
			Log.i("ApiMaintenance", "ApiMaintenance was handled: " + getMessage());
			super.setHandled();
		}
	}
}
