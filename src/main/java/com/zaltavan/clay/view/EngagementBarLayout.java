/*
 * Shows the user's zaltaVan counts in a LinearLayout that accepts only EngagementBarItem children,
 * each registered in a map by its type. Counts come from the ZaltaVan cache and from session count
 * requests; session results are posted through a Handler and applied by handleCounts. The
 * connectivity flag disables the items and diverts touches to a dialog, and clicks on items open
 * zaltaVan, an upgrade prompt or registration. The host must call onResume and onPause, because
 * fresh counts are only requested while the session listener is registered.
 */
package com.zaltavan.clay.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zaltavan.clay.ZaltaVan;
import com.zaltavan.clay.R;
import com.zaltavan.clay.activity.RegistrationActivity;
import com.zaltavan.clay.binding.Session;
import com.zaltavan.clay.binding.SessionListener;
import com.zaltavan.clay.receiver.BroadcastReceiver;
import com.zaltavan.clay.service.api.MobileCounts;
import com.zaltavan.clay.utils.Log;

import java.util.HashMap;

/**
 * Class implementing a ViewGroup used to hold engagement bar items, which show the user's zaltaVan counts.
 */
public class EngagementBarLayout extends LinearLayout implements View.OnClickListener, BroadcastReceiver.BroadcastListener {
    private static final String TAG = "EngagementBarLayout";
    
    private Activity mParentActivity;
    /**
     * Last counts passed to handleCounts, possibly null; validateAndSetUpChildView applies them to
     * children added later.
     */
    private MobileCounts counts;
    
    /**
     * Keyed by item type, so a second item of the same type replaces the first here, and only the
     * later one gets count updates and connectivity toggles.
     */
    private final HashMap<String, EngagementBarItem> children = new HashMap<String, EngagementBarItem>();
    /**
     * Field initializers run after the LinearLayout constructor, so getContext() already returns
     * the inflating context here.
     */
    private final Context applicationContext = getContext().getApplicationContext();
    private final ZaltaVan myb = ZaltaVan.getInstance(applicationContext);
    private final Session session = Session.getInstance(applicationContext);
    private boolean hasConnectivity;
    private boolean mIsLoggedIn = false;
    
    /**
     * A Handler made with no arguments uses the looper of the thread that constructs this view, so
     * handleCounts runs on that thread.
     */
    private final EBLHandler mHandler = new EBLHandler();
    
    private final SessionListener mListener = new EBLSessionListener();

    public EngagementBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    
        // Read before updateCounts, which requests counts only when this flag is true.
        hasConnectivity = myb.hasNetworkConnection();
        
        // Registered before updateCounts because that method also requires
        // session.hasListener(mListener) before it requests counts.
        session.addListener(mListener);
        updateCounts();
        
        // Register for connectivity changes and package removals on the device
        myb.addEngagementBar(this);
        
