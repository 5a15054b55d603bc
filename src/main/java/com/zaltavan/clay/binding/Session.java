/*
 * Keeps one process-wide Session that turns API calls into Intents started on a background
 * service, tags each with a generated request ID and type code, and fans the service's results
 * back out to registered SessionListener objects. Callers get the request ID at once; the service
 * later reports through the static onService* entry points, which route to the singleton and then
 * to per-type listener callbacks. The same object binds to a remote session-share service for
 * login state, reference-counts location updates from the platform LocationManager, and refetches
 * application settings once they are older than thirty minutes. State shared across these paths
 * includes the API block flag, the pending request map, the in-flight settings request ID and the
 * last known location.
 */
package com.zaltavan.clay.binding;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zaltavan.clay.ZaltaVan;
import com.zaltavan.clay.service.ZaltaVanService;
import com.zaltavan.clay.service.api.ApplicationSettings;
import com.zaltavan.clay.service.api.FacebookAuthResult;
import com.zaltavan.clay.service.api.MobileCounts;
import com.zaltavan.clay.service.api.methods.ApiMethod;
import com.zaltavan.clay.service.api.methods.ApplicationSettingsMethod;
import com.zaltavan.clay.service.api.methods.GeoListMethod;
import com.zaltavan.clay.utils.Gender;
import com.zaltavan.clay.utils.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
	
	/**
	 * String forms the API uses for booleans; getBooleanApiValue maps true to "1" and false to
	 * "0".
	 */
	public static final String API_VALUE_TRUE = "1";

	public static final String API_VALUE_FALSE = "0";
	
	/**
	 * 1000 * 60 * 30 = 1,800,000 ms, i.e. thirty minutes; postToService compares it against
	 * lastSettingsTime after each non-internal request.
	 */
	private static final long REFRESH_SETTINGS_INTERVAL = 1000 * 60 * 30;
	
	private static final String URL_SETTINGS_DEFAULT = "https://api.service.example/mobile/settings/";
	
	Messenger mService = null;

	/**
	 * Type codes carried in EXTRA_TYPE; onOperationComplete switches on them to choose the
	 * listener callback.
	 */
	public static final int REQ_TYPE_AUTH_LOGIN = 1;
	public static final int REQ_TYPE_AUTH_LOGOUT = 2;
	public static final int REQ_TYPE_AUTH_REGISTER = 3;
	
	public static final int REQ_TYPE_COUNTS = 5;
	public static final int REQ_TYPE_COUNTS_TIMER = 6;
	
	public static final int REQ_TYPE_GEO = 0x11;
	public static final int REQ_TYPE_GEO_CITIES = 0x12;

	public static final int REQ_TYPE_AUTH_FACEBOOK = 0x35;
	
	/**
	 * This code and the three codes below all have the 0x100 bit set, so postToService treats them
	 * as internal: no network check, no onRequestStart or onRequestComplete, no settings refresh.
	 */
	public static final int REQ_TYPE_CANCEL_REQUEST = 0x101;

	public static final int REQ_TYPE_GET_SETTINGS = 0x103;
	
	public static final int REQ_TYPE_QUEUE_DEPRIORITIZE = 0x102;
	
	public static final int REQ_TYPE_NOTIFICATION_CANCEL = 0x105;
	
	/**
	 * Flag bit tested with a bitwise AND; a type with it set skips the network check and the
	 * start, complete and settings-refresh steps.
	 */
	public static final int _REQ_TYPE_INTERNAL = 0x100;
	
	/**
	 * Flag bit that suppresses the start and complete notifications and the settings refresh, but
	 * unlike the internal bit it does not skip the network check.
	 */
	public static final int _REQ_TYPE_ASYNCHRONOUS = 0x200;
	
	/**
	 * Intent extra keys; EXTRA_REQUEST_ID, EXTRA_TYPE and EXTRA_ARGS are the ones written or read
	 * in this class.
	 */
	public static final String EXTRA_REQUEST_ID = "com.zaltavan.clay.extra.REQUEST_ID";
	public static final String EXTRA_TYPE = "com.zaltavan.clay.extra.TYPE";
	public static final String EXTRA_ASYNC = "com.zaltavan.clay.extra.ASYNC";
	public static final String EXTRA_PRIORITY = "com.zaltavan.clay.extra.PRIORITY";
	public static final String EXTRA_LIFO = "com.zaltavan.clay.extra.LIFO";
	public static final String EXTRA_ARGS = "com.zaltavan.clay.extra.ARGS";
	public static final String EXTRA_NOTIFICATION_TYPE = "com.zaltavan.clay.NOTIF_ID";
	public static final String EXTRA_FORCE_VERIFICATION_URI = "com.zaltavan.clay.EXTRA_FORCE_VERIFICATION_URI";
	
	/**
	 * Counter behind the request IDs; it starts at 0, so the first ID handed out is "0".
	 */
	private static int uniqueId;
	
	private static final String TAG = "Session";
	
	/**
	 * Static count of startLocation calls not yet matched by stopLocation; updates are registered
	 * only on the 0 to 1 step and removed only on the 1 to 0 step.
	 */
	private static int locationRefs = 0;
	
	/**
	 * ID of the settings request in flight, or null when none; ensureSettings uses it to avoid a
	 * second fetch, and it is cleared on the settings response, on a refused post and by
	 * forgetSettings.
	 */
	private String ridSettings;
	
	/**
	 * Typed proxy for the remote login-state service; null until onServiceConnected runs and again
	 * after a disconnect.
	 */
	ISessionShare mISessionShare;
	private static final String SESSION_SHARE_SERVICE="com.zaltavan.m.service.SessionShareService";
	
	/**
	 * Set from the bindService result and by the connection callbacks; isLoggedIn and hasLoggedIn
	 * try to bind again while it is false.
	 */
	boolean mIsBound;

	public static final int MSG_TYPE_SESSION_SHARE_HAS_LOGGED_IN = 0;
	public static final int MSG_TYPE_SESSION_SHARE_IS_LOGGED_IN = 1;
	
    /**
     * Callbacks for the session-share binding; they keep the proxy field and flag in step with the
     * connection and tell listeners.
     */
    private ServiceConnection mSessionShareConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Converts the raw binder into the typed interface used by isLoggedIn and hasLoggedIn.
            mISessionShare = ISessionShare.Stub.asInterface(service);
            mIsBound=true;
            Log.v(TAG, "Session Share connection initiated");

            for (SessionListener l : listeners) {
            	l.onSessionServiceConnected();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
        	// Listeners are told before the fields are cleared, so during these callbacks mIsBound
        	// is still true.
        	for (SessionListener l : listeners) {
        		l.onSessionServiceDisconnected();
        	}
            Log.e(TAG, "Session Share has disconnected");
            mISessionShare = null;
            mIsBound=false;
        }
    };
	
	/**
	 * Context used to start, stop and bind services and to fetch the location manager; it is kept
	 * for the singleton's whole lifetime.
	 */
	private final Context mContext;
	
	/**
	 * Created lazily by getInstance; the static entry points that take no Context do nothing while
	 * it is null.
	 */
	protected static Session instance = null;
	
	/**
	 * Copy-on-write, so each callback loop walks a snapshot and a listener may add or remove
	 * listeners during a callback without a ConcurrentModificationException.
	 */
	private final CopyOnWriteArrayList<SessionListener> listeners = new CopyOnWriteArrayList<SessionListener>();
	
	/**
	 * Fallback listeners, asked only by onOperationFailed and onForceVerification when no regular
	 * listener returns true.
	 */
	private final CopyOnWriteArrayList<SessionListener> errorListeners = new CopyOnWriteArrayList<SessionListener>();

	/**
	 * Request ID to Intent for each request posted and not yet completed; postToService adds
	 * entries and onOperationComplete removes them.
	 */
	private final Map<String, Intent> pendingServiceRequestMap = new HashMap<String, Intent>();

	private final List<Integer> sessionShareQueue = new ArrayList<Integer>();
	
	/**
	 * Post-increment returns the current value and then advances it, so IDs go "0", "1", "2" and
	 * so on.
	 */
	private static String nextRequestId() { return String.valueOf(uniqueId++); }

	/**
	 * Returns the ID the next request will receive, not the last one issued.
	 */
	protected static int getCurrentRequestId() { return uniqueId; }

	private ZaltaVan myb = null;
	
	/**
	 * When true, postToService refuses every type except logout and onOperationComplete drops
	 * responses.
	 */
	private boolean blockApiCalls = false;
	
	/**
	 * The value -1 makes the first check -1 + 1,800,000 < now true, so the first non-internal
	 * request triggers a settings fetch unless getSettings already ran.
	 */
	private long lastSettingsTime = -1;
	
	private String mSettingsUrl = URL_SETTINGS_DEFAULT;
	
	/**
	 * Sent with every settings request and copied onto each settings result stored in
	 * onOperationComplete.
	 */
	private String mAuthorization = null; 

	/**
	 * Filled by the location listener or getLocation, always with accuracy, altitude, bearing and
	 * speed removed.
	 */
	protected Location lastKnownLocation = null;
	
	private LocationManager locationManager = null;
	
	/**
	 * One listener instance is registered for every enabled provider and removed with a single
	 * removeUpdates call.
	 */
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.v(TAG, "Location provider status changed: " + provider + ", " + status + ", " + extras.toString());
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.v(TAG, "Location provider enabled: " + provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.v(TAG, "Location provider disabled: " + provider);
		}

		@Override
		public void onLocationChanged(Location location) {
			Log.v(TAG, "Location changed: " + location);
			if (location != null) {
				// Drop accuracy, altitude, bearing and speed
				location.removeAccuracy();
				location.removeAltitude();
				location.removeBearing();
				location.removeSpeed();
				// Stored so later startLocation calls and getLocation can answer without a new
				// fix; code 200 marks a live update, against 201 for a cached one.
				lastKnownLocation = location;
				for (SessionListener l : listeners) {
					l.onLocationChanged(Session.this, "", 200, location, null);
				}
			}
		}
	};
	
	/**
	 * Lazy singleton; only the Context from the first call is kept and later contexts are ignored.
	 */
	public static final Session getInstance(Context context) {
		if (instance == null) {
			instance = new Session(context); 
		}
		return instance;
	}
		
	/**
	 * Protected so subclasses can create the instance; binding starts at construction so login
	 * checks can be answered sooner.
	 */
	protected Session(Context context) {
		mContext = context;
		// Bind to the session share service right away
		doBindSessionShareService();
	}
	
	public boolean hasListener(SessionListener listener) {
		return listeners.contains(listener);
	}
	
	/**
	 * Null and duplicate listeners are ignored; locking the list keeps the contains check and the
	 * add together against concurrent add and remove calls.
	 */
	public void addListener(SessionListener listener) {
		synchronized(listeners) {
			if (listener != null && !listeners.contains(listener))
			{
				listeners.add(listener);
				Log.v(TAG, "Adding listener: " + listener + ": " + listeners.size());
			}
		}
	}
	
	public void addErrorListener(SessionListener listener) {
		synchronized(errorListeners) {
			if (listener != null && !errorListeners.contains(listener))
			{
				errorListeners.add(listener);
				Log.v(TAG, "Adding listener: " + listener + ": " + errorListeners.size());
			}
		}
	}
	
	/**
	 * Removing a listener that is not registered changes nothing.
	 */
	public void removeListener(SessionListener listener) {
		synchronized(listeners) {
			listeners.remove(listener);
			Log.v(TAG, "Removing listener: " + listener + ": " + listeners.size());
		}
	}
	
	public void removeErrorListener(SessionListener listener) {
		synchronized(errorListeners) {
			errorListeners.remove(listener);
		}
	}
	
	/**
	 * Gets the most recent application settings from the server.
	 * Posts the request to the service, on completion it will call onSettingsComplete()
	 * for each active listener.
	 */
	protected synchronized void getSettings() {
		// The timestamp is taken before posting, even if the post is refused, so the thirty-minute
		// refresh in postToService waits a full interval from here.
		lastSettingsTime = System.currentTimeMillis();
		if (ridSettings != null) {
			Log.w(TAG, "Trying to get settings when an existing settings request is already pending!");
			// Cancelling the older fetch keeps at most one settings request in flight.
			cancelRequest(ridSettings);
		}
		Log.v(TAG, "Fetching settings from '" + mSettingsUrl + "'");
		final Bundle args = new Bundle();
		args.putString("url", mSettingsUrl);
		args.putString("authorization", mAuthorization);
		// REQ_TYPE_GET_SETTINGS has the internal bit, so this post skips the network check and
		// cannot re-enter the settings refresh in postToService.
		ridSettings = postToService(REQ_TYPE_GET_SETTINGS, args);
		// A request that was refused leaves no fetch in flight, so ensureSettings may try again.
		if (ridSettings.length() == 0) {
			ridSettings = null;
		}
	}
	
	/**
	 * Ensures we have settings from the server.  If the settings are not available
	 * or loaded into memory, it will be retrieved. 
	 * @see #getSettings()
	 */
	public void ensureSettings() {
		// A fetch starts only when none is in flight and the app object has no settings yet.
		if (ridSettings == null && !getZaltaVan().hasAppSettings()) {
			Log.i(TAG, "Not currently getting app settings, try to get settings now..");
			getSettings();
		} else {
			Log.d(TAG, "App settings are already being requested, or app already has settings.");
		}
	}
	
	public void shutdown() {
	}
	
	private ZaltaVan getZaltaVan() {
		if (myb == null) {
			myb = ZaltaVan.getInstance(mContext);
		}
		return myb;
	}
	
    /**
     * Each call must be paired with stopLocation, because the reference count is raised even when
     * no provider is available.
     */
    public void startLocation() {
    	if (locationManager == null) {
    		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    	}
    	// Increase location refs
    	if (locationRefs++ == 0) {
    		Log.v(TAG, "No existing location refs, setting up provider listener");
	    	// getProviders(true) lists only enabled providers; each is subscribed with the same
	    	// listener.
	    	final List<String> providers = locationManager.getProviders(true);
	    	final int c = providers.size();
	    	if (c > 0) {
	    		for (int i = 0; i < c; i++) {
	    			final LocationProvider lp = locationManager.getProvider(providers.get(i));
	    			Log.v(TAG, "Subscribing to location provider: " + lp.getName());
	    			if (lp != null) {
	    				locationManager.requestLocationUpdates(lp.getName(), 
	    						5000, // only after 5 seconds
	    						1, // or ~1 meter
	    						locationListener);
	    			}
	    		}
	    	} else {
	    		// With no enabled provider, the app object is asked to check location settings and
	    		// listeners get code 404, a null location and an UnsupportedOperationException.
	    		getZaltaVan().checkLocationEnabled();
				for (SessionListener l : listeners) {
					l.onLocationChanged(this, "", 404, null, 
							new UnsupportedOperationException("Location manager has no providers! No way to get location..."));
				}
	    	}
    	} else if (lastKnownLocation != null) {
    		// Get the last location that was found
    		for (SessionListener l : listeners) {
    			// Later callers get the cached fix at once with code 201 instead of waiting for
    			// the next update.
    			l.onLocationChanged(this, "", 201, lastKnownLocation, null);
    		}
    	}
    }
    
    /**
     * Example: after two startLocation calls, the first stop takes the count from 2 to 1 and keeps
     * updates, the second takes it to 0 and removes them; a count below zero is only logged and
     * left as is.
     */
    public void stopLocation() {
    	if (--locationRefs < 0) {
			Log.w(TAG, "Location ref count went negative?!");
        } else if (locationRefs == 0) {
    		Log.i(TAG, "No more activities looking for location... Stopping updates");
            if (locationManager != null) {
            	locationManager.removeUpdates(locationListener);
            } else {
            	Log.w(TAG, "Stopping location updates, but locationManager is null!");
            }
        }
    }
    
    /**
     * Returns the cached fix first, otherwise the first non-null last-known fix among enabled
     * providers, stripped and cached; it returns null when startLocation has never created the
     * manager or no provider has a fix, and it never notifies listeners.
     */
    public Location getLocation() {
    	Location l = null;
    	if (lastKnownLocation != null) {
    		l = lastKnownLocation;
    	} else {
    		if (locationManager == null) {
    			Log.w(TAG, "Attempting to get location with no location manager yet.");
    		} else {
		    	final List<String> providers = locationManager.getProviders(true);
		    	final int c = providers.size();
		    	for (int i = 0; i < c; i++) {
		    		final LocationProvider lp = locationManager.getProvider(providers.get(i));
		    		Log.v(TAG, "Location provider: " + lp.getName());
		    		if (lp != null) {
		    			l = locationManager.getLastKnownLocation(lp.getName());
		    			if (l != null) {
		    				// Drop accuracy, altitude, bearing and speed
		    				l.removeAccuracy();
		    				l.removeAltitude();
		    				l.removeBearing();
		    				l.removeSpeed();
		    				lastKnownLocation = l;
		    				Log.v(TAG, "Found location: " + l.toString());
		    				break;
		    			}
		    		}
		    	}	
    		}
    	}
    	return l;
    }
		
	/**
	 * Asks the service to cancel a given request.
	 * @param requestId
	 */
	public void cancelRequest(String requestId) {
		Log.i(TAG, "Canceling request: " + requestId);
		final Bundle args = new Bundle();
		args.putString("cancelRid", requestId);
		postToService(REQ_TYPE_CANCEL_REQUEST, args);
	}
	
	/**
	 * Posts an internal request with no arguments; the returned ID is empty if the API is blocked.
	 */
	public String remainingQueueToLowPriority() {
		return postToService(REQ_TYPE_QUEUE_DEPRIORITIZE);
	}

	/**
	 * Sends the access token with the privateKey flag set to "1"; the response reaches listeners
	 * through onFacebookAuthComplete.
	 */
	public String authFacebook(String accessToken) {
		final Bundle args = new Bundle();
		args.putString("accessToken", accessToken);
		args.putString("privateKey", Session.API_VALUE_TRUE);
		return postToService(REQ_TYPE_AUTH_FACEBOOK, args);
	}

	/**
	 * Subtracts age years from today and formats year-month-day without zero padding; Calendar
	 * months are 0-based, hence the +1, so month index 2 and day 5 give "-3-5" rather than
	 * "-03-05".
	 */
	static String getDobStringForAge(int age) {
		final Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -age);
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * An already authenticated result returns "" with no request, the same value postToService
	 * returns on refusal; otherwise gender maps to "male", "female" or null and the result's own
	 * dob string is passed on.
	 */
	public String authRegister(final FacebookAuthResult res, final String conversionCode, final String formTypeName) {
		if (res.isAuthenticated()) {
			return "";
		} else {
			String gender = null;
			if (Gender.Male.equals(res.getGender())) {
				gender = "male";
			} else if (Gender.Female.equals(res.getGender())) {
				gender = "female";
			}
			return authRegister(res.getFirstName(), res.getLastName(), res.getEmailId(), res.getPassword(), res.getDob(), gender, 
					res.getCountryId(), res.getStateId(),res.getZipCode(), res.getAccessToken(), conversionCode, formTypeName);
		}
	}

	/**
	 * Short form with no location or Facebook fields; those nulls are left out of the Bundle by
	 * the main overload.
	 */
	public String authRegister(String firstName, String lastName, String emailId, String password, 
			int age, String gender, 
			String conversionCode, String formTypeName) {
		return authRegister(firstName, lastName, emailId, password, getDobStringForAge(age), 
				gender, null, null, null, null, conversionCode, formTypeName);
	}
		
	/**
	 * Same as the main overload except the birth date is derived from age through
	 * getDobStringForAge.
	 */
	public String authRegister(String firstName, String lastName, String emailId, String password, 
			int age, String gender, Integer countryId, Integer stateId, String zipCode, String fbAccessToken,
			String conversionCode, String formTypeName) {
		final String dob = getDobStringForAge(age);
		return authRegister(firstName, lastName, emailId, password, dob, gender, countryId, stateId, zipCode, 
				fbAccessToken, conversionCode, formTypeName);
	}

	/**
	 * Optional fields are added only when non-null, and the conversion code only when non-empty;
	 * name, email, password, dob and gender are always put, even when null.
	 */
	public String authRegister(String firstName, String lastName, String emailId, String password, 
			String dob, String gender, Integer countryId, Integer stateId, String zipCode, String fbAccessToken,
			String conversionCode, String formTypeName) {
		
		final Bundle args = new Bundle();
		args.putString("firstName", firstName);
		args.putString("lastName", lastName);
		args.putString("emailId", emailId);
		args.putString("password", password);
		args.putString("dob", dob);
		args.putString("gender", gender);
		if (countryId != null) {
			args.putInt("country", countryId.intValue());
		}
		if (stateId != null) {
			args.putInt("region", stateId.intValue());
		}
		if (zipCode != null) {
			args.putString("zipcode", zipCode);
		}
		if (conversionCode != null && !TextUtils.isEmpty(conversionCode)) {
			args.putString("conversionCode", conversionCode);
		}
		if (fbAccessToken != null) {
			args.putString("fbAccessToken", fbAccessToken);
		}
		if (formTypeName != null) {
			args.putString("formType", formTypeName);			
		}
		
		// Only the key names are logged, so the password value never reaches the log.
		Log.v(TAG, "Authregister w/ args: " + args.keySet());
		return postToService(REQ_TYPE_AUTH_REGISTER, args);
	}
	
	/**
	 * Requests the profile counts from the server.
	 * @return The request ID for this api call (consistent with
	 * the request ID seen by callbacks). 
	 */
	public String getCounts() {
		Log.v(TAG, "getting counts");
		return postToService(REQ_TYPE_COUNTS);
	}
	
	/**
	 * Missing type extras default to 99, which matches no case, so such a response only triggers
	 * onRequestComplete.
	 */
	private void onOperationComplete(Intent intent, int code, String phrase, Object result, Throwable t) {
		final int type = intent.getIntExtra(EXTRA_TYPE, 99);
		final String rid = intent.getStringExtra(EXTRA_REQUEST_ID);
		
		if (rid != null) {
			// The pending entry is removed before the block check, so blocked responses still
			// leave the map.
			pendingServiceRequestMap.remove(rid);
		}

		if (blockApiCalls) {
			Log.e(TAG, "Response from type=" + type + ", rid=" + rid + " operation is being ignored, due to API block.");
			return;
		}
		
		// This only logs; listeners still receive the same Throwable through their callback.
		if (t != null && t instanceof ApiMethod.NotLoggedInException) {
			Log.w(TAG, "Cannot complete operation because you're not logged in.");
		}
		
		// Non-internal, non-asynchronous types get onRequestComplete, pairing with the
		// onRequestStart sent in postToService.
		if (((type & _REQ_TYPE_INTERNAL) == 0) && ((type & _REQ_TYPE_ASYNCHRONOUS) == 0)) {
			for (SessionListener l : listeners) {
				l.onRequestComplete(rid);
			}
		}
		
		// One snapshot iterator is shared by every case and each case walks it once.
		final Iterator<SessionListener> iterator = listeners.iterator();
		Log.v(TAG, "onOperationComplete: " + type);
		switch (type) {
		case REQ_TYPE_AUTH_REGISTER:
			while (iterator.hasNext()) {
				iterator.next().onRegisterComplete(this, rid, code, (Boolean) result, t);
			}
			break;
		case REQ_TYPE_AUTH_FACEBOOK:
			final FacebookAuthResult fbAuthResult = (FacebookAuthResult) result;
			while (iterator.hasNext()) {
				iterator.next().onFacebookAuthComplete(this, rid, code, fbAuthResult, t);
			}
			break;
		case REQ_TYPE_COUNTS:
			final MobileCounts counts = (MobileCounts) result;
			
			// Counts are stored before listeners are told, so a listener can read them back from
			// the app object.
			getZaltaVan().setCounts(counts);
			
			while (iterator.hasNext()) {
				iterator.next().onProfileCountsComplete(this, rid, code, counts, t);
			}
			break;
		case REQ_TYPE_GET_SETTINGS:
			Log.v(TAG, "Settings returned: " + rid + ", " + code + ", " + result + ", " + t);
			// Cleared for any settings response, success or not, so ensureSettings may try again.
			ridSettings = null;
			// Only a 200 carrying an ApplicationSettings is kept, stamped with the current
			// authorization.
			if (code == 200 && result instanceof ApplicationSettings) {
				final ApplicationSettings settingsResult = (ApplicationSettings) result;
				settingsResult.setAuthorization(mAuthorization);
				getZaltaVan().setApplicationSettings(settingsResult);
			} else if (t == null) {
				t = new RuntimeException("Unable to lookup application settings");
			}

			while (iterator.hasNext()) {
				iterator.next().onSettingsComplete(t);
			}
			break;
		case REQ_TYPE_GEO:
			// getStates posts an args Bundle and getCountries posts none, so EXTRA_ARGS tells a
			// state list from a country list.
			final boolean isState = intent.hasExtra(EXTRA_ARGS);
			final ArrayList<GeoListMethod.GeoEntry> geoList = (ArrayList<GeoListMethod.GeoEntry>) result;
			while (iterator.hasNext()) {
				iterator.next().onGeoComplete(this, rid, code, isState, geoList, t);
			}
			break;
		case REQ_TYPE_GEO_CITIES:
			final ArrayList clist = (ArrayList) result;
			while (iterator.hasNext()) {
			}
			break;
		}
	}	
	
	/**
	 * Takes a new ID and sends the arguments under EXTRA_ARGS in an explicit Intent to the
	 * background service.
	 */
	private String postToService(int type, Bundle args) {
		final String requestId = nextRequestId();
		final Intent intent = new Intent(mContext, ZaltaVanService.class);
		intent.putExtra(EXTRA_ARGS, args);
		postToService(requestId, intent, type);
		return requestId;
	}
	
	/**
	 * Same as the overload above but without an EXTRA_ARGS Bundle, which onOperationComplete
	 * relies on for country lists.
	 */
	private String postToService(int type) {
		final String requestId = nextRequestId();
		final Intent intent = new Intent(mContext, ZaltaVanService.class);
		postToService(requestId, intent, type);
		return requestId;
	}
	
	/**
	 * Posts a request to the service with a generated Request ID.  This ID will
	 * match the request ID returned to Service Listeners via any of the callbacks
	 * @param intent In the event the caller requires a specific type of intent
	 * @param type
	 * @return the request ID, or an empty string if the request was not started
	 */
	private String postToService(Intent intent, int type) {
		return postToService(nextRequestId(), intent, type);
	}

	/**
	 * Returns the request ID, or "" when the request is refused; a refused request has still used
	 * up an ID.
	 */
	private String postToService(final String requestId, final Intent intent, int type) {
		// Logout passes the block so a session can still be ended while other calls are refused.
		if (blockApiCalls && (type != REQ_TYPE_AUTH_LOGOUT)) {
			Log.e(TAG, "Cannot post to service: API calls are blocked.");
			return "";
		} else {
			// Non-internal requests need a data connection; internal ones such as cancel and
			// settings do not.
			if (((type & _REQ_TYPE_INTERNAL) == 0) && !getZaltaVan().hasNetworkConnection()) {
				Log.w(TAG, 
						"Trying to make an API call (type=" + type + ") when there is no data connection available.  Not starting request...");
				return "";
			}	
			
			intent.putExtra(EXTRA_REQUEST_ID, requestId);
			intent.putExtra(EXTRA_TYPE, type);		
			// The Intent is recorded before the service is started, so the entry exists before any
			// completion for it can arrive.
			pendingServiceRequestMap.put(requestId, intent);
			
			mContext.startService(intent);
			
			// Listeners hear onRequestStart only for public requests, and only those can trigger
			// the periodic settings refresh.
			if (((type & _REQ_TYPE_INTERNAL) == 0) && ((type & _REQ_TYPE_ASYNCHRONOUS) == 0)) {
				for (SessionListener l : listeners) {
					l.onRequestStart(requestId);
				}
				
				// Example: with lastSettingsTime = -1 this is true at once; after a fetch at time
				// T, no refresh happens before T + 1,800,000 ms.
				if (lastSettingsTime + REFRESH_SETTINGS_INTERVAL < System.currentTimeMillis()) {
					Log.i(TAG, "Time to refresh settings.");
					getSettings();
				}
			}
			Log.v(TAG, "Posting to service: " + requestId + " - " + type);
			
			return requestId;
		}
		
	}
	
	/**
	 * Called when an operation fails. Fatal errors go to the listeners first; the
	 * error listeners are only asked if no listener handled it.
	 * @param requestId
	 * @param e
	 * @param fatal
	 */
	private void onOperationFailed(String requestId, Throwable e, boolean fatal) {
		if (fatal) {
			Iterator<SessionListener> iterator = listeners.iterator();
			while (iterator.hasNext()) {
				// Regular listeners get false as the second argument and error listeners true; the
				// first listener returning true ends the search.
				if (iterator.next().onFatalError(e, false)) {
					// Returning here means the error listeners are not asked at all.
					return;
				}
			}
			iterator = errorListeners.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().onFatalError(e, true)) {
					break;
				}
			}
		} else {
			// Non-fatal failures reach no listener; they are only logged.
			Log.i(TAG, "Operation failed, but it was not fatal: ", e);
		}
	}
	
	/**
	 * Uses getInstance, so it creates the session if needed, unlike the progress, cancel and
	 * complete entry points.
	 */
	public static void onServiceOperationMaintenance(Context context, String requestId, Throwable e, ApiMethod method) {
		getInstance(context).onOperationMaintenance(requestId, e, method);
	}
	
	public static String getBooleanApiValue(boolean value) {
		return value ? API_VALUE_TRUE : API_VALUE_FALSE; 
	}
	
	/**
	 * Maintenance on the settings method is handled as a fatal failure; for any other method it is
	 * only logged.
	 */
	private void onOperationMaintenance(String requestId, Throwable e, ApiMethod method) {
		Log.i(TAG, "Notified of maintenance.");
		if (method instanceof ApplicationSettingsMethod) {
			onOperationFailed(requestId, e, true);
		}
	}

	public static void onOperationForceVerification(Context context, String requestId, Throwable e, ApiMethod method) {
		getInstance(context).onForceVerification(requestId, e, method);
	}

	
	/**
	 * Same two-stage chain as fatal errors: regular listeners first, then error listeners,
	 * stopping at the first true.
	 */
	private void onForceVerification(String requestId, Throwable e, ApiMethod method) {
		Log.i(TAG, "Forcing verification");
		Iterator<SessionListener> iterator = listeners.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().onForceVerification(e)) {
				return;
			}
		}
		iterator = errorListeners.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().onForceVerification(e)) {
				break;
			}
		}	
	}

	/**
	 * Creates the session if it does not exist yet, then applies the fatal or non-fatal handling.
	 */
	public static void onServiceOperationFailed(Context context, String requestId, Throwable e, boolean fatal) {
		getInstance(context).onOperationFailed(requestId, e, fatal);
	}

	private void onMethodProgress(ApiMethod method, long transferred, long toTransfer, float percent) {
		final Iterator<SessionListener> iterator = listeners.iterator();
		while(iterator.hasNext()) {
			iterator.next().onMethodProgress(method, transferred, toTransfer, percent);
		}
	}
	
	/**
	 * Progress reports are dropped while no session exists.
	 */
	public static void onServiceMethodProgress(ApiMethod method, long transferred, long toTransfer, float percent) {
		if (instance != null) {
			instance.onMethodProgress(method, transferred, toTransfer, percent);
		}
	}
	
	/**
	 * Cancellation reports are dropped while no session exists; listeners get onMethodCanceled.
	 */
	public static void onServiceOperationCanceled(String requestId) {
		if (instance != null) {
			instance.onOperationCanceled(requestId);
		}
	}
	
	/**
	 * Without a session the response is only logged, and the pending map is not touched.
	 */
	public static void onServiceOperationComplete(Intent intent, int code, String phrase, Object result, 
			Throwable t) {
		if (instance == null) {
			Log.w(TAG, "Service operation complete, but no session instance yet.");
			Log.w(TAG, intent.toURI() + " -> " + code + " " + phrase + ": " + result);
		} else {
			instance.onOperationComplete(intent, code, phrase, result, t);
		}
	}

	private void onOperationCanceled(String requestId) {
		final Iterator<SessionListener> iterator = listeners.iterator();
		while(iterator.hasNext()) {
			iterator.next().onMethodCanceled(requestId);
		}
	}
	
	
	public void onLowMemory() {
	}
	
	public void cancelAll() {
		// The exception is never thrown; it only carries the caller's stack trace into the log.
		Log.w(TAG, "Trying to cancel all requests!", new InterruptedException().fillInStackTrace());
		// Posts a cancel with no cancelRid argument, unlike cancelRequest.
		postToService(REQ_TYPE_CANCEL_REQUEST);
	}
	
	/**
	 * Affects both directions: postToService refuses new requests other than logout, and
	 * onOperationComplete ignores responses.
	 */
	public void blockApi(boolean blocking) {
		Log.i(TAG, "Setting API Block: " + blocking);
		blockApiCalls = blocking;
	}
	
	/**
	 * Stops the background service; entries in the pending map are left in place.
	 */
	public void stopService() {
		final Intent i = new Intent(mContext, ZaltaVanService.class);
		mContext.stopService(i);
	}
	
	/**
	 * Clears the in-flight marker and the stored settings so the next ensureSettings fetches
	 * again; a request already in flight is not cancelled.
	 */
	public void forgetSettings() {
		ridSettings = null;
		getZaltaVan().forgetSettings();
	}
	
	/**
	 * Refetches when the URL or the authorization changes; a null stored authorization always
	 * counts as changed, so a call made before any authorization is set always fetches.
	 */
	public void setSettingsUrl(String url, String authorization) {
		boolean hasChanged = false;
		if (mSettingsUrl.equals(url)) {
			// Nothing changed
		} else {
			mSettingsUrl = url;
			hasChanged = true;
		}  
		if (mAuthorization == null || !mAuthorization.equals(authorization)) {
			Log.v(TAG, "Authorization changing!");
			mAuthorization = authorization;
			hasChanged = true;
		}
		if (hasChanged) {
			getSettings();
		}
	}
	
	public String getAuthorization() {
		return mAuthorization;
	}
	
	/**
	 * The countryId Bundle makes the response count as a state list in onOperationComplete.
	 */
	public String getStates(int countryId) {
		final Bundle args = new Bundle();
		args.putInt("countryId", countryId);
		return postToService(REQ_TYPE_GEO, args);
	}
	
	/**
	 * No args Bundle, so the response counts as a country list.
	 */
	public String getCountries() {
		return postToService(REQ_TYPE_GEO);
	}

	/**
	 * Returns false while unbound and starts binding, so an early call can report false before the
	 * connection is up; a RemoteException also yields false.
	 */
	public boolean isLoggedIn() {
		boolean success = false;

		if (!mIsBound) {
			success = false;
			doBindSessionShareService();
		}
		else {
			try {
				// Bound but not yet connected leaves the proxy null, which also yields false.
				if(mISessionShare != null) {
					success = mISessionShare.isLoggedIn();
				}
			} catch (RemoteException re) {
				Log.e(TAG, "Failed to get isLoggedIn from zaltaVan due to RemoteException", re);
			}
		}

		return success;
	}

	/**
	 * Same pattern as isLoggedIn: false while unbound, not yet connected, or on a RemoteException.
	 */
	public boolean hasLoggedIn() {
		boolean success = false;

		if (!mIsBound) {
			Log.e(TAG, "Trying to check hasLoggedIn, but we're not bound. Binding...");
			doBindSessionShareService();
		}
		else {
			try {
				Log.v(TAG, "hasLoggedIn: mISessionShare is" + (mISessionShare == null ? "" : " not") + " null");
				if(mISessionShare != null) {
					success = mISessionShare.hasLoggedIn();
				}
			} 
			catch (RemoteException re) {
				Log.e(TAG, "Failed to get hasLoggedIn from zaltaVan due to RemoteException", re);
			}
		}

		return success;
	}
	
	/**
	 * BIND_AUTO_CREATE creates the remote service if needed; a failed bind leaves mIsBound false
	 * so the next login check tries again.
	 */
	public void doBindSessionShareService() {
		if (!mIsBound) {
			final Intent i = new Intent();
			i.setComponent(new ComponentName("com.zaltavan.m", SESSION_SHARE_SERVICE));
			
			mIsBound = mContext.bindService(i, mSessionShareConnection,
					Context.BIND_AUTO_CREATE);
			
			Log.v(TAG, "doBindSessionShareService result: " + mIsBound);
		}
	}

	/**
	 * mISessionShare keeps its old value here; isLoggedIn and hasLoggedIn test mIsBound first, so
	 * they bind again instead of using it.
	 */
	public void doUnbindSessionShareService(){
		if (mIsBound) {
			mContext.unbindService(mSessionShareConnection);
			mIsBound = false;
		}
	}


}
