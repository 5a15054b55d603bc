/*
 * Constants for log levels and for the RTMP connection; BackgroundService passes the license key
 * to License.setKey and puts the SWF URL, hash and size into the NetConnection configuration
 * before connecting.
 */
package com.zaltavan.flock.internal;

public final class Settings {
	public final static int LOG_DEBUG = 0;
	public final static int LOG_WARNING = 1;
	public final static int LOG_ERROR = 2;
	public final static int logLevel = LOG_DEBUG;
	
	public static final String JUV_LICENSE_KEY = "JUV-LICENSE-KEY-PLACEHOLDER";
	
	public static final String SWF_URL = "http://canvas.bridge-host.example/static/Flash/MessageBridge.swf";
	public static final int SWF_SIZE = 12339;
	/**
	 * Thirty-two bytes, stored under the swfHash configuration key.
	 */
	public static final byte[] SWF_HASH = { (byte)0x00,(byte)0x06,(byte)0x30,(byte)0xB0,(byte)0xBD,(byte)0x3F,(byte)0x53,(byte)0xE4,(byte)0x27,(byte)0x94,(byte)0xC8,(byte)0xCE,(byte)0x8E,(byte)0xC1,(byte)0x54,(byte)0x15,(byte)0x01,(byte)0xAA,(byte)0x8A,(byte)0xB8,(byte)0x93,(byte)0xED,(byte)0x34,(byte)0x29,(byte)0xF0,(byte)0x80,(byte)0x33,(byte)0xCC,(byte)0x3A,(byte)0xC4,(byte)0xAE,(byte)0x96 };
}
