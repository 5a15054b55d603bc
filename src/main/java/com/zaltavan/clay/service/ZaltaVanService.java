/*
 * Runs API requests that arrive as start intents, choosing a queue for each by extras read from
 * the intent, and reports progress, completion, cancellation and failure back to Session.
 * handleCommand handles priming, pre-settings buffering, cancel, deprioritize and unknown types
 * itself; for every other type it builds an ApiMethod and hands it to startOp, which files it into
 * one queue and calls checkQueues. checkQueues starts work under mLock: the newest lifo entry and
 * waiting async entries while fewer than MAX_ASYNC_OPERATIONS are running, and one serial entry at
 * a time, from the normal queue before the low-priority one. Each ApiMethod calls back
 * onMethodComplete, which may retry, then calls checkQueues so the next entry can start. An
 * idle-timeout broadcast stops the service, and each accepted request restarts that timer.
 */
package com.zaltavan.clay.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import com.zaltavan.clay.ZaltaVan;
import com.zaltavan.clay.binding.Session;
import com.zaltavan.clay.service.api.ApplicationSettings;
import com.zaltavan.clay.service.api.methods.ApiMethod;
import com.zaltavan.clay.service.api.methods.ApiMethod.ApiError;
import com.zaltavan.clay.service.api.methods.ApiMethod.ApiForceVerificationException;
import com.zaltavan.clay.service.api.methods.ApiMethod.ApiMaintenanceException;
import com.zaltavan.clay.service.api.methods.ApiMethod.NetworkError;
import com.zaltavan.clay.service.api.methods.ApplicationSettingsMethod;
import com.zaltavan.clay.service.api.methods.AuthenticateFacebookMethod;
import com.zaltavan.clay.service.api.methods.CountsMethod;
import com.zaltavan.clay.service.api.methods.GeoListMethod;
import com.zaltavan.clay.service.api.methods.RegistrationMethod;
import com.zaltavan.clay.utils.IdleTimeoutHelper;
import com.zaltavan.clay.utils.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.http.HttpHost;

/**
 * Service that receives API method requests as intents and runs them through synchronous,
 * asynchronous, lifo and low-priority queues, reporting the results to {@link Session}.
 */
public class ZaltaVanService extends Service implements ApiMethod.ApiMethodListener {
	
	/**
	 * Also names the private SharedPreferences file opened in onCreate.
	 */
	private static final String TAG = "mybService";
	
	/** 
	 * Denotes a request ID that will cancel a pending or running API request. This argument
	 * must be placed in the com.zaltavan.clay.extra.ARGS bundle.
	 */
	public static final String REQUEST_CANCEL_ARG_CANCEL_RID = "cancelRid";
	
	/**
	 * Cap on the size of asyncOps. checkQueues tests it both before starting a lifo entry and
	 * before each pending async start.
	 */
	public static final int MAX_ASYNC_OPERATIONS = 5;
	/** Maximum size of the "lifo" stack; older entries beyond this are discarded */
	public static final int MAX_LIFO_OPERATIONS = 5;
	
	/**
	 * Read in onCreate; when absent, the 300000 ms field default is kept.
	 */
	public static final String PREFERENCE_KEY_IDLE_TIMEOUT_MILLISECONDS = "idleTimeoutMillis";
	/**
	 * 1000 * 60 * 1 = 60000 ms, so tracker dispatch is marked at most once a minute.
	 */
	private static final long MIN_TRACKER_DISPATCH_DELAY = 1000 * 60 * 1;
	
	/**
	 * Request type that resolves the method hostnames and re-queues the intents that
	 * arrived before the application settings were available.
	 */
	public static final int SERVICE_PRIMER = 99;
	
	/**
	 * Opened in onCreate and only read there, for the idle timeout.
	 */
	private SharedPreferences prefs;
	
