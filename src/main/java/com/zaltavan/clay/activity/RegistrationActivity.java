/*
 * Runs a sign-up screen that either forwards an already registered user straight to the download
 * screen or shows a form with an age picker, optional header and body text, and a Facebook sign-in
 * button. In onResume it loads country and state lists and a device location, and reverse-geocodes
 * that location on a worker thread into the country, state and postal code sent with the form.
 * Session callbacks arrive in RegistrationSessionListener, which turns each outcome into a message
 * for RegistrationHandler; the handler dismisses the progress dialog and then toasts, finishes, or
 * records registration and opens the download screen. The listener is attached in onResume and
 * removed in onPause, so callbacks are only received while the screen is in the foreground.
 */
package com.zaltavan.clay.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.zaltavan.clay.R;
import com.zaltavan.clay.binding.Session;
import com.zaltavan.clay.binding.SessionListener;
import com.zaltavan.clay.service.api.FacebookAuthResult;
import com.zaltavan.clay.service.api.methods.ApiMethod;
import com.zaltavan.clay.service.api.methods.GeoListMethod;
import com.zaltavan.clay.service.api.methods.exceptions.RegistrationException;
import com.zaltavan.clay.ui.PaddedLinkMovementMethod;
import com.zaltavan.clay.utils.DialogCodes;
import com.zaltavan.clay.utils.Log;
import com.zaltavan.clay.utils.RequestCodes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RegistrationActivity extends ClayActivity {
    
    /**
     * First value put into the age spinner; together with AGE_MAXIMUM it gives 95 entries, "5"
     * through "99".
     */
    private static final int AGE_MINIMUM = 5;
    
    private static final int AGE_MAXIMUM = 99;
    
    /**
     * Index into the age adapter rather than an age: the first entry is "5", so position 13
     * preselects "18".
     */
    private static final int AGE_DEFAULT_POSITION = 13;
    
    /**
     * Bundle key read in facebookDialogListener.onComplete to get the token that logInWithFacebook
     * sends to the session.
     */
    private static final String FACEBOOK_KEY_ACCESS_TOKEN = "access_token";
    
    public static final String FORM_TYPE_INTERSTITIAL = "upgrade_interstitial";
    
    public static final String FORM_TYPE_MAIN_MENU = "upgrade_main_menu";
    
    public static final String EXTRA_TEXT_BODY = "com.zaltavan.clay.extra.TEXT_BODY";
    
    public static final String EXTRA_TEXT_HEADER = "com.zaltavan.clay.extra.TEXT_HEADER";
    
    public static final String EXTRA_COMPONENT_NAME = "com.zaltavan.clay.extra.COMPONENT_NAME";
    
    /**
     * Compared for exact equality with the exception text in onFacebookAuthComplete; it is a
     * String, unlike the int message code of the same name in RegistrationHandler.
     */
    protected static final String MESSAGE_ERROR_NOT_CONNECTED = 
        "Email address exists but Facebook account is not tied to the zaltaVan account.";
    
    /**
     * Also matched exactly against the exception message in onFacebookAuthComplete, which then
     * posts the handler's invalid-token code.
     */
    protected static final String MESSAGE_ERROR_INVALID_TOKEN = 
        "Error validating access token.";
    
    /**
     * The log tag
     */
    protected final static String TAG = "RegistrationActivity";
    
    /**
     * asynchronous message handler for this activity
     */
    private final RegistrationHandler handler = new RegistrationHandler();
    
    boolean autoLocationComplete = false;
    private String bodyText = "";
    private String headerText = "";

    /**
     * Set on a register click, or from the Facebook result for a new account, and handed to the
     * download screen by onRegistrationComplete.
     */
    private String email;
    private String password;

    /**
     * Stays null when onCreate forwards an already registered user, which is why onPause checks it
     * before use.
     */
    private Session session;
    /**
     * Created at the end of onCreate's form setup, added to the session in onResume and removed in
     * onPause.
     */
    private SessionListener registerListener = null;
    private static final int DIALOG_REGISTERING = DialogCodes.DIALOG_REGISTERING;

    /**
     * Built in bindFacebookLoginButton; requestFacebookAuthorization and the FACEBOOK_AUTH branch
     * of onActivityResult both rely on that having run first.
     */
    private Facebook facebook;

    /**
     * Read from the intent in handleIntent, defaulting to 0, and passed on as the request type of
     * the download screen.
     */
    private int type;
    private static final String PREFERENCE_NAME = "Clay.RegistrationActivity";
    private static final String PREFERENCE_KEY_HAS_REGISTERED = "hasRegistered";

    /**
     * The two null literals can only match the String overload, since the int overload cannot take
     * null, so this lands in the four-argument String version.
     */
    public static void start(Context context) {
        start(context, null, null);
    }

    public static void start(Context context, int headerStringResource, int bodyStringResource) {
        start(context, headerStringResource, bodyStringResource, null);
    }

    /**
     * Resolves both string resources with the caller's context, then forwards to the String
     * overload.
     */
    public static void start(Context context, int headerStringResource, int bodyStringResource, String componentName) {
        // Get the strings
        String headerString = context.getString(headerStringResource);
        String bodyString = context.getString(bodyStringResource);
        
        start(context, headerString, bodyString, componentName);
    }

    public static void start(Context context, String headerText, String bodyText, String componentName) {

        Intent intent = new Intent(context, RegistrationActivity.class);
        // Needed because the caller's context may not be an activity, and starting an activity
        // from a non-activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Extras are put only when non-null, so handleIntent reads null for any text left out and
        // drawTheme skips that view.
        if (headerText != null) {
            intent.putExtra(EXTRA_TEXT_HEADER, headerText);  
        }

        if (bodyText != null) {
            intent.putExtra(EXTRA_TEXT_BODY, bodyText);            
        }

        if (componentName != null) {
            // The name is normalized before it is stored, e.g. "Main Menu!" becomes "main_menu_".
            intent.putExtra(EXTRA_COMPONENT_NAME, getNormalizedComponentName(componentName));    
        }

        context.startActivity(intent);
    }

    public static void start(Context context, String headerText, String bodyText) {
        start(context, headerText, bodyText, null);
    }
    

    /**
     * Normalizes the component name so that it only contains lowercase letters,
     * numbers, and underscores.
     */
    protected static String getNormalizedComponentName(String componentName) {
        // Lowercase, then replace every run of other characters with an underscore
        return componentName.toLowerCase().replaceAll("[^a-z0-9_]+", "_");
    }

    /**
     * Must run before drawTheme and before any registration, since both read the header, body,
     * component name and conversion code set here.
     */
    protected void handleIntent(Intent intent) {
        this.headerText = intent.getStringExtra(EXTRA_TEXT_HEADER);
        this.bodyText = intent.getStringExtra(EXTRA_TEXT_BODY);
        
        this.componentName = intent.getStringExtra(EXTRA_COMPONENT_NAME);
        Log.v(TAG, "Registration - Component name: "+ this.componentName);
        // The conversion code is the app's package name; it is sent with both the form and the
        // Facebook registration.
        this.conversionCode = getApplicationContext().getPackageName();
        Log.v(TAG, "Registration - Conversion code: " + this.conversionCode);
        
        type = intent.getIntExtra("com.zaltavan.clay.extra.EXTRA_TYPE", 0);
    }

    /**
     * Reads the flag that onRegistrationComplete commits, so a user who completed registration
     * never sees the form again.
     */
    protected boolean hasRegistered() {
        return getSharedPreferences().getBoolean(PREFERENCE_KEY_HAS_REGISTERED, false);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) { 
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        
        // In case we finished in super.onCreate, lets bail early
        if(this.isFinishing())
            return;
        
        // startDownloadActivity calls finish, so onResume takes its isFinishing branch and never
        // touches the null session.
        if (hasRegistered()) {
            startDownloadActivity(type, null, null, false);
        } else {

            handleIntent(getIntent());
            
            // Get session
            session = Session.getInstance(getApplicationContext());
    
            // Content must be set before the findViewById calls below, including the one inside
            // bindFacebookLoginButton.
            setContentView(R.layout.registration);
    
            final Spinner ageSpinner = (Spinner)findViewById(R.id.reg_age);
            final ArrayAdapter<String> ageAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    
            // Entries are added as text, which lets the click handler parse the selection back
            // with Integer.valueOf.
            for (int i = AGE_MINIMUM; i <= AGE_MAXIMUM; i++) {
                ageAdapter.add(String.valueOf(i));
            }
    
            ageSpinner.setAdapter(ageAdapter);
            ageSpinner.setSelection(AGE_DEFAULT_POSITION);
    
            final TextView eulaView = (TextView) findViewById(R.id.terms_and_conditions);
            eulaView.setMovementMethod(PaddedLinkMovementMethod.getInstance());
    
            final Button registerBtn = (Button) findViewById(R.id.btn_register);
            registerBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideIME(v);
                    Log.i(TAG, "Starting registration");
    
                    // The progress dialog is shown before the fields are read; it is dismissed by
                    // the handler when a result message arrives.
                    showDialog(DIALOG_REGISTERING);
    
                    final String firstName = ((EditText)findViewById(R.id.reg_first_name)).getText().toString();
                    final String lastName = ((EditText)findViewById(R.id.reg_last_name)).getText().toString();
                    email = ((EditText)findViewById(R.id.reg_email)).getText().toString();
                    password = ((EditText)findViewById(R.id.reg_password)).getText().toString();
                    // The selected gender label is lowercased before it is sent.
                    final String gender = ((Spinner)findViewById(R.id.reg_gender)).getSelectedItem().toString().toLowerCase();
                    final int age = Integer.valueOf(((Spinner)findViewById(R.id.reg_age)).getSelectedItem().toString());
                    
                    // Looks up the geocoded country name case-insensitively in the list from
                    // onGeoComplete; iCountry stays null if the list is empty, no address has
                    // arrived, or the name was "null".
                    Integer iCountry = null;
                    for (GeoListMethod.GeoEntry ge : countryResult) {
                        if (ge.getValue().equalsIgnoreCase(countryName)) {
                            iCountry = ge.getKey();
                            break;
                        }
                    }
                    
                    // Same lookup for the state in stateResult, which onResume requests only for
                    // the US.
                    Integer iState = null;
                    for (GeoListMethod.GeoEntry ge : stateResult) {
                        if (ge.getValue().equalsIgnoreCase(stateName)) {
                            iState = ge.getKey();
                            break;
                        }
                    }
                    
                    // The request id is kept so cancelling the progress dialog can cancel this
                    // request; the outcome arrives in
                    // RegistrationSessionListener.onRegisterComplete.
                    ridRegister = session.authRegister(firstName, lastName, email, password, age, gender, iCountry, iState, postalCode, null, conversionCode, componentName);
                }
            });
    
            final Button cancelBtn = (Button) findViewById(R.id.btn_cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
    
            bindFacebookLoginButton();
    
            // Created only on the form path; onResume, which adds it to the session, is reached
            // only when the activity is not finishing.
            this.registerListener = new RegistrationSessionListener();
    
            drawTheme();
        }
    }

    /**
     * Subclasses can override this to perform account-specific registration
     * operations. Subclasses should call this if they wish to use the default
     * registration routine.
     */
    protected void handleAccountRegistration() {
        // Called from the handler on MESSAGE_FACEBOOK_REGISTERED; unlike onRegistrationComplete,
        // the default neither records the registered flag nor opens the download screen.
        finishForRegistration();
    }

    protected void finishForRegistration() {
        Log.i(TAG, "Registration successful, exiting Login activity");
        this.finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");
        
        switch (requestCode) {
            // A cancelled connect request is only logged; nothing else on this screen reacts to
            // it.
            case RequestCodes.CONNECT:
                if(resultCode == RESULT_CANCELED) {
                    Log.v(TAG, "Connect request canceled.");
                }
                break;
            case RequestCodes.FACEBOOK_AUTH:
                // Still requires super.onActivityResult
                facebook.authorizeCallback(requestCode, resultCode, data);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    protected void bindFacebookLoginButton() {
        // The app id comes from the inherited mZaltaVan object; this must run after setContentView
        // because it looks up the button.
        facebook = new Facebook(this.mZaltaVan.getFacebookApplicationId());
        Button loginFacebook = (Button) findViewById(R.id.register_facebook);

        loginFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestFacebookAuthorization();
            }
        });
    }
    
    protected void requestFacebookAuthorization() {
        Log.d(TAG, "Facebook permission request initiating. AppId: " + facebook.getAppId());

        String[] permissions = this.mZaltaVan.getFacebookConnectPermissions();

        // Request permission to interact with the user
        facebook.authorize(this, permissions, RequestCodes.FACEBOOK_AUTH, this.facebookDialogListener);
    }
    
    /**
     * Local copies shadow the fields; each view is filled and made visible only when its text was
     * passed in the intent.
     */
    private void drawTheme() {
        String bodyText = this.bodyText;
        String headerText = this.headerText;

        if (headerText != null) {
            TextView engagementHeaderTextView = ((TextView)findViewById(R.id.engagement_header_text));
            engagementHeaderTextView.setText(headerText);
            engagementHeaderTextView.setVisibility(View.VISIBLE);
        }

        if (bodyText != null) {
            TextView engagementBodyTextView = (TextView)findViewById(R.id.engagement_body_text);

            // The body text is parsed as HTML, so markup in the extra shows as styled text, while
            // the header is set as plain text.
            Spanned spanned = Html.fromHtml(bodyText);
            engagementBodyTextView.setText(spanned);
            engagementBodyTextView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected void onPause() {
        // session is null when onCreate forwarded straight to the download screen.
        if(session != null) {
            // Removing the listener means callbacks that complete while paused are not received;
            // onResume adds it again.
            session.removeListener(registerListener);
            // Updates still waiting for a first fix are stopped; onResume starts them again.
            if (waitingForLocation) {
                waitingForLocation = false;
                session.stopLocation();
            }
        }
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        Log.v(TAG, "onResume");
        
        // True when onCreate forwarded an already registered user; session and registerListener
        // were never set, so setup is skipped.
        if(this.isFinishing())
        {
            super.onResume();
            return;
        }

        // Keeps the soft keyboard hidden when the form appears.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onResume();
        
        // The listener is attached before the requests below so their onGeoComplete and
        // onLocationChanged callbacks reach it.
        session.addListener(registerListener);
        session.getCountries();
        // Country and state lists come back through onGeoComplete, where the state flag picks
        // which list is replaced.
        session.getStates(GeoListMethod.COUNTRY_US);
        Location l = session.getLocation();
        // With no known location, updates are started and waitingForLocation marks that onPause or
        // onLocationChanged must stop them; a known location is geocoded at once.
        if (l == null) {
            waitingForLocation = true;
            session.startLocation();
        } else {
            getLocationFromGps(l);
        }
    }

    /**
     * Shows the same progress dialog as the form; the session's answer arrives in
     * onFacebookAuthComplete.
     */
    protected void logInWithFacebook(String accessToken) {
        showDialog(DIALOG_REGISTERING);
        session.authFacebook(accessToken);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Managed dialogs are built once per id by the framework and reused on later showDialog
        // calls.
        switch (id) {
            case DIALOG_REGISTERING:
                final ProgressDialog dialogObj = new ProgressDialog(this);
                dialogObj.setTitle(R.string.clay_registering);
                String message = getString(R.string.clay_please_wait);
                dialogObj.setMessage(message);
                dialogObj.setIndeterminate(true);
                dialogObj.setCancelable(true);
                dialogObj.setCanceledOnTouchOutside(true);
                dialogObj.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancels the request stored by the last register click; ridRegister is ""
                        // if the form was never submitted.
                        session.cancelRequest(ridRegister);
                    }
                });
                dialog = dialogObj;
                break;
        }

        return dialog != null ? dialog : super.onCreateDialog(id);
    }
    
    private final SharedPreferences getSharedPreferences() {
        // A private preference file holding only the registered flag.
        return this.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private final SharedPreferences.Editor getSharedPreferencesEditor() {
        return getSharedPreferences().edit();
    }

    public void startDownloadActivity(int requestType, String email, String password, boolean attemptLogin) { 
        // Passes the credentials so the download screen can log in when attemptLogin is true;
        // finish removes this screen from the back stack.
        DownloadZaltaVanActivity.start(this, requestType, email, password, attemptLogin);
        finish();
    }

    public void onRegistrationComplete() {
        // commit writes the flag synchronously, so it is on disk before this screen finishes.
        SharedPreferences.Editor prefs = getSharedPreferencesEditor();
        prefs.putBoolean(PREFERENCE_KEY_HAS_REGISTERED, true);
        prefs.commit();
        startDownloadActivity(type, email, password, true);
    }
    
    // New variables used for auto-location
    private String conversionCode;

    private String ridRegister = "";
    
    /**
     * Both lists are replaced by onGeoComplete and scanned on each register click; they are empty
     * until the first geo result arrives.
     */
    ArrayList<GeoListMethod.GeoEntry> countryResult = new ArrayList<GeoListMethod.GeoEntry>();
    ArrayList<GeoListMethod.GeoEntry> stateResult = new ArrayList<GeoListMethod.GeoEntry>();
    /**
     * True only between startLocation in onResume and the first onLocationChanged or onPause.
     */
    private boolean waitingForLocation = false;
    
    /**
     * These stay "" until a geocoded address arrives, so a register click before that sends null
     * country and state ids and an empty postal code.
     */
    private String countryName = "";
    private String stateName = "";
    private String postalCode = "";
    /**
     * Already normalized by start before it is put in the intent, or null when none was given.
     */
    private String componentName;

    private void getLocationFromGps(final Location location) {
        // Geocoder lookups can block on the network, so they run on a new thread and only the
        // resulting Address is posted to the handler.
        new Thread() {
            @Override
            public synchronized void run() {
                // Locale.US asks for country and state names in US English, which are then matched
                // against the geo lists.
                Geocoder geo = new Geocoder(RegistrationActivity.this, Locale.US);
                try {
                    // Asks for at most one address; if there is none or an IOException occurs, the
                    // location fields keep their previous values.
                    List<Address> addrs = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addrs != null && addrs.size() != 0) {
                        Address addr = addrs.get(0);
                        handler.sendMessage(handler.obtainMessage(RegistrationHandler.MESSAGE_LOCATION_UPDATE, addr));
                    } else {
                        Log.v(TAG, "No reverse-geocode provider, or no addresses near these coordinates. Falling back on manual location.");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    
    /**
     * Created on the thread that builds the activity, so handleMessage runs there and can touch
     * views, dialogs and the location fields.
     */
    private class RegistrationHandler extends Handler {

        // Constants representing messages that can be sent to Handler for this Activity

        // Regular login handlers
        static final int MESSAGE_LOGIN_SUCCESS = 1;
        static final int MESSAGE_LOGIN_FAILED = 2;
        static final int MESSAGE_MAINTENANCE = 3;
        static final int MESSAGE_EXCEPTION = 4;
        static final int MESSAGE_NETWORK_ERROR = 5;

        // Facebook handlers
        static final int MESSAGE_FACEBOOK_REGISTERING = 6;
        static final int MESSAGE_ERROR_NOT_CONNECTED = 7;
        static final int MESSAGE_ERROR_INVALID_TOKEN = 8;
        static final int MESSAGE_FACEBOOK_REGISTERED = 9;
        
        static final int MESSAGE_REGISTRATION_FAILED = 11;
        static final int MESSAGE_REGISTRATION_COMPLETED = 0;
        static final int MESSAGE_LOCATION_UPDATE = 12;

        static final int MESSAGE_GEO_UPDATE = 13;

        @Override
        public void handleMessage(Message msg) {

            Log.v(TAG, "Got message for registration: " + msg);
            
            // Every branch that dismisses DIALOG_REGISTERING ignores IllegalArgumentException,
            // which dismissDialog throws when that dialog was never shown, as with a cached
            // location or a Facebook login.
            switch (msg.what) {
                // Sent by handleLoginResponse after a successful Facebook login; it records
                // registration like a completed form.
                case MESSAGE_LOGIN_SUCCESS:
                    // Redirect to the download activity
                    try {
                        dismissDialog(DIALOG_REGISTERING);
                    } catch (IllegalArgumentException iae) {
                    }
                    
                    onRegistrationComplete();
                    break;
                case MESSAGE_MAINTENANCE:
                    // obj is the ApiMaintenanceException that handleLoginResponse attaches; the
                    // dialog is built by the inherited createMaintenanceMessage.
                    Throwable e = (Throwable) msg.obj;
                    try {
                        dismissDialog(DIALOG_REGISTERING);
                    } catch (IllegalArgumentException iae) {
                    }
                
                    // show an error message to the user...
                    AlertDialog ad = createMaintenanceMessage((ApiMethod.ApiMaintenanceException) e);
                    // Closing the maintenance notice finishes this screen with RESULT_CANCELED.
                    ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Log.v(TAG, "Login was required before doing some other action. So finish Login, and return to where we were.");
                            RegistrationActivity.this.setResult(RESULT_CANCELED);
                            RegistrationActivity.this.finish();
                        }
                    });
                    ad.show();
                    break;
                case MESSAGE_EXCEPTION:
                    String errorMessage = "";
                    // handleLoginResponse always sends null here, so the generic unknown-error
                    // text is toasted before the screen finishes.
                    if (msg.obj != null) {
                        errorMessage = (String) msg.obj;   
                    } else {
                        errorMessage = getString(R.string.clay_unknown_error);
                        mZaltaVan.toastify(errorMessage, Toast.LENGTH_SHORT);
                    }
                 
                    RegistrationActivity.this.finish();
                    try {
                        dismissDialog(DIALOG_REGISTERING);
                    } catch (IllegalArgumentException iae) {
                    }
                    break;
                case MESSAGE_NETWORK_ERROR:  
                    // obj already carries the "Network Error: " prefix added in
                    // handleLoginResponse.
                    final String err = (String)msg.obj;
                    try {
                        dismissDialog(DIALOG_REGISTERING);
                    } catch (IllegalArgumentException iae) {
                    }
                    mZaltaVan.toastify(err, Toast.LENGTH_LONG);
                    break;

                // Facebook Handlers
                case MESSAGE_ERROR_NOT_CONNECTED:
                    // There is already a zaltaVan account for this, so let's forward them to the download page
                    try {
                        dismissDialog(DIALOG_REGISTERING);
                    } catch (IllegalArgumentException iae) {
                    }
                    Log.v(TAG, "User has an existing account with the same email, sending to download activity.");
                    onRegistrationComplete();
                    break;
                
                case MESSAGE_ERROR_INVALID_TOKEN:
                    // We received an invalid token from Facebook.
                    try {
                        dismissDialog(DIALOG_REGISTERING);
                    } catch (IllegalArgumentException iae) {
                    }
                    // The server's text is not shown; a fixed localized message is toasted
                    // instead.
                    mZaltaVan.toastify(getString(R.string.clay_facebook_communication_error), Toast.LENGTH_LONG);
                    break;
                case MESSAGE_FACEBOOK_REGISTERED:
                    handleAccountRegistration();
                    break;
                    
                // Both failures toast the text the listener put in obj, which may be "" when no
                // message could be found.
                case MESSAGE_LOGIN_FAILED:
                case MESSAGE_REGISTRATION_FAILED:
                    String regMessage = (String)msg.obj;
                    try {
                        dismissDialog(DIALOG_REGISTERING);
                    } catch (IllegalArgumentException iae) {
                    }
                    mZaltaVan.toastify(regMessage, Toast.LENGTH_LONG);
                    break;
                case MESSAGE_REGISTRATION_COMPLETED:
                    onRegistrationComplete();
                    break;
                // The fields set here are read on the next register click; postalCode also gates
                // the geo update check in onGeoComplete.
                case MESSAGE_LOCATION_UPDATE:
                    Address addr = (Address) msg.obj;
                    // Concatenating with "" turns a null field into the text "null", so a missing
                    // country or state never matches a lookup name. A missing postal code stays "".
                    countryName = "" + addr.getCountryName();
                    stateName = "" + addr.getAdminArea();
                    postalCode = addr.getPostalCode() != null ? addr.getPostalCode() : "";
                    Log.v(TAG, "Got location: " + stateName + ", " + postalCode + ", " + countryName);
                    break;
            }
            
            // The base handler runs after the switch for every message, including codes with no
            // case here.
            super.handleMessage(msg);
        }
    }

    /**
     * Each callback only classifies the session's outcome and posts a message, leaving all UI work
     * to RegistrationHandler.
     */
    protected class RegistrationSessionListener extends SessionListener {

        @Override
        public void onRegisterComplete(Session session, String requestId, Integer responseCode,
                Object result, Throwable exception) {

            // Success needs a Boolean true result and no exception; anything else is a failure.
            if (exception == null && result instanceof Boolean && (Boolean)result) {
                Message msg = handler.obtainMessage(RegistrationHandler.MESSAGE_REGISTRATION_COMPLETED);
                handler.sendMessage(msg);
            } else {
        
                // Failure text is taken first from a String result, then from a Throwable result,
                // then from the exception; with none of these it stays "".
                String message = "";
                if (result instanceof String) {
                    message = (String)result;
                } else if (result instanceof Throwable) {
                    message = ((Exception)result).getMessage();
                } else if (exception != null) {
                    // The too-young error code is replaced by a localized string; other exceptions
                    // pass their own message through.
                    if (exception instanceof RegistrationException && 
                            ((RegistrationException)exception).getErrorCode() == RegistrationException.CODE_TOO_YOUNG) {
                        message = getString(R.string.clay_registration_error_too_young);
                    } else {
                        message = exception.getMessage();
                    }
                }
                
                Message msg = handler.obtainMessage(RegistrationHandler.MESSAGE_REGISTRATION_FAILED, message);
                handler.sendMessage(msg);
            }

        }

        @Override
        public void onFacebookAuthComplete(Session session, String requestId, Integer responseCode,
                FacebookAuthResult result, Throwable exception) {
            Log.v(TAG, "onFacebookAuthComplete // "+responseCode+" // "+result+" // "+exception);
            // An authenticated result is a login of an existing account and goes through
            // handleLoginResponse as a success.
            if (result != null && exception == null) {
                if (result.isAuthenticated()) {
                    handleLoginResponse(session, requestId, responseCode, true, exception);    
                } else {
                    // This is a new user - let's convert him to a registered user
                    Log.i(TAG, "Starting registration");
                    // Prefixes the component with "fb", e.g. "main_menu" becomes "fb-main_menu"; a
                    // null or empty component gives just "fb".
                    String componentName = new StringBuilder()
                        .append("fb")
                        .append(!TextUtils.isEmpty(RegistrationActivity.this.componentName) ? ("-" + RegistrationActivity.this.componentName) : "")
                        .toString();
                    // Credentials from the Facebook result are kept so onRegistrationComplete can
                    // pass them to the download screen; the registration outcome arrives in
                    // onRegisterComplete.
                    email = result.getEmailId();
                    password = result.getPassword();
                    session.authRegister(result, conversionCode, componentName);
                }
            } else {
                Log.e(TAG, "Failed login...", exception);
                // These checks need an exact match with the server's message text. Any other
                // wording falls through to handleLoginResponse.
                // An HTTP error status arrives with neither a result nor an exception.
                final String error = exception == null ? null : exception.getMessage();
                if (MESSAGE_ERROR_NOT_CONNECTED.equals(error)) {
                    // This is an existing user, who has not connected their Facebook to their account.
                    Message msg = handler.obtainMessage(RegistrationHandler.MESSAGE_ERROR_NOT_CONNECTED, 0, -1, exception.getMessage());
                    handler.sendMessage(msg);
                } else if (MESSAGE_ERROR_INVALID_TOKEN.equals(error)) {
                    Message msg = handler.obtainMessage(RegistrationHandler.MESSAGE_ERROR_INVALID_TOKEN, 0, -1, exception.getMessage());
                    handler.sendMessage(msg);
                } else {
                    handleLoginResponse(session, requestId, responseCode, false, exception);    
                }
                
            }
        }

        /**
         * Turns a login outcome into one handler message: maintenance, API error, network error,
         * or a generic exception.
         */
        protected void handleLoginResponse(Session session, String requestId,
                Integer responseCode, Boolean result, Throwable exception) {

            Log.v(TAG, "handleLoginResponse "+responseCode+" // "+result+" // "+exception);
            // Success requires no exception and a true result; the handler then records
            // registration.
            if (exception == null && result instanceof Boolean && result) {
                handler.sendMessage(handler
                        .obtainMessage(RegistrationHandler.MESSAGE_LOGIN_SUCCESS));
                return;
            }

            String message = null;
            if (exception != null) {
                if (exception instanceof ApiMethod.ApiMaintenanceException) {
                    Message msg = handler.obtainMessage(RegistrationHandler.MESSAGE_MAINTENANCE,
                            exception);
                    handler.sendMessage(msg);
                } else if (exception instanceof ApiMethod.ApiError) {
                    message = exception.getMessage();
                    Message msg = handler.obtainMessage(RegistrationHandler.MESSAGE_LOGIN_FAILED,
                            message);
                    handler.sendMessage(msg);
                } else if (exception instanceof ApiMethod.NetworkError
                        || (exception instanceof IOException && responseCode >= 600)) {
                    message = "Network Error: " + exception.getMessage();
                    Message msg = handler.obtainMessage(RegistrationHandler.MESSAGE_NETWORK_ERROR,
                            message);
                    handler.sendMessage(msg);
                } else {
                    // message is still null in this branch, so the handler shows its unknown-error
                    // toast and finishes.
                    Message msg = handler.obtainMessage(RegistrationHandler.MESSAGE_EXCEPTION,
                            message);
                    handler.sendMessage(msg);
                }
            }

        }

        @Override
        public void onGeoComplete(Session session, String requestId, Integer responseCode,
                boolean state, ArrayList<GeoListMethod.GeoEntry> result, Throwable exception) {

            if (result == null) {
                Log.w(TAG, "No geo result?");
                if (false)
                    Log.e(TAG, "No geo result due to error.", exception);
            } else {
                // The state flag picks which list is refilled; the other keeps its current
                // contents.
                final ArrayList<GeoListMethod.GeoEntry> geobase = state ? stateResult : countryResult;

                geobase.clear();
                geobase.addAll(result);

                // The update is posted only once both lists hold more than one entry and a postal
                // code is known.
                if (stateResult.size() > 1 && countryResult.size() > 1 && postalCode.length() > 0) {
                    handler.sendEmptyMessage(RegistrationHandler.MESSAGE_GEO_UPDATE);
                }
            }
        }



        @Override
        public void onLocationChanged(Session session, String requestId, Integer responseCode,
                Location location, Throwable exception) {
            Log.v(TAG, "onLocationChanged");
            // Clearing the flag first keeps onPause from stopping updates a second time.
            waitingForLocation = false;
            RegistrationActivity.this.session.stopLocation();
            Log.v(TAG, "Location data: " + location + "; exception: " + exception);
            // A null location leaves the country, state and postal code as they were.
            if (location != null)
                getLocationFromGps(location);
        }

    }

    
    private Integer countryId;
    private Integer stateId;
    
    /**
     * Receives the outcome of requestFacebookAuthorization through authorizeCallback.
     */
    private Facebook.DialogListener facebookDialogListener = new Facebook.DialogListener() {
        @Override
        public void onComplete(Bundle values) {
            Log.v(TAG, "Facebook::onComplete("+values.toString()+")");
            String accessToken = values.getString(FACEBOOK_KEY_ACCESS_TOKEN);
            // Only a completed authorization shows the progress dialog and contacts the session.
            logInWithFacebook(accessToken);
        }
        
        @Override
        public void onFacebookError(FacebookError e) {
            // The progress dialog has not been shown at this point, so errors and cancellation are
            // only logged.
            Log.v(TAG, "Facebook::onFacebookError", e);
        }
        
        @Override
        public void onError(DialogError e) {
            Log.v(TAG, "Facebook::onError", e);
        }
        
        @Override
        public void onCancel() {
            Log.v(TAG, "Facebook::onCancel");
        }

    };
    
}
