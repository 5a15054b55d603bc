/*
 * Prints each log entry as one line to a print stream, which defaults to standard output. The line
 * holds a level prefix, the message and any extra objects separated by commas. A throwable adds
 * its text and up to three stack frames.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

import java.io.PrintStream;

public final class PrintStreamLogger implements ILogger {

	private final PrintStream out;

	public PrintStreamLogger() {
		this(System.out);
	}

	public PrintStreamLogger(final PrintStream out) {
		this.out = out;
	}

	@Override
	public synchronized void log(
			final int priority,
			final String message,
			final Throwable throwable,
			final Object... objects)
	{
		// priority is used directly as an index into LEVEL, so it must lie within that array's
		// range.
		out.print(LEVEL[priority]);
		out.print(message);

		if (objects.length > 0) {
			out.print(" ");

			final int len = objects.length;

			for (int i = 0; i < len; ++i) {
				out.print(objects[i]);

				if (i < len - 1) {
					out.print(", ");
				}
			}
		}

		out.println();

		if (throwable != null) {
			synchronized (out) {
				out.println(throwable);

				final StackTraceElement[] stack = throwable.getStackTrace();

				// Caps the trace at three frames: a trace of ten frames prints three, and a trace
				// of two prints both.
				for (int i = 0, n = Math.min(3, stack.length); i < n; ++i) {
					out.print("\tat ");
					out.print(stack[i]);
					out.println();
				}
			}
		}

		out.flush();
	}
}
