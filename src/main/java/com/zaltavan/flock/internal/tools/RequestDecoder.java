/*
 * Accumulates bytes in a growable buffer and cuts complete frames off its front, each frame being
 * a varint type, a varint length and that many payload bytes parsed as JSON. Both update methods
 * append the new bytes and then call _update. _update keeps decoding until no full frame remains,
 * and it returns null rather than an empty list when none was found. Partial frames stay buffered
 * for the next call, and clear discards them.
 */
package com.zaltavan.flock.internal.tools;

import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestDecoder {
	
	private ByteArrayBuffer bytebuffer = new ByteArrayBuffer(0);
	private byte[] _bytebuffer;
	
	private int _decode_lastpos = 0;
	
	public RequestDecoder() {}
	
	public ArrayList<Request> update(byte [] newstuff) {
		for (byte v : newstuff) {
			bytebuffer.append(v);
		}
		
		return _update();
	}
	
	public ArrayList<Request> update(byte newstuff) {
		bytebuffer.append(newstuff);
		
		return _update();
	}
	
	private ArrayList<Request> _update() {
		Request request;
		ArrayList<Request> out = new ArrayList<Request>();
		
		do {
			request = decode();
			if (request != null) {
				out.add(request);
			} else { 
				if (out.size() == 0) {
					return null;
				}
			}
		} while (request != null);
	
		return out;
	}
	
	private Request decode() {
		Request r = new Request();
		_bytebuffer = bytebuffer.toByteArray();
		// Each attempt reparses from the start of a fresh copy, so a short buffer leaves the state
		// unchanged when null is returned.
		_decode_lastpos = 0;
		
		try {
			r.type = _readNextVarint();
			r.length = _readNextVarint();
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
		
		// A zero length leaves payload null and consumes only the header.
		if (r.length > 0) {
			String s;
			try {
				s = _getRequest(r.length);
				r.payload = new JSONObject(s);
			} catch (IndexOutOfBoundsException e) {
				return null;
			} catch (JSONException e) {
				// The frame is complete, so it is dropped below and decoding goes on after it.
				e.printStackTrace();
				r = null;
			}
		}
		
		/* shrink buffer */
		byte [] b = bytebuffer.toByteArray();
		// Only bytes from _decode_lastpos on are kept, so the frame just read, or the bad one
		// skipped, leaves the buffer.
		bytebuffer = new ByteArrayBuffer(b.length);
		for (int i = _decode_lastpos; i < b.length; i++) {
			bytebuffer.append(b[i]);
		}
		
		return r != null ? r : decode();
	}
	
	public void clear() {
		bytebuffer = new ByteArrayBuffer(0);
	}
	
	/* ### HELPER FUNCTIONS ### */
	private int _readNextVarint() throws IndexOutOfBoundsException {
		if (_bytebuffer.length == 0) {
			throw new IndexOutOfBoundsException();
		}
		
		int result = 0;
		boolean isLastLengthByte = false;
		
		while (!isLastLengthByte) {
			if (_decode_lastpos == _bytebuffer.length) {
				throw new IndexOutOfBoundsException();
			}
			
			byte cur_byte = _bytebuffer[_decode_lastpos++];
			
			if ((cur_byte & 128) == 128) { // get next byte
				cur_byte = (byte) (cur_byte & (~ 128)); // remove first bit
				result = result | cur_byte; // add bytes
				// Groups arrive most significant first: for 0x82 0x2C, the first byte gives 2,
				// which is shifted to 256, and then 256 | 44 = 300.
				result = result << 7; // shift left
			} else {
				result = result | cur_byte; // add last byte
				isLastLengthByte = true; // stop adding bytes
			}
		}
		
		return result;
	}
	
	private String _getRequest(int request_length) throws IndexOutOfBoundsException {
		if (_decode_lastpos + request_length > _bytebuffer.length) {
			throw new IndexOutOfBoundsException();
		}
		
		byte r[] = new byte[request_length];
		
		for (int i = 0; i < request_length; i++) {
			r[i] = _bytebuffer[_decode_lastpos++];
		}
		
		return new String(r);
	}
}
