/*
 * Parses a counts response into a MobileCounts. The constructor decides whether the call is a
 * polling request, which is marked by a "since" entry in the intent's ARGS bundle, and parseResult
 * copies that flag into the result. The six integer counts are read for every request. The six
 * hasNew booleans are read only when polling. Every other field goes to commonParse, and on a
 * non-polling request that includes the booleans.
 */
package com.zaltavan.clay.service.api.methods;

import android.content.Intent;
import android.os.Bundle;

import com.zaltavan.clay.service.api.ApplicationSettings;
import com.zaltavan.clay.service.api.MobileCounts;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class CountsMethod extends ApiMethod {

	/**
	 * Set once in the constructor and only read during parsing; it stays false unless the ARGS
	 * bundle holds a "since" key.
	 */
	private boolean isPollingRequest = false;
	
	public CountsMethod(final Intent intent, final ApplicationSettings.MethodSettings settings, final ApiMethodListener listener) {
		super(intent, settings, listener);
		
		Bundle args = intent.getBundleExtra("com.zaltavan.clay.extra.ARGS");
		// A missing bundle is treated like one without "since", so the request stays non-polling.
		if (args != null && args.containsKey("since"))
		{
		    isPollingRequest = true; 
		}
	}

	@Override
	public MobileCounts parseResult(JsonParser jp) throws JsonParseException, IOException, ApiError {
		MobileCounts myCounts = new MobileCounts();
		myCounts.isPollingRequest = isPollingRequest;
		
		String fieldname;
		// Each pass handles one field, and the loop ends at the closing brace of the response
		// object.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
            fieldname = jp.getCurrentName();

            // Steps from the field name onto its value, so the getters below and commonParse all
            // see the parser positioned on the value.
            jp.nextToken();
            // Each matched branch continues the loop, so a field that is handled here is never
            // also passed to commonParse.
            if ("profileViews".equals(fieldname)) {
                myCounts.setProfileViewsCount(jp.getIntValue());
                continue;
            } else if ("friendRequests".equals(fieldname)) {
                myCounts.setFriendRequestsCount(jp.getIntValue());
                continue;
            } else if ("messages".equals(fieldname)) {
                myCounts.setMessagesCount(jp.getIntValue());
                continue;
            } else if ("notifications".equals(fieldname)) {
                myCounts.setNotificationsCount(jp.getIntValue());
                continue;
            } else if ("askMeAnswers".equals(fieldname)) {
                myCounts.setAskMeAnswersCount(jp.getIntValue());
                continue;
            } else if ("askMeQuestions".equals(fieldname)) {
                myCounts.setAskMeQuestionsCount(jp.getIntValue());
                continue;
            }
            
            // Example: with no "since" argument, "hasNewMessages": true falls through to
            // commonParse and hasNewMessages keeps its default.
            if (isPollingRequest)
            {
            	if ("hasNewAskMeAnswers".equals(fieldname)) {
            		myCounts.hasNewAskMeAnswers = jp.getBooleanValue();
                    continue;
                } else if ("hasNewAskMeQuestions".equals(fieldname)) {
                	myCounts.hasNewAskMeQuestions = jp.getBooleanValue();
                    continue;
                } else if ("hasNewFriendRequests".equals(fieldname)) {
                	myCounts.hasNewFriendRequests = jp.getBooleanValue();
                    continue;
                } else if ("hasNewMessages".equals(fieldname)) {
                	myCounts.hasNewMessages = jp.getBooleanValue();
                    continue;
                } else if ("hasNewNotifications".equals(fieldname)) {
                	myCounts.hasNewNotifications = jp.getBooleanValue();
                    continue;
                } else if ("hasNewProfileViews".equals(fieldname)) {
                	myCounts.hasNewProfileViews = jp.getBooleanValue();
                    continue;
                }
            }

            commonParse(fieldname, jp);
        }

		return myCounts;
	}
	

}
