/*
 * API call that loads application settings: the constructor clears expectsPublicKey, timeouts are
 * reported as fatal, and the whole response is handed to ApplicationSettings.parseJSON together
 * with this method.
 */
package com.zaltavan.clay.service.api.methods;

import android.content.Intent;

import com.zaltavan.clay.service.api.ApplicationSettings;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

public class ApplicationSettingsMethod extends ApiMethod {

	public ApplicationSettingsMethod(final Intent intent, final ApplicationSettings.MethodSettings settings, final ApiMethodListener listener) {
		super(intent, settings, listener);
		
		expectsPublicKey = false;
	}

	@Override
	public boolean areTimeoutsFatal() {
		return true;
	}

	@Override
	protected void fixupThread(ApiClient client) {
		super.fixupThread(client);
	}
	
	@Override
	public Object parseResult(JsonParser parser) throws IOException,
			ApiError {
	    // Parsing is fully delegated, so the result's type is whatever parseJSON returns.
	    return ApplicationSettings.parseJSON(parser, this);
	}

}
