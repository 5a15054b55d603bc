package com.quanoria.uv.amf;

/**
 * The reference tables of one AMF message: objects, strings and traits, each indexed in the
 * order its entries were added.
 */
public interface ReferenceTable {
	/**
	 * Table ids passed to every method.
	 */
	int OBJECTS = 1;
	int STRINGS = 2;
	int TRAITS = 3;

	/** Adds the value to the table and returns its index. */
	int add(int table, Object value);

	/**
	 * index is a value returned by add for the same table.
	 */
	Object get(int table, int index);

	void set(int table, int index, Object value);

	/** Empties every table, for the next message. */
	void clear();
}
