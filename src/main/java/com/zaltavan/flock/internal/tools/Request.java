/*
 * Holds one frame and serialises it as a varint type, a varint byte count and the payload's bytes
 * in the platform charset; a null payload gives an empty body.
 */
package com.zaltavan.flock.internal.tools;

import org.json.JSONObject;

public class Request {
	public int type = 0;
	public int length = 0;
	public JSONObject payload = null;
	
	public Request() {}
	
	public Request(int type) {
		this.type = type;
	}
	
	public Request(int type, JSONObject payload) {
		this.type = type;
		this.payload = payload;
		
		if (payload != null) {
			this.length = payload.toString().length();
		}
	}
	
	public byte[] encode() {
		byte [] _payload;
		if (payload != null) {
			_payload = payload.toString().getBytes();
		} else {
			_payload = "".getBytes();
		}
		byte [] _type = BinCalc.intToBase128varint(type);
		// The count is this byte length, not the length field; 300 encodes as 0x82 0x2C, with the
		// high bit set on every byte but the last.
		byte [] _len = BinCalc.intToBase128varint(_payload.length);
		
		byte [] result = new byte[_type.length + _len.length + _payload.length];
		
		// copy into result
		int pos = 0;
		for (byte v : _type) {
			result[pos++] = v;
		}
		for (byte v : _len) {
			result[pos++] = v;
		}
		for (byte v : _payload) {
			result[pos++] = v;
		}
		
		return result;
	}
}