	/** Queued operations, keyed by request ID */
	private final LinkedList<MethodEntry> pendingOps = new LinkedList<MethodEntry>();
	/**
	 * Serial requests with a negative priority, plus whatever a deprioritize request moves out of
	 * pendingOps. An entry is taken only when nothing is running and pendingOps is empty.
	 */
	private final LinkedList<MethodEntry> lowPriorityOps = new LinkedList<MethodEntry>();
	/**
	 * Async, non-lifo requests waiting for a free slot. Being a HashMap, its start order follows
	 * key iteration, not arrival order.
	 */
	private final HashMap<String, ApiMethod> pendingAsyncOps = new HashMap<String, ApiMethod>();
	/**
	 * Async methods that have been started. onMethodComplete treats a request ID found here as an
	 * expected completion.
	 */
	private final HashMap<String, ApiMethod> asyncOps = new HashMap<String, ApiMethod>();
	/**
	 * Request IDs of the serial method now running. While this is non-empty, checkQueues starts no
	 * further serial entry.
	 */
	private final ArrayList<String> runningOps = new ArrayList<String>();
	/**
	 * Async lifo requests. The top, which is the newest push, starts first; checkQueues trims the
	 * oldest entries from index 0.
	 */
	private final Stack<MethodEntry> lifoStack = new Stack<MethodEntry>();
	
	/**
	 * Singleton holding the settings and method endpoints. It is set in onCreate, before any
	 * command is handled.
	 */
	private ZaltaVan mZaltaVan = null;
	/**
	 * Non-null from onCreate until onDestroy; onDestroy's null check relies on that.
	 */
	private BroadcastReceiver mBroadcastReceiver;
	
	/**
	 * A zero-length array serves only as a lock for the queue collections. The synchronized
	 * methods lock the service instance instead, which is a separate monitor.
	 */
	private final Object[] mLock = new Object[0];
	
	//These startup times will initialize this service to live for 5 minutes
	private long idleTimeoutMillis = 300000L;
	/**
	 * Earliest time in ms at which tracker events may be dispatched again. Starting at 0 lets the
	 * first eligible request dispatch.
	 */
	private Long nextTrackerDispatch = 0L;
	
