package com.zaltavan.flock.internal.tools;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Computes the MD5 digest of all the strings given to Update. */
public class MD5
{
	private final MessageDigest mDigest;
	
	public MD5()
	{
		try {
			// Each MD5 object owns its own digest. MessageDigest isn't thread-safe, so one
			// instance shouldn't be shared between threads.
			mDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to support MD5.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Adds the bytes of s in the given charset. A null charset uses the platform default.
	 */
	public void Update(String s, String charsetName) throws UnsupportedEncodingException
	{
		if (charsetName == null) {
			// The default charset differs between platforms, so a non-ASCII string can give
			// different digests. A null s throws NullPointerException.
			mDigest.update(s.getBytes());
		} else {
			mDigest.update(s.getBytes(charsetName));
		}
	}
	
	/**
	 * Returns the digest as 32 lowercase hex characters. The digest is reset afterwards.
	 */
	public String asHex()
	{
		byte[] hash = mDigest.digest();
		StringBuilder sb = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// The mask undoes the sign extension: byte 0xA3 is -93, -93 >> 4 is -6, and -6 & 0xf
			// is 10, which gives 'a'. The next line gives '3'.
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
