package com.zaltavan.clay.binding;

import android.location.Location;

import com.zaltavan.clay.service.api.FacebookAuthResult;
import com.zaltavan.clay.service.api.MobileCounts;
import com.zaltavan.clay.service.api.methods.ApiMethod;
import com.zaltavan.clay.service.api.methods.GeoListMethod;

import java.util.ArrayList;

/**
 * Base class of no-op callbacks for session events; subclasses override only the events they care
 * about. Every method here does nothing, and the boolean ones return false.
 */
public class SessionListener {

	public void onMethodCanceled(String id) { }

	/**
	 * Completion callbacks share one shape: the method id and type identify the request, and
	 * result or error carries the outcome.
	 */
	public void onLoginComplete(Session session, String methodId, Integer methodType, Boolean result, Throwable error) { }
	public void onFacebookAuthComplete(Session session, String methodId, Integer methodType, FacebookAuthResult result, Throwable error) { }
	public void onLocationChanged(Session session, String methodId, Integer methodType, Location result, Throwable error) { }
	public void onLogoutComplete(Session session) { }
	/**
	 * isStateList tells the receiver which kind of geo list the entries in result belong to.
	 */
	public void onGeoComplete(Session session, String methodId, Integer methodType, boolean isStateList, ArrayList<GeoListMethod.GeoEntry> result, Throwable error) { }
	public void onProfileCountsComplete(Session session, String methodId, Integer methodType, MobileCounts result, Throwable error) { }
	public void onRegisterComplete(Session session, String methodId, Integer methodType, Object result, Throwable error) { }
	public void onRequestComplete(String methodId) { }
	public void onRequestStart(String methodId) { }
	public void onSettingsComplete(Throwable error) { }
	public void onLoggedOut(Session session, boolean expected) { }

	public void onSessionServiceConnected() { }
	public void onSessionServiceDisconnected() { }
	
	/**
	 * Called when an error occurs that could not be handled or requires
	 * immediate notification.
	 * 
	 * @param t Throwable that caused the issue
	 * @param fatal Whether this is the final notification for the error
	 * 
	 * @return Whether or not you handled it
	 */
	public boolean onFatalError(Throwable t, boolean fatal) { return false; }

	/**
	 * Called when the server has requested that the user go through some sort of verification process.
	 * 
	 * @param error The server error that demands the verification
	 * 
	 * @return Whether or not you handled it
	 */
	public boolean onForceVerification(Throwable error) { return false; }
	
	/**
	 * Default ignores progress; transferred and toTransfer are byte counts and percent is derived
	 * from them.
	 */
	public void onMethodProgress(ApiMethod method, long transferred, long toTransfer, float percent) { }
}
