package com.quanoria.uv.protocol.command;

import java.util.Map;

/**
 * A command that wants an answer: its transaction id and, once answered, the result, or the
 * status the peer sent in its place.
 */
public class Invocation extends Command {
	public final int id;
	public Object result;
	public Map<String, Object> status;

	public Invocation(final int id, final String name, final Object... arguments) {
		super(name, arguments);
		this.id = id;
	}

	@Override
	public boolean equals(final Object object) {
		// super.equals has already checked the class, so this cast cannot fail.
		return super.equals(object) && id == ((Invocation) object).id;
	}

	@Override
	public int hashCode() {
		// Equal invocations share an id, so hashing by id agrees with equals; id 0 falls back to
		// the name hash.
		return id == 0 ? super.hashCode() : id;
	}
}