	/**
	 * Non-null only from an onCreate without app settings until the primer request drains it.
	 */
	private ArrayList<Intent> preAppSettingsQueue = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "Service onCreate");
		
		// Later calls to hasAppSettings and getMethodSettings depend on this being set first.
		mZaltaVan = ZaltaVan.getInstance(getApplicationContext());
		
		prefs = getSharedPreferences(TAG, MODE_PRIVATE);
		// A stored value replaces the default before any request can restart the idle timer.
		idleTimeoutMillis = prefs.getLong(PREFERENCE_KEY_IDLE_TIMEOUT_MILLISECONDS, idleTimeoutMillis);
		
		// Listens only for the idle-timeout action, which handleCommand's timer eventually fires
		// when no requests arrive.
		mBroadcastReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.v(TAG, "Got broadcast: " + intent);
				final String action = intent.getAction();
				if (IdleTimeoutHelper.TIMEOUT_ACTION.equals(action)) {
					Log.d(TAG, "Got idle timeout... stopping service");
					
    				// Cancels the pending timeout so it cannot fire again while the service is
    				// stopping.
    				IdleTimeoutHelper.cancel(context);
					
					ZaltaVanService.this.stopSelf();
				}
			}
		};
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(IdleTimeoutHelper.TIMEOUT_ACTION);
		// Registered here and unregistered once in onDestroy.
		registerReceiver(mBroadcastReceiver, intentFilter);
		
		// Without settings, request intents are buffered until a SERVICE_PRIMER request arrives.
		if (!mZaltaVan.hasAppSettings()) {
			//This queue will receive intents if they come in until we're setup
			preAppSettingsQueue = new ArrayList<Intent>();
		}
	}
	
	@Override
	public void onDestroy() {
    	Log.v(TAG, "onDestroy");
		super.onDestroy();
		
		// Clearing the field afterwards keeps a repeated onDestroy from unregistering twice, which
		// Android rejects with IllegalArgumentException.
		if (mBroadcastReceiver != null) {
			IdleTimeoutHelper.cancel(getApplicationContext());
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
	}
	
	/**
	 * Older platforms deliver starts here. Because onStartCommand is overridden, newer ones bypass
	 * this method, so each intent is handled only once.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		//This is deprecated
		handleCommand(intent, startId);
	}	
		
	/**
	 * Checks run in a fixed order: a null intent is ignored, a primer request returns early, and
	 * requests other than internal types are buffered while settings are missing. Only after that
	 * are the idle timer restarted and the request dispatched by type.
	 */
	@SuppressWarnings("unchecked")
	private void handleCommand(Intent i, int startId) {
		if (i != null) {
			// A missing type reads as 0.
			int type = i.getIntExtra(Session.EXTRA_TYPE, 0);
			Log.v(TAG, "handleComment(" + i.toString() + ", " + startId + ")");
			
			if (type == SERVICE_PRIMER) {
				
				try {
					// Each hostname is resolved now, and its address is pinned as that host's
					// target.
					ArrayList<String> urls = mZaltaVan.getUniqueMethodHostnames();
					if (urls != null) {
						for(String u : urls) {
							try {
								// This DNS lookup blocks the thread that delivered the command
								// until it resolves or fails.
								InetAddress ip = InetAddress.getByName(u);
								Log.v(TAG, "Resolved " + ip);
								
								//Build the dotted address from the resolved bytes
								byte[] addr = ip.getAddress();
								int[] intA = new int[addr.length];
								for (int j=0;j<addr.length;j++) {
									// Masking turns a signed byte into a value from 0 to 255; for
									// example, byte -64 becomes 192.
									intA[j] = addr[j] & 0xFF;
								}
								
								// Only the first four values are joined, matching an IPv4 address
								// such as 192.0.2.7.
								String target = intA[0] + "." + intA[1] + "." + intA[2] + "." + intA[3];
								HttpHost http = new HttpHost(target);
								
								//Set the ip of the host forcefully
								ApplicationSettings.setHostTarget(u, http);
							} catch (UnknownHostException e) {
								Log.i(TAG, "Unable to resolve host: " + u, e);
							}
						}
					}
					
					// Any exception from resolving is only printed. The buffered intents below are
					// re-queued either way.
					mZaltaVan.resolveAllMethodHostnames();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Each buffered intent is sent back through startService and handled again as a
				// new command.
				synchronized (mLock) {
					//Re-queue and clear old application intents
					if (preAppSettingsQueue != null) {
						for (Intent dq : preAppSettingsQueue) {
							startService(dq);
							Log.i(TAG, "Re-queueing API method: " + dq.toURI());
						}
						preAppSettingsQueue.clear();
						// Once this is null, a later request that arrives without settings can
						// only be logged and dropped.
						preAppSettingsQueue = null;
					}
				}
				
				return;
				
			} else if (!mZaltaVan.hasAppSettings() && (type & Session._REQ_TYPE_INTERNAL) == 0) {
				//Queue the intent until app settings are finished. Types carrying the 0x100 flag are not queued.
				if (preAppSettingsQueue != null) {
					// The intent is kept in arrival order and replayed after priming.
					Log.w(TAG, 	"Attempting to start request type " + type + ", but we have no app settings yet. " +
								"Re-queueing until after AppSettings.");
					
					preAppSettingsQueue.add(i);
				} else {
					Log.e(TAG,	"Attempting to start request type " + type + ", but we have no app settings yet. " +
								"Cannot requeue.");
				}

				// Settings are requested again on every buffered or dropped request.
				Session.getInstance(this).ensureSettings();
				
				return;
			}
			
			// Reset the idle timeout
			IdleTimeoutHelper.start(getApplicationContext(), idleTimeoutMillis);
			
			// Keys every queue entry and every Session callback for this request.
			String rid = i.getStringExtra(Session.EXTRA_REQUEST_ID);
			boolean async = i.getBooleanExtra(Session.EXTRA_ASYNC, false);
			boolean lifo = i.getBooleanExtra(Session.EXTRA_LIFO, false);
			// A missing priority reads as 0, which sends a serial request to pendingOps; any
			// negative value sends it to lowPriorityOps.
			int priority = i.getIntExtra(Session.EXTRA_PRIORITY, 0);
			
			// Only serial, non-internal requests can trigger tracker dispatch.
			if (!async && (type & Session._REQ_TYPE_INTERNAL) == 0) {
				//Tracker events are dispatched at most once per MIN_TRACKER_DISPATCH_DELAY
				
				long ms = System.currentTimeMillis();
				synchronized (nextTrackerDispatch) {
					if (ms >= nextTrackerDispatch) {
						Log.v(TAG, "Dispatching tracker events");
						// For example, a dispatch at ms = 1000000 sets the next to 1060000, so a
						// request at 1030000 does not dispatch.
						nextTrackerDispatch = ms + MIN_TRACKER_DISPATCH_DELAY;
					}
				}
			}
			
			ApiMethod method;
			
			switch(type) {
				case Session.REQ_TYPE_AUTH_REGISTER:
					method = new RegistrationMethod(i, mZaltaVan.getMethodSettings(ApplicationSettings.METHOD_REGISTRATION), this);
					break;
				case Session.REQ_TYPE_GEO:
					final String geoEndpoint;
					// Only the presence of the ARGS extra matters: with it the states list is
					// fetched, without it the countries list.
					if (i.hasExtra(Session.EXTRA_ARGS)) {
						geoEndpoint = ApplicationSettings.METHOD_GEO_STATES;
					} else {
						geoEndpoint = ApplicationSettings.METHOD_GEO_COUNTRIES;
					}
					method = new GeoListMethod(i, mZaltaVan.getMethodSettings(geoEndpoint), this);
					break;
				case Session.REQ_TYPE_COUNTS:
					method = new CountsMethod(i, mZaltaVan.getMethodSettings(ApplicationSettings.METHOD_COUNTS), this);
					break;
				case Session.REQ_TYPE_COUNTS_TIMER:
					method = new CountsMethod(i, mZaltaVan.getMethodSettings(ApplicationSettings.METHOD_PULL_COUNTS), this);
					break;
				case Session.REQ_TYPE_AUTH_FACEBOOK:
					method = new AuthenticateFacebookMethod(i, mZaltaVan.getMethodSettings(ApplicationSettings.METHOD_FACEBOOK_AUTHENTICATE), this);
					break;
				case Session.REQ_TYPE_CANCEL_REQUEST:
					synchronized (mLock) {
						// With args, a single request ID is cancelled. The search covers
						// pendingOps, then asyncOps, then lowPriorityOps, and stops at the first
						// match; the lifo stack and pendingAsyncOps are not searched.
						Bundle args = i.getBundleExtra(Session.EXTRA_ARGS);
						if (args != null) {
							String cancelRid = args.getString(REQUEST_CANCEL_ARG_CANCEL_RID);
							ApiMethod m = getMethodByKey(pendingOps, cancelRid);
							if (m != null) {
								Log.v(TAG, "Cancelling request '"+ cancelRid +"' from pending queue.");
								cancelOp(m, pendingOps, cancelRid);
							} else {
								m = asyncOps.get(cancelRid);
								if (m != null) {
									Log.v(TAG, "Cancelling request '"+ cancelRid +"' from async queue.");
									cancelOp(m, asyncOps, cancelRid);
								} else {
									m = getMethodByKey(lowPriorityOps, cancelRid);
									if (m != null) {
										Log.v(TAG, "Cancelling request '"+ cancelRid +"' from low-priority queue.");
										cancelOp(m, lowPriorityOps, cancelRid);
									}
								}
							}
						} else {
							// Without args, every queued and started method is cancelled. Any
							// whose cancel throws IllegalStateException is kept in its queue, and
							// its result still arrives later.
							ArrayList<MethodEntry> tempKeepers = new ArrayList<MethodEntry>();
							
							Iterator<MethodEntry> iter = pendingOps.iterator();
							while(iter.hasNext()) {
								MethodEntry entry = iter.next();
								ApiMethod m = entry.getValue();
								try {
									m.cancel();
									runningOps.remove(m);
								} catch(IllegalStateException e) {
									tempKeepers.add(entry);
								}
							}
							// Rebuilds the queue from the entries that survived, keeping their
							// order.
							pendingOps.clear();
							pendingOps.addAll(tempKeepers);
							
							HashMap<String, ApiMethod> tempKeeperMap = new HashMap<String, ApiMethod>();
							Iterator<Map.Entry<String, ApiMethod>> mapIter = pendingAsyncOps.entrySet().iterator();
							while(mapIter.hasNext()) {
								Map.Entry<String, ApiMethod> entry = mapIter.next();
								ApiMethod m = entry.getValue();
								try {
									m.cancel();
									runningOps.remove(m);
								} catch(IllegalStateException e) {
									tempKeeperMap.put(entry.getKey(), entry.getValue());
								}
							}
							pendingAsyncOps.clear();
							pendingAsyncOps.putAll(tempKeeperMap);
							
							
							tempKeeperMap.clear();
							mapIter = asyncOps.entrySet().iterator();
							while(mapIter.hasNext()) {
								Map.Entry<String, ApiMethod> entry = mapIter.next();
								ApiMethod m = entry.getValue();
								try {
									m.cancel();
									runningOps.remove(m);
								} catch(IllegalStateException e) {
									tempKeeperMap.put(entry.getKey(), entry.getValue());
								}
							}
							asyncOps.clear();
							asyncOps.putAll(tempKeeperMap);
							
							
							tempKeepers.clear();
							iter = lowPriorityOps.iterator();
							while(iter.hasNext()) {
								MethodEntry entry = iter.next();
								ApiMethod m = entry.getValue();
								try {
									m.cancel();
									runningOps.remove(m);
								} catch(IllegalStateException e) {
									tempKeepers.add(entry);
								}
							}
							lowPriorityOps.clear();
							lowPriorityOps.addAll(tempKeepers);
							tempKeepers.clear();
						}
					}
					
					// Returns without startOp; a cancel request is never queued itself.
					return;
				case Session.REQ_TYPE_QUEUE_DEPRIORITIZE:
					Log.d(TAG, "Deprioritizing remaining queue of methods");
					synchronized (mLock) {
						// Moved entries go behind the existing low-priority ones, keeping their
						// order.
						lowPriorityOps.addAll(pendingOps);
						pendingOps.clear();
					}
					
					// Lets a low-priority entry start at once if nothing serial is running.
					checkQueues(rid);
					
					return;
				case Session.REQ_TYPE_GET_SETTINGS:
					Log.d(TAG, "Looking up application settings");
					// The ARGS bundle is required here; a missing one throws NullPointerException.
					String url = i.getBundleExtra(Session.EXTRA_ARGS).getString("url");
					String authorization = i.getBundleExtra(Session.EXTRA_ARGS).getString("authorization");
	                method = new ApplicationSettingsMethod(i, ApplicationSettings.getSettingsRequestSettings(url, authorization), this);
	                break;
				default:
					Log.e(TAG, "Unknown API method (type=" + type + "); intent = " + i.toURI());
					//Send a blank callback result to give the activity owner a chance to see this
					Session.onServiceOperationComplete(i, 0, null, null, null);
					return;
			}
			
			// Every built method is filed and started through startOp.
			startOp(rid, method, async, lifo, priority);
		} else {
			Log.w(TAG, "onStart intent is NULL! Ignoring this");
		}
	}

	/**
	 * Cancels the passed method
	 */
	private synchronized void cancelOp( ApiMethod method,
										HashMap<String, ApiMethod> list,
										String ridKey) {
		// Cancels first. If that throws IllegalStateException, nothing is removed and no cancel
		// callback is sent, so the method carries on to onMethodComplete.
		try {
			method.cancel();
			runningOps.remove(ridKey);
			// The InterruptedException is never thrown; it only puts a stack trace into the log.
			Log.i(TAG, "Operation was canceled.", new InterruptedException().fillInStackTrace());
			Session.onServiceOperationCanceled(ridKey);
			
			if (list != null) {
				// Removes the key from the map the method was found in.
				list.remove(ridKey);
			}
		} catch(IllegalStateException e) {
			Log.w(TAG, "Unable to cancel operation, due to state requirements... Continue processing and ignore result.");
		}
	}
	
	/**
	 * Cancels the passed method
	 */
	private synchronized void cancelOp( ApiMethod method,
										LinkedList<MethodEntry> list,
										String ridKey) {
		try {
			method.cancel();
			runningOps.remove(ridKey);
			Log.i(TAG, "Operation was canceled.", new InterruptedException().fillInStackTrace());
			Session.onServiceOperationCanceled(ridKey);
			
			//Remove the method since it was found
			if (list != null) {
				// Removes the first entry whose key matches. The break stops the loop right after
				// the removal shifts the later indices.
				int c = list.size();
				for (int i=0; i<c; i++) {
					MethodEntry e = list.get(i);
					if (e.key.equals(ridKey)) {
						list.remove(i);
						break;
					}
				}
			}
		} catch(IllegalStateException e) {
			Log.w(TAG, "Unable to cancel operation, due to state requirements... Continue processing and ignore result.");
		}
	}
	
	/**
	 * Attempts to match the rid to an ApiMethod
	 * @param ops
	 * @param rid
	 * @return The {@link ApiMethod} if one exists, or null
	 */
	private synchronized ApiMethod getMethodByKey(LinkedList<MethodEntry> ops, String rid) {
		// A linear scan that returns the first matching entry's method. Null entries are skipped,
		// and null is returned when nothing matches.
		final int c = ops.size();
		for (int i=0; i<c; i++) {
			final MethodEntry e = ops.get(i);
			if (e != null && e.key.equals(rid)) {
				return e.value;
			}
		}
		return null;
	}
	
	/**
	 * Async lifo requests are pushed on lifoStack and other async requests go to pendingAsyncOps.
	 * Serial requests go to pendingOps when priority is 0 or above and to lowPriorityOps when it
	 * is negative; for example, priority -1 lands in lowPriorityOps.
	 */
	private void startOp(	String requestId,
							ApiMethod method,
							boolean async,
							boolean lifo,
							int priority) {
		synchronized (mLock) {
			if (async) {
				if (lifo) {
					Log.v(TAG, "Pushing lifo: " + requestId);
					lifoStack.push(new MethodEntry(requestId, method));
				} else {
					pendingAsyncOps.put(requestId, method);
				}
			} else if (priority >= 0) {
				pendingOps.add(new MethodEntry(requestId, method));
			} else if (priority < 0) {
				lowPriorityOps.add(new MethodEntry(requestId, method));
			}
		}
		
		//The pending operation will join the queue and start up soon
		checkQueues(null);
	}
	
	/**
	 * Typically a completed method should call this to make sure another method can start
	 * @param finishedRid
	 */
	private synchronized void checkQueues(String finishedRid) {
		// First drops finishedRid from the queues, then starts work in three steps: one lifo
		// entry, then pending async entries, then one serial entry if none is running. Both the
		// completion and the deprioritize paths rely on it to keep work moving.
		synchronized (mLock) {
			if (finishedRid != null) {
				pendingOps.remove(finishedRid);
				asyncOps.remove(finishedRid);
				pendingAsyncOps.remove(finishedRid);
				lowPriorityOps.remove(finishedRid);
				runningOps.remove(finishedRid);
			}
		}
	
		String k = null;
		
		synchronized (mLock) {
			//Start the top of the lifo stack if there is room for another async request
			if (!lifoStack.empty() && asyncOps.size() < MAX_ASYNC_OPERATIONS) {
				
				MethodEntry fe = lifoStack.pop();
				if (fe != null) {
					k = fe.getKey();
					final ApiMethod m = fe.getValue();
					Log.v(TAG, "Starting (lifo): " + k + ", " + m.getClass().getSimpleName());
					asyncOps.put(k, m);
					m.start();
				}
			}
			
			// Trimming happens after the pop, from the bottom. For example, 7 entries left after
			// the pop lose the 2 oldest, and each is reported to Session as cancelled.
			while(lifoStack.size() > MAX_LIFO_OPERATIONS) {
				MethodEntry fe = lifoStack.remove(0);
				if (fe != null) {
					Log.i(TAG, "Trimming size of lifo stack; discarding item: " + fe.getKey());
					// The cancel callback runs on its own thread, so Session is not called while
					// mLock is held.
					new Thread() {
						@Override
						public void run() {
							Session.onServiceOperationCanceled(fe.getKey());
						}
					}.start();
				}
			}
		}
		
		
		//Start pending async requests while there is room for them
		if (pendingAsyncOps.size() > 0 && asyncOps.size() < MAX_ASYNC_OPERATIONS) {
			// The size test above runs without the lock; the loop re-checks the limit while
			// holding it.
			synchronized (mLock) {
				Set<String> keys = pendingAsyncOps.keySet();
				Iterator<String> iter = keys.iterator();
				while(iter.hasNext() && asyncOps.size() < MAX_ASYNC_OPERATIONS) {
					k = iter.next();
					final ApiMethod m = pendingAsyncOps.get(k);
					//Remove through the iterator so the key set can still be walked
					iter.remove();
					asyncOps.put(k, m);
					Log.v(TAG, "Starting (async): " + k + ", " + m.getClass().getSimpleName());
					m.start();
				}
			}
		}
		
		synchronized (mLock) {
			// Serial requests run one at a time, so a running entry blocks both serial queues.
			if (runningOps.size() > 0) {
				if (finishedRid == null) {
					Log.v(TAG, "Another operation is currently running, waiting for it to finish before checking if anything else is queued.");
					Log.v(TAG, "Running request: " + runningOps.toString());
				}
				return;
			}
			
			try {
				MethodEntry e;
				
				// pendingOps always takes precedence over lowPriorityOps.
				if (pendingOps.size() > 0 && (e = pendingOps.remove(0)) != null) {
					// The key is recorded before start, so the catch below reports the right
					// request ID.
					runningOps.add(k = e.key);
					
					final ApiMethod m = e.value;
					Log.v(TAG, "Starting: " + e.key + ", " + m.getClass().getSimpleName());
					
					m.start();
				} else if (lowPriorityOps.size() > 0 && (e = lowPriorityOps.remove(0)) != null) {
					runningOps.add(k = e.key);
					
					final ApiMethod m = e.value;
					Log.v(TAG, "Starting (low): " + e.key + ", " + m.getClass().getSimpleName());
					
					m.start();
				}
			} catch (Throwable e) {
				// A failure while starting is reported as final, under the key of the method that
				// failed, which no longer holds the queue.
				runningOps.remove(k);
				Session.onServiceOperationFailed(this, k, e, true);
			}
		}
	}

	
	/**
	 * Network-type failures may be retried first, and a successful retry returns without touching
	 * the queues. Otherwise the request leaves the queues, the next one starts, and Session
	 * receives the result and any failure not yet handled. Timing stats are recorded for every
	 * call that does not return early.
	 */
	@Override
	public void onMethodComplete(ApiMethod object, Integer resultCode,
			String resultMsg, Object result, Throwable t) {
		
		if (result != null && result instanceof ApiError) {
			// An ApiError result is logged only; it is passed on to Session as a normal result.
			Log.w(TAG, "API method returned a non-fatal failure: " + ((ApiError)result).getMessage());
		}
		
		Intent i = object.getIntent();
		String rid = i.getStringExtra(Session.EXTRA_REQUEST_ID);
		
		// Retry applies to a NetworkError, or to an IOException whose code is 600 or above. For
		// example, an IOException with code 500 is not retried.
		if (t != null && (
				(t instanceof ApiMethod.NetworkError || (t instanceof IOException && resultCode >= 600))
			)) {
			Log.w(TAG, "Got exception: " + object.methodKey, t);
			
			if (object.canRetry()) {
				Log.w(TAG, "Retrying API method...");
				
				// When retry accepts, the same method will call back again later, so this call
				// ends here.
				if (object.retry()) {
					return;
				}
			}
		}
		
		if (!runningOps.contains(rid) && !asyncOps.containsKey(rid)) {
			//Method got a callback but we weren't expecting it
			Log.i(TAG, "Got method completion for a request that has been cancelled by the user: " + rid + ", " + object.getClass().getSimpleName());
			checkQueues(rid);
		} else {
			Log.d(TAG, "Complete: " + rid + ", " + object.getClass().getSimpleName());
			
			// Queues advance before Session's callback runs, so the next request starts without
			// waiting for it.
			checkQueues(rid);
			
			final long s = System.currentTimeMillis();
			
			//This network timeout indicates to the session that it should try to send another request, not load cache data
			if (!(t instanceof NetworkError) && 
					(!(object instanceof ApplicationSettingsMethod) || t == null)) {
				Session.onServiceOperationComplete(i, resultCode, resultMsg, result, t);
			}
			
			// Time spent in Session's completion callback, in ms. It stays unchanged when the
			// callback is skipped.
			object.callbackTime = System.currentTimeMillis() - s;
		}
		
		//Now report failures that were not handled yet
		if (t != null) {
			// An ApiError is reported as a final failure only when there is no result and no one
			// has handled it yet.
			if (result == null && t instanceof ApiError) {
				final ApiError ae = (ApiError) t;
				if (!ae.isHandled()) {
					Session.onServiceOperationFailed(this, rid, ae, true);
				}
			} else if (t instanceof ApiForceVerificationException) {
				final ApiForceVerificationException afve = (ApiForceVerificationException) t;
				if (!afve.isHandled()) {
					Session.onOperationForceVerification(this, rid, afve, object);
				}
			} else if (t instanceof ApiMaintenanceException) {
				final ApiMaintenanceException ame = (ApiMaintenanceException) t;
				if (!ame.isHandled()) {
					Session.onServiceOperationMaintenance(this, rid, ame, object);
				}
			} else if (t instanceof IOException) {
				final boolean isFinalStatus;
				
				// At 600 or above, the error is wrapped in a NetworkError whose message is
				// resultMsg, unless that message is "OK", in which case the exception's own
				// message is used. Whether it is final then depends on the method; codes below 600
				// are always final.
				if (resultCode >= 600) {
					final String s = "OK".equals(resultMsg) ? t.getMessage() : resultMsg;
					final NetworkError ne = new NetworkError(s, t);
					t = ne;
					isFinalStatus = object.areTimeoutsFatal();
				} else {
					isFinalStatus = true;
				}
				
				Session.onServiceOperationFailed(this, rid, t, isFinalStatus);
			}
		}
		
		// Times are converted from ms to seconds; for example, an executionTime of 2500 gives 2.5.
		ZaltaVan.getStats().add(object.methodKey,
				(float)object.executionTime / (1000),//sec
				(float)object.parseTime / (1000),//sec
				(float)object.callbackTime / (1000));//sec
		
		// Concatenation yields a usable log tag even if methodKey is null, in which case it reads
		// "null".
		String key = object.methodKey + "";
		
		Log.v(key, 	"Runtime stats (in sec): " +
					" Round-trip request: " + ((float)object.executionTime/1000) +
					"\n  - Remote Execution: " + object.remoteTime +
					"\n  Response parse time: " + ((float)object.parseTime/1000) + 
					"\n  Callbacks processing: " + ((float)object.callbackTime/1000) + "\n");	
	}
	
	@Override
	public void onMethodProgress(ApiMethod object, long sent, long avail, float progress) {
		// Progress is forwarded to Session unchanged.
		Session.onServiceMethodProgress(object, sent, avail, progress);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "onBind: " + intent);
		// Returning null means the service can only be started, not bound.
		return null;
	}
	
	@Override
	public void onLowMemory() {
		Log.v(TAG, "onLowMemory");
		super.onLowMemory();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start command goes through handleCommand before the flags are logged.
		handleCommand(intent, startId);
		
		if (flags != 0) {
			Log.v(TAG, "Got onStartCommand with flags: " + flags);
		}
		
		//We don't care for the START_NOT_STICKY or START_REDELIVER_INTENT
		return START_STICKY_COMPATIBILITY;
	}
	
	/**
	 * Pairs a request ID with its method for the list-based queues and the lifo stack. equals is
	 * not overridden, so entries compare by identity.
	 */
	private class MethodEntry implements Map.Entry<String, ApiMethod> {
		private String key;
		private ApiMethod value;
		
		public MethodEntry(String key, ApiMethod value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public ApiMethod getValue() {
			return value;
		}

		@Override
		public ApiMethod setValue(ApiMethod object) {
			value = object;
			return object;
		}
		
		@Override
		public String toString() {
			// Shows the method's class name, or "null" when no method is set.
			return key + ": " + (value == null ? "null" : value.getClass().getSimpleName());
		}
	}

}
