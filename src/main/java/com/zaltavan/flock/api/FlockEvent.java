package com.zaltavan.flock.api;

/**
 * Identifies which status has changed when receiving notification through Flock.FlockEventListener.onFlockEvent().
 */
public enum FlockEvent {
	/**
	 * The order of these constants must match the numbers the background service sends.
	 */
	CONNECTION_FLOCK_ESTABLISHED,
	CONNECTION_FLOCK_CLOSED,
	CONNECTION_FLOCK_FAILED,

	CONNECTION_GAME_ESTABLISHED,
	CONNECTION_GAME_CLOSED,
	CONNECTION_GAME_FAILED,
	OPPONENT_FOUND,
	GAME_STARTS,
	OPPONENT_QUIT,
	NEW_MESSAGE,
	TURN_EXPIRED
}
