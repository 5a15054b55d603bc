package com.quanoria.uv.protocol.command;

/** A command that wants no answer. */
public class Message extends Command {
	/**
	 * A Message equals only another Message with the same name and arguments.
	 */
	public Message(final String name, final Object... arguments) {
		super(name, arguments);
	}
}
