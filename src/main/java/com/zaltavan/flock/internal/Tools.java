package com.zaltavan.flock.internal;

import android.util.Log;

import com.zaltavan.flock.internal.tools.MD5;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class exists so i can keep a bit of cleanliness in my code, and
 * hopefully, gather all the things which may need to be platform specific
 * in the future.
 *
 */
public final class Tools {
	/**
	 * Will start logging everything you give with the {@link Log#v(String tag, String message)} function.
	 * This prevents from have to change all the logs if the actual logging system needs to be changed.
	 */
	public static void logInfo(String TAG, String message) {
		Log.v(TAG, message);
	}
	
	/**
	 * Used for error logging.
	 */
	public static void logError(String TAG, String message) {
		Log.e(TAG, message);
	}
	
	/*
	 * Logs the message using the logInfo function
	 */
	public static void log(String TAG, String message) {
		// Always logs at verbose level, the same as logInfo.
		logInfo(TAG, message);
	}

	/*
	 * Returns the MD5 of s. Returns null if failed.
	 */
	public static String md5(String s)
	{
	    final MD5 md5 = new MD5();
	    
		try {
			md5.Update(s, null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		// Returns null if the encoding is unsupported.
		return md5.asHex();
	}
	
	/**
	 * Fetches the given url and returns its source.
	 */
	public static String fetchUrl(String url) throws MalformedURLException, IOException {
		URL targetUrl = new URL(url);
		// Uses the platform default charset. readLine drops line terminators, so "a\nb" comes back
		// as "ab".
		BufferedReader in = new BufferedReader(new InputStreamReader(targetUrl.openStream()));
		
	    String str;
	    String buffer = "";
	    
	    try {
		    while ((str = in.readLine()) != null) {
		    	buffer += str;
	    	}
	    } finally {
		    in.close();
	    }
	    
	    return buffer;
	}
	
	private final static String HEX = "0123456789ABCDEF";

	/**
	 * Two uppercase characters per byte, e.g. {0x0A, (byte)0xFF} gives "0AFF". A null array gives
	 * "".
	 */
	private static String toHex(byte[] buf) {
		
		if (buf == null) {
			return "";
		}

        StringBuffer result = new StringBuffer(2 * buf.length);
        
        for (int i = 0; i < buf.length; i++) {
        	appendHex(result, buf[i]);
        }
        
        return result.toString();
	}
	
	private static void appendHex(StringBuffer sb, byte b) {
		// Masking with 0x0f drops the sign extension of b >> 4, so (byte)0xFF indexes 15 and 15.
		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}
}
