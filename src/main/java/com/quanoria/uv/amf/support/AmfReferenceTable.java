package com.quanoria.uv.amf.support;

import com.quanoria.uv.amf.ReferenceTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Reference tables kept in lists. AMF0 has only object references; AMF3 also has string and
 * trait references.
 */
public final class AmfReferenceTable implements ReferenceTable {
	/**
	 * Only reported through isAmf3. All three tables are kept either way.
	 */
	private final boolean amf3;
	private final List<Object> objects = new ArrayList<Object>();
	private final List<Object> strings = new ArrayList<Object>();
	private final List<Object> traits = new ArrayList<Object>();

	public AmfReferenceTable(final boolean amf3) {
		this.amf3 = amf3;
	}

	public boolean isAmf3() {
		return amf3;
	}

	private List<Object> table(final int table) {
		switch (table) {
		case OBJECTS:
			return objects;
		case STRINGS:
			return strings;
		case TRAITS:
			return traits;
		default:
			throw new IllegalArgumentException("No reference table " + table);
		}
	}

	/**
	 * Synchronized so that adds from different threads never get the same index.
	 */
	@Override
	public synchronized int add(final int table, final Object value) {
		final List<Object> list = table(table);
		list.add(value);
		// Indices start at 0 and follow the order of adds.
		return list.size() - 1;
	}

	@Override
	public synchronized Object get(final int table, final int index) {
		final List<Object> list = table(table);
		// A bad index in the data is reported together with its table id.
		if (index < 0 || index >= list.size()) {
			throw new IllegalArgumentException("No reference " + index + " in table " + table);
		}
		return list.get(index);
	}

	@Override
	public synchronized void set(final int table, final int index, final Object value) {
		// Setting an index that was never added throws IndexOutOfBoundsException from the list.
		table(table).set(index, value);
	}

	@Override
	public synchronized void clear() {
		objects.clear();
		strings.clear();
		traits.clear();
	}
}
