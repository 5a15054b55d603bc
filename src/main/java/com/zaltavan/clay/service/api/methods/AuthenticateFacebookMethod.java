/*
 * API call for Facebook sign-in that adds only parsing to ApiMethod: the response is turned into a
 * FacebookAuthResult by FacebookAuthResult.parseJson, which is also given this method.
 */
package com.zaltavan.clay.service.api.methods;

import android.content.Intent;

import com.zaltavan.clay.service.api.ApplicationSettings;
import com.zaltavan.clay.service.api.FacebookAuthResult;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class AuthenticateFacebookMethod extends ApiMethod {

	public AuthenticateFacebookMethod(final Intent intent, final ApplicationSettings.MethodSettings settings, final ApiMethodListener listener) {
		super(intent, settings, listener);
	}

	@Override
	public FacebookAuthResult parseResult(JsonParser jp) throws JsonParseException, IOException, ApiError {
		return FacebookAuthResult.parseJson(jp, this);
	}

}
