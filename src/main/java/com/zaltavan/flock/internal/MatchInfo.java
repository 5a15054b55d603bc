package com.zaltavan.flock.internal;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Use this to make a "bundle" of the info we want to pass to the server over the socket.
 * This is pretty lazy, but it helps.
 */
public class MatchInfo {
	/**
	 * info is the payload that joinGame sends with request type 10. username and gameId are kept
	 * beside it.
	 */
	public JSONObject info;
	public String username;
	public String gameId;
	
	public MatchInfo(String game_id, String username, int gender, int age, int opp_gender, int opp_age_min, int opp_age_max) throws JSONException {
		this.username = username;
		this.gameId = game_id;
		info = new JSONObject()
				.put("game_id",		game_id)
				.put("username",	username)
				.put("gender", 		gender)
				.put("age", 		age)
				.put("opp_gender",	opp_gender)
				.put("opp_age_min",	opp_age_min)
				.put("opp_age_max",	opp_age_max);
		}
}