        // Setting a click listener makes the layout clickable, so super.onTouchEvent consumes
        // ACTION_DOWN and the layout then receives the ACTION_UP that onTouchEvent turns into the
        // connectivity dialog.
        setOnClickListener(this);
    }
    
    /**
     * Inflate a new engagement bar for the specified activity and return it for you to add as you see fit
     * 
     * @param parent the activity used to inflate the bar and to start zaltaVan activities from
     * @return the new engagement bar, already inflated
     */
    public static EngagementBarLayout getEngagementBarLayout(Activity parent) {
        // Inflating with a null root skips the layout_ attributes of the XML root, so the caller
        // must supply layout params when adding the bar.
        EngagementBarLayout ebl =
            (EngagementBarLayout) parent.getLayoutInflater().inflate(R.layout.engagement_bar, null);
        // Without a parent activity, item clicks on an installed and compatible zaltaVan start
        // nothing.
        ebl.setParentActivity(parent);
        
        return ebl;
    }
    
    /**
     * Every addView overload validates before adding, so a non-item child, including one from XML
     * inflation, throws InflateException. If one super overload forwards to another, validation
     * runs again for the same child and gives the same map entry and settings.
     */
    public void addView(View child, ViewGroup.LayoutParams params) {
        Log.v(TAG, "addView(View, LayoutParams)");
        
        validateAndSetUpChildView(child);
        
        super.addView(child, params);
    }
    
    public void addView(View child, int index) {
        Log.v(TAG, "addView(View, int)");
        
        validateAndSetUpChildView(child);
        
        super.addView(child, index);
    }
    
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        Log.v(TAG, "addView(View, int, LayoutParams)");
        
        validateAndSetUpChildView(child);
        
        super.addView(child, index, params);
    }
    
    public void addView(View child, int width, int height) {
        Log.v(TAG, "addView(View, int, int)");
        
        validateAndSetUpChildView(child);
        
        super.addView(child, width, height);
    }
    
    public void addView(View child) {
        Log.v(TAG, "addView(View)");
        
        validateAndSetUpChildView(child);
        
        super.addView(child);
    }
    
    /**
     * Throws for non-items, registers the item by type, disables it while offline, applies any
     * cached counts and installs the shared item click listener.
     */
    protected void validateAndSetUpChildView(View child) {
        if (!(child instanceof EngagementBarItem)) {
            throw new InflateException("Only EngagementBarItem items are allowed as children of EngagementBarLayout");
        }
        
        final EngagementBarItem ebiChild = (EngagementBarItem) child;
        final String type = ebiChild.getType();
        children.put(type, ebiChild);
        
        Log.v(TAG, "hasConnectivity? " + String.valueOf(hasConnectivity));
        if (!hasConnectivity) {
            child.setEnabled(false);
        }
        
        // Copied to a local so all type checks below read the same object.
        final MobileCounts counts = this.counts;
        if (counts != null) {
            // An item whose type matches none of the four constants is still registered and
            // clickable, but it receives no count.
            if (EngagementBarItem.TYPE_ASK_ME_QUESTIONS.equals(type)) {
                ebiChild.setValue(counts.askMeQuestions, counts.askMeQuestionsPlus);
            } else if (EngagementBarItem.TYPE_FRIEND_REQUESTS.equals(type)) {
                ebiChild.setValue(counts.friendRequests, counts.friendRequestsPlus);
            } else if (EngagementBarItem.TYPE_MESSAGES.equals(type)) {
                ebiChild.setValue(counts.messages, counts.messagesPlus);
            } else if (EngagementBarItem.TYPE_PROFILE_VIEWS.equals(type)) {
                ebiChild.setValue(counts.profileViews, counts.profileViewsPlus);
            }
        }
        
        // Replaces any click listener the item had set itself.
        child.setOnClickListener(mItemClickListener);
    }
    
    public void setParentActivity(Activity parent) {
        mParentActivity = parent;
    }
    
    /**
     * Pairs with onPause; after onPause, counts are not requested again until this runs.
     */
    public void onResume() {
        Log.v(TAG, "onResume received");
        
        // Register a session listener if there isn't already one
        session.addListener(mListener);
        
        updateCounts();
    }
    
    public void onPause() {
        Log.v(TAG, "onPause received");
        
        // Remove listener since we no longer need to listen for counts
        session.removeListener(mListener);
    }
    
    /**
     * Only logs; the connectivity dialog is shown from onTouchEvent on ACTION_UP.
     */
    public void onClick(View v) {
        if (!hasConnectivity) {
            Log.v(TAG, "Got click of EngagementBarLayout while without connectivity. Showing connectivity dialog");
        }
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While offline, every touch is intercepted, so children never see it and it goes to this
        // view's onTouchEvent.
        return !hasConnectivity ? true : super.onInterceptTouchEvent(ev);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Acting only on ACTION_UP shows one dialog per gesture rather than one per event.
        if (!hasConnectivity && event.getAction() == MotionEvent.ACTION_UP) {
            showConnectivityDialog();
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }
    
    protected void showConnectivityDialog() {
        Log.w(TAG, "The device has no connectivity. Alert the user this is why we cannot complete their action.");
        
        final Context context = getContext();
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        
        adb.setTitle(R.string.clay_connectivity_required);
        adb.setMessage(context.getString(R.string.clay_connectivity_required_description));
        // A null listener makes the button just dismiss the dialog.
        adb.setNegativeButton(android.R.string.ok, null);
        adb.create().show();
    }
    
    protected void showUpgradeDialog() {
        Log.w(TAG, "zaltaVan is out of date on the device. Prompting user to upgrade.");

        final Context context = getContext();
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        
        String applicationTitle = this.myb.getApplicationLabel();
        
        // If we can't grab the label for some reason, use "this application" as a generic placeholder instead
        if (applicationTitle == null) {
            applicationTitle = context.getString(R.string.clay_this_application);
        }
        
        adb.setTitle(R.string.clay_upgrade_required);
        // The resolved label fills the format argument of the description string.
        adb.setMessage(context.getString(R.string.clay_upgrade_required_description, applicationTitle));
        adb.setPositiveButton(R.string.clay_upgrade_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getContext().startActivity(ZaltaVan.getMarketIntentForPackage("com.zaltavan.m"));
                dialog.dismiss();
            }
        });
        adb.setNegativeButton(android.R.string.cancel, null);
        adb.create().show();
    }
    
    /**
     * A null argument clears the stored counts but leaves the values already shown on the items.
     * For example, with messages 3 and messagesPlus false, the messages item gets setValue(3,
     * false); a type with no registered item is skipped.
     */
    public void handleCounts(MobileCounts counts) {
        Log.v(TAG, "handleCounts called");
        this.counts = counts;
        
        if (counts != null) {
            Log.v(TAG, "Counts response received; q:" + counts.askMeQuestions + " fr:" + counts.friendRequests
                + " m:" + counts.messages + " pv:" + counts.profileViews);

            EngagementBarItem view = children.get(EngagementBarItem.TYPE_ASK_ME_QUESTIONS);
            if (view != null) {
                view.setValue(counts.askMeQuestions, counts.askMeQuestionsPlus);
            }
            view = children.get(EngagementBarItem.TYPE_FRIEND_REQUESTS);
            if (view != null) {
                view.setValue(counts.friendRequests, counts.friendRequestsPlus);
            }
            view = children.get(EngagementBarItem.TYPE_MESSAGES);
            if (view != null) {
                view.setValue(counts.messages, counts.messagesPlus);
            }
            view = children.get(EngagementBarItem.TYPE_PROFILE_VIEWS);
            if (view != null) {
                view.setValue(counts.profileViews, counts.profileViewsPlus);
            }
        }
    }
    
    /**
     * Specialized class to listen for particular session responses and relay to the bar. 
     */
    private class EBLSessionListener extends SessionListener {
        @Override
        public void onProfileCountsComplete(Session s, String requestId, Integer code, MobileCounts result, Throwable e) {
            // A null result with no exception passes both checks below and is dropped without an
            // error log.
            Log.v(TAG, "Got profile counts complete response: " + result);
            if (result != null && e == null) {
                // The result travels in msg.obj and is cast back in handleMessage.
                final Message msg = mHandler.obtainMessage(EBLHandler.MESSAGE_COUNTS, result);
                mHandler.sendMessage(msg);
            } else if (e != null) {
                Log.e(TAG, "Profile Counts Error", e);
            }
        }
    }
    
    /**
     * Handler used to make sure listener code is executed on the main UI thread
     */
    private class EBLHandler extends Handler {
        /**
         * Allowed in an inner class because it is a compile-time constant.
         */
        public static final int MESSAGE_COUNTS = 0;
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_COUNTS:
                    MobileCounts result = (MobileCounts) msg.obj;
                    handleCounts(result);
                    break;
                    
                default:
                    break;
            }
        }
    }
    
    /**
     * Acts only when the state changes; isLoggedIn must not be null, or equals throws. On a change
     * to logged out, the cached counts are cleared and every item is zeroed before updateCounts
     * runs.
     */
    void handleLoggedIn(Boolean isLoggedIn) {
        if (!isLoggedIn.equals(mIsLoggedIn)) {
            mIsLoggedIn = isLoggedIn;
            if (!isLoggedIn) {
                // Logged out: the cached counts are no longer the user's to show.
                myb.setCounts(null);
                // Zeroing here is needed because handleCounts with null counts leaves the shown
                // values unchanged.
                for (EngagementBarItem child : children.values()) {
                    child.setValue(0, false);
                }
            }
            updateCounts();
        }
    }
    
    /**
     * Update counts with values from cached MobileCounts object. If we have connectivity, are listening to the
     * session, zaltaVan is upgraded and the user is logged in, also request new counts from the session.
     */
    public void updateCounts() {
        Log.v(TAG, "updateCounts called");
        handleCounts(myb.getCounts());
        // All four conditions must hold. Setting mIsLoggedIn here means a later
        // handleLoggedIn(false) sees a change and clears the items.
        if (hasConnectivity && session.hasListener(mListener) && myb.isUpgraded() && session.isLoggedIn()) {
            mIsLoggedIn = true;
            session.getCounts();
        }
    }
    
    /**
     * Listen to when the Connectivity of the device changes and handle disabling/re-enabling ui elements
     * and refreshing the counts
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {
        Log.v(TAG, "onConnectivityChanged => " + String.valueOf(isConnected));
        
        // Repeated reports of the same state are ignored. On a real change, items are toggled and
        // updateCounts runs, so regaining connectivity triggers a fresh count request.
        if (isConnected != hasConnectivity) {
            for (EngagementBarItem child : children.values()) {
                child.setEnabled(isConnected);
            }
            hasConnectivity = isConnected;
            updateCounts();
        }
    }

    /**
     * Added and replaced packages need no action from the bar.
     */
    @Override
    public void onPackageAdded(int uid) {
    }

    @Override
    public void onPackageReplaced(int uid) {
    }

    @Override
    public void onPackageRemoved(int uid) {
        // A package was uninstalled on the device. If it was zaltaVan, refresh the counts as logged out
        if (myb.isUidZaltaVanApplication(uid)) {
            // Treats removal of zaltaVan as a logout, which clears the cached counts and zeroes
            // the items.
            handleLoggedIn(false);
        }
    }
    
    /**
     * Chooses one of three outcomes: start the item's intent through the parent activity, prompt
     * an upgrade, or open registration when zaltaVan is absent.
     */
    private OnClickListener mItemClickListener = new OnClickListener() {
        public void onClick(View v) {
            Log.v(TAG, "Got child click");
            if (v instanceof EngagementBarItem) {
                EngagementBarItem ebiv = (EngagementBarItem) v;
                
                if (myb.isZaltaVanInstalled()) {
                    if (myb.isZaltaVanApplicationCompatible()) {
                        // Good to start the intent!
                        Log.v(TAG, "Got click and zaltaVan is installed. Starting activity.");
                        
                        try {
                            // Without a parent activity, the click does nothing and no dialog is
                            // shown.
                            if (mParentActivity != null) {
                                ZaltaVan.startZaltaVanActivity(mParentActivity, ebiv.getStartIntent());
                            }
                        } catch (ActivityNotFoundException anfe) {
                            // The installed zaltaVan can't handle the intent, so ask the user to upgrade it
                            showUpgradeDialog();
                        }
                    } else {
                        // Display a notice that they need to upgrade
                        showUpgradeDialog();
                    }
                } else {
                    // zaltaVan is not installed, send the user to registration
                    Context context = getContext();
                    // labelRes is 0 when the application label is not a resource. With a resource
                    // label the title is the formatted upgrade string built from that label;
                    // otherwise it is the plain register string.
                    final int labelId = context.getApplicationInfo().labelRes;
                    final String dialogTitle;
                    if (labelId != 0) {
                        final String appLabel = context.getString(labelId);
                        dialogTitle = context.getString(R.string.clay_upgrade_application, appLabel);
                    } else {
                        dialogTitle = context.getString(R.string.clay_register);
                    }
                    final String dialogDescription = ebiv.getRegistrationBodyText();
                    // The item type doubles as the utm source passed to registration.
                    final String utmSource = ebiv.getType();
                    // Started from the application context rather than the parent activity, so
                    // registration works even when no parent activity was set.
                    RegistrationActivity.start(applicationContext, dialogTitle, dialogDescription, utmSource);
                }
            } else {
                Log.e(TAG, "Got click event for an item that wasn't an instance of AbstractEngagementBarItemView");
            }
        }
    };
}
