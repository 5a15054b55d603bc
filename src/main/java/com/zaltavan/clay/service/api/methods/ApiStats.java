/*
 * Queues per-method timing figures and the latest memory readings, and serialises them into a
 * compact JSON string for a request header. add and clear change the queue under a lock on the
 * list, and toHeader takes the same lock to write and then remove the oldest entries, so newer
 * entries wait for later calls. The memory values are plain fields that setMemory overwrites.
 */
package com.zaltavan.clay.service.api.methods;

import com.zaltavan.clay.utils.Log;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

public class ApiStats {

	private static final String TAG = "ApiStats";
	
	/**
	 * The loop in toHeader uses <=, so up to MAX_STATS_PER_REQUEST + 1, that is six, entries go
	 * out per header.
	 */
	protected static final int MAX_STATS_PER_REQUEST = 5;
	
	private static class MethodStats {
		
		String key;
		float roundTrip;
		float parse;
		float callback;
		
		public MethodStats(String key, float roundTrip, float parse, float callback) {
			this.key = key;
			this.roundTrip = roundTrip;
			this.parse = parse;
			this.callback = callback;
		}
	}
	
	private ArrayList<MethodStats> methods = new ArrayList<MethodStats>();
	private JsonFactory jsonFactory = new JsonFactory();
	private long memUsed;
	private long memTotal;

	public void add(String key, float roundTrip, float parse, float callback) {
		// Entries without a key are dropped.
		if (key == null || "".equals(key)) {
			return;
		}
		synchronized(methods) {
			methods.add(new MethodStats(key, roundTrip, parse, callback));
		}
	}
	

	public long getMemUsed() {
		return memUsed;
	}
	
	public void setMemory(long memUsed, long memTotal) {
		this.memUsed = memUsed;
		this.memTotal = memTotal;
		
		// Shown in whole mebibytes by integer division; a memTotal of 0 makes the percentage
		// division throw ArithmeticException.
		Log.d(TAG, "**** MEMORY usage: " + memUsed / 1024 / 1024 + " / " + memTotal / 1024 / 1024 + " => " + 100 * memUsed / memTotal + "%");
	}


	public String toHeader() {
		JsonGenerator g;
		StringWriter sw = new StringWriter(128);
		try {
			g = jsonFactory.createJsonGenerator(sw);
			g.writeStartObject();
			g.writeArrayFieldStart("methods");
			synchronized (methods) {
				int c = methods.size();
				int i;
				// With 8 entries queued, indices 0–5 are written; at 5, i becomes 6 and the loop
				// breaks, i-- gives 5, and indices 5 down to 0 are removed, leaving 2. With 3
				// entries, the loop ends at i=3 and indices 2 to 0 are removed. With none, i
				// becomes -1 and nothing is removed.
				for (i = 0; i < c && i <= MAX_STATS_PER_REQUEST; i++) {
					MethodStats ms = methods.get(i);
					g.writeStartObject();
					g.writeStringField("key", ms.key);
					g.writeNumberField("roundTrip", ms.roundTrip);
					g.writeNumberField("parse", ms.parse);
					g.writeNumberField("callback", ms.callback);
					g.writeEndObject();
					if (i >= MAX_STATS_PER_REQUEST) {
						// Count the entry just written so it is removed as well
						i++;
						break;
					}
				}
				i--;
				// Removing from the highest index down keeps the lower indices valid while
				// removing.
				for (; i >= 0; i--) {
					methods.remove(i);
				}
			}
			g.writeEndArray();
			g.writeNumberField("memUsed", memUsed);
			g.writeNumberField("memTotal", memTotal);
			
			g.writeEndObject();
			
			g.close();
			
			return sw.toString();
		} catch (IOException e) {
			e.printStackTrace();
			// Entries removed before the failure are not restored.
			return null;
		}
		
	}

	public void clear() {
		synchronized (methods) {
			methods.clear();
		}
	}

}
