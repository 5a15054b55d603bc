package com.quanoria.uv.protocol.command;

import java.util.Arrays;

/** A named command with its arguments. */
public class Command {
	public final String name;
	public final Object[] arguments;

	public Command(final String name, final Object... arguments) {
		this.name = name;
		this.arguments = arguments;
	}

	@Override
	public boolean equals(final Object object) {
		// getClass must match exactly, so a Message never equals a plain Command with the same
		// name and arguments.
		return object != null && object.getClass() == getClass() && name.equals(((Command) object).name)
				&& Arrays.deepEquals(arguments, ((Command) object).arguments);
	}

	@Override
	public int hashCode() {
		// Only the name is hashed; equal commands share a name, so this agrees with equals.
		return name.hashCode();
	}
}
