/*
 * Parses the registration response: the boolean "result" field becomes the return value, and every
 * other field goes to commonParse.
 */
package com.zaltavan.clay.service.api.methods;

import android.content.Intent;

import com.zaltavan.clay.service.api.ApplicationSettings;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class RegistrationMethod extends ApiMethod {

	public RegistrationMethod(final Intent intent, final ApplicationSettings.MethodSettings settings, final ApiMethodListener listener) {
		super(intent, settings, listener);
	}
	
	@Override
	public Object parseResult(JsonParser jp) throws JsonParseException, IOException, ApiError {
		String fieldname;
        // Stays null when the response has no "result" field, so callers get null rather than
        // false; a repeated "result" field overwrites the earlier value.
        Boolean result = null;
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            fieldname = jp.getCurrentName();
            jp.nextToken();
            
            if ("result".equals(fieldname))
            {
            	result = Boolean.valueOf(jp.getBooleanValue());
            }
            else {
                commonParse(fieldname, jp);
            }
        }

        return result;
	}

}
