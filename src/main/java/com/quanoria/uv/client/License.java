package com.quanoria.uv.client;

/** Holds the library's licence key. */
public final class License {
	private static volatile String key;

	private License() {
	}

	public static void setKey(final String licenseKey) {
		// The field is volatile, so a key set on one thread is visible to other threads.
		key = licenseKey;
	}
}
