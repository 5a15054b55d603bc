/*
 * Wraps android.util.Log. Each level method cuts the tag to its first 22 characters when the tag's
 * trimmed length exceeds 22. It then asks isLoggable and prefixes the message through
 * getFormattedMessage before calling the platform method of the same name. isLoggable returns true
 * without consulting the stored level, so every call goes on to the platform log.
 */
package com.zaltavan.clay.utils;

import android.text.TextUtils;

/**
 * Log wrapper that truncates tags to 22 characters
 */
public final class Log {
	private static final boolean forceLog = true;
	
	/**
	 * Mirror the android.util.Log priorities; each level method passes one of these to isLoggable.
	 */
	public static final int DEBUG = android.util.Log.DEBUG;
	public static final int VERBOSE = android.util.Log.VERBOSE;
	public static final int INFO = android.util.Log.INFO;
	public static final int WARN = android.util.Log.WARN;
	public static final int ERROR = android.util.Log.ERROR;
	
	/**
	 * Bit flags, one per level, to be ORed into a mask. LEVEL_DEVELOPMENT combines all five into
	 * 0x001F, while LEVEL_PRODUCTION keeps only the error bit 0x0010.
	 */
	public static final short LEVEL_VERBOSE = 0x0001;
	public static final short LEVEL_DEBUG = 0x0002;
	public static final short LEVEL_INFO = 0x0004;
	public static final short LEVEL_WARN = 0x0008;
	public static final short LEVEL_ERROR = 0x0010;
	public static final short LEVEL_PRODUCTION = LEVEL_ERROR;
	public static final short LEVEL_DEVELOPMENT = LEVEL_VERBOSE | LEVEL_DEBUG | LEVEL_INFO | LEVEL_WARN | LEVEL_ERROR;
	
	/**
	 * Holds the mask given to setLevel; it starts as the production mask, which has only the error
	 * bit.
	 */
	private static int level = LEVEL_PRODUCTION;
	public static void setLevel(int level) { Log.level = level; }

	/**
	 * Statically claims that anything is loggable.
	 */
	public static boolean isLoggable(String tag, int level) {
		// Ignores both the tag and the level.
		return true;
	}
		
	/**
	 * The private constructor blocks instances; the class is used only through its static methods.
	 */
	private Log() {}
	
	public static final void v(String tag, final String msg) {
		// The check uses the trimmed length but the cut is made on the raw string. A 30-character
		// tag keeps characters 0 to 21. A 20-character tag with 5 trailing spaces has a trimmed
		// length of 20, so it is passed on uncut with all 25 characters.
		if (TextUtils.getTrimmedLength(tag) > 22)
			tag = tag.substring(0, 22);
		if (isLoggable(tag, VERBOSE))
			android.util.Log.v(tag, getFormattedMessage(msg));
	}
	
	/**
	 * Same tag handling as the two-argument form, with the throwable passed on so its stack trace
	 * is logged.
	 */
	public static final void v(String tag, final String msg, final Throwable tr) {
		if (TextUtils.getTrimmedLength(tag) > 22)
			tag = tag.substring(0, 22);
		if (isLoggable(tag, VERBOSE))
			android.util.Log.v(tag, getFormattedMessage(msg), tr);
	}
		
	/**
	 * The debug, info, warn and error pairs below repeat the verbose logic and differ only in the
	 * priority and the platform method they call.
	 */
	public static final void d(String tag, final String msg) {
		if (TextUtils.getTrimmedLength(tag) > 22)
			tag = tag.substring(0, 22);
		if (isLoggable(tag, DEBUG))
			android.util.Log.d(tag, getFormattedMessage(msg));
	}
	
	public static final void d(String tag, final String msg, final Throwable tr) {
		if (TextUtils.getTrimmedLength(tag) > 22)
			tag = tag.substring(0, 22);
		if (isLoggable(tag, DEBUG))
			android.util.Log.d(tag, getFormattedMessage(msg), tr);
	} 

	public static final void i(String tag, final String msg) {
		if (TextUtils.getTrimmedLength(tag) > 22)
			tag = tag.substring(0, 22);
		if (isLoggable(tag, INFO))
			android.util.Log.i(tag, getFormattedMessage(msg));
	}
	
	public static final void i(String tag, final String msg, final Throwable tr) {
		if (TextUtils.getTrimmedLength(tag) > 22)
			tag = tag.substring(0, 22);
		if (isLoggable(tag, INFO))
			android.util.Log.i(tag, getFormattedMessage(msg), tr);
	} 
	
	public static final void w(String tag, final String msg) {
		if (TextUtils.getTrimmedLength(tag) > 22)
			tag = tag.substring(0, 22);
		if (isLoggable(tag, WARN))
			android.util.Log.w(tag, getFormattedMessage(msg));
	}
	
	public static final void w(String tag, final String msg, final Throwable tr) {
		if (TextUtils.getTrimmedLength(tag) > 22)
			tag = tag.substring(0, 22);
		if (isLoggable(tag, WARN))
			android.util.Log.w(tag, getFormattedMessage(msg), tr);
	}
	
	public static final void e(String tag, final String msg) {
		if (TextUtils.getTrimmedLength(tag) > 22)
			tag = tag.substring(0, 22);
		if (isLoggable(tag, ERROR))
			android.util.Log.e(tag, getFormattedMessage(msg));
	}
	
	public static final void e(String tag, final String msg, final Throwable tr) {
		if (TextUtils.getTrimmedLength(tag) > 22)
			tag = tag.substring(0, 22);
		if (isLoggable(tag, ERROR))
			android.util.Log.e(tag, getFormattedMessage(msg), tr);
	}
	
	/**
	 * Every message written through this wrapper gets the same prefix. A null msg becomes the text
	 * null after the prefix, by string concatenation.
	 */
	private static final String getFormattedMessage(String msg) {
		return "mybLog: " + msg;
	}
}
