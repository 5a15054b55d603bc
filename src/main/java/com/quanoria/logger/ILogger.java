package com.quanoria.logger;

/** A log sink. */
public interface ILogger {
	int DEBUG = 0;
	int INFO = 1;
	int WARNING = 2;
	int ERROR = 3;

	/** The label printed before a message, by priority. */
	String[] LEVEL = { "DEBUG: ", "INFO: ", "WARNING: ", "ERROR: " };

	/** Logs the message, the objects after it and the throwable, when there is one. */
	void log(int priority, String message, Throwable throwable, Object... objects);
}
