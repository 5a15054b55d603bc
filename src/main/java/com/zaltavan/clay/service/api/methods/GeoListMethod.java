/*
 * Fetches a list of id and name pairs and returns it sorted by name. parseResult walks the
 * response object and reads each element of the "data" array into a GeoEntry. Elements lacking an
 * id or a name are dropped, and every other top-level field goes to commonParse. GeoEntry is both
 * a Map.Entry and a Comparable, so the list can be sorted with Collections.sort.
 */
package com.zaltavan.clay.service.api.methods;

import android.content.Intent;

import com.zaltavan.clay.service.api.ApplicationSettings;
import com.zaltavan.clay.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GeoListMethod extends ApiMethod {

	public static class GeoEntry implements Map.Entry<Integer, String>, Comparable<GeoEntry> {
		
		Integer id;
		String name;
		
		public GeoEntry(Integer key, String val)
		{
			this.id = key;
			this.name = val;
		}
		
		@Override
		public Integer getKey() {
			return id;
		}

		@Override
		public String getValue() {
			return name;
		}

		@Override
		public String setValue(String object) {
			String old = name;
			name = object;
			return old;
		}

		/**
		 * Orders by name only, case-sensitively through String.compareTo, so "Zed" sorts before
		 * "apple". Entries with equal names compare as equal whatever their ids.
		 */
		@Override
		public int compareTo(GeoEntry another) {
			return this.name.compareTo(another.name);
		}
		
		/**
		 * Widens the stored int id to long; entries built by parseResult always have an id.
		 */
		public long getId() {
			return id.intValue();
		}
		
		public String toString() {
			return name;
		}
		
	}
	
	
	public GeoListMethod(final Intent intent, final ApplicationSettings.MethodSettings settings, final ApiMethodListener listener) {
		super(intent, settings, listener);
	}
	
	/**
	 * Country id of the United States; the registration form asks for its states.
	 */
	public static final int COUNTRY_US = 1;
	
	@Override
	public ArrayList<GeoEntry> parseResult(JsonParser jp) throws IOException,
			ApiError {
		ArrayList<GeoEntry> entries = new ArrayList<GeoEntry>();

        String fieldname;
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            fieldname = jp.getCurrentName();

            jp.nextToken();
            
            // Only an array under "data" is read as entries; a "data" field holding anything else
            // goes to commonParse.
            if ("data".equals(fieldname) && jp.getCurrentToken() == JsonToken.START_ARRAY)
            {
            	while(jp.nextToken() != JsonToken.END_ARRAY)
            	{
            		// Reset for each element, so a field cannot carry over from the previous
            		// element.
            		Integer id = null;
            		String name = null;
            		while(jp.nextToken() != JsonToken.END_OBJECT)
            		{
            			fieldname = jp.getCurrentName();
            			// Unknown fields inside an element are skipped with skipChildren, which
            			// also steps over nested objects or arrays.
            			jp.nextToken();
            			if ("id".equals(fieldname))
            				id = jp.getIntValue();
            			else if ("name".equals(fieldname))
            				name = jp.getText();
            			else
            				jp.skipChildren();
            		}
            		
            		// Example: [{"id":5,"name":"Ohio"},{"id":6}] yields one entry; the second
            		// element is only logged.
            		if (id == null || name == null)
            		{
            			Log.v(TAG, "Got to end of object in array, without both id & name: " + id + ", " + name);
            		}
            		else
            		{
            			GeoEntry entry = new GeoEntry(id, name);
            			entries.add(entry);
            		}
            		
            	}
            }
            else
            	commonParse(fieldname, jp);


        }
		
        if (entries == null)
        	Log.v(TAG, "Got NO results.");
        else
        	Log.v(TAG, "Got " + entries.size() + " results");
        
        // Sorts by name through GeoEntry.compareTo; an empty list is returned empty.
        Collections.sort(entries);
		return entries;
	}
}
