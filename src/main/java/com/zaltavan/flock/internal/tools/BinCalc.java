package com.zaltavan.flock.internal.tools;

/**
 * Encodes non-negative ints as big-endian base-128 varints, most significant group first.
 */
public class BinCalc {
	
	/**
	 * Counts 7-bit groups, at least one, so 0 gives 1; 127 gives 1, 128 gives 2.
	 */
	public static final int varlenByteCount(int length) {
		int num_bytes = 0;
		
		do {
			num_bytes++;
		} while( (length >>> (7 * (num_bytes))) > 0 );
		
		return num_bytes;
	}
	
	public static final byte[] intToBase128varint(int number) {
		// prepare variable length unsigned base-128 varint
		int num_bytes = varlenByteCount( number );
		
		byte varint_bytes[] = new byte[ num_bytes ];
		
		for (int i = 0; i < num_bytes; i++) {
			byte cur_byte = (byte) (number & 127); // get lower 7 bit
			number = number >>> 7; // shift higher 7 bit to lower
			if (i > 0) {
				// Every byte except the final, least significant one gets the continuation bit;
				// 300 encodes as 0x82 0x2C.
				cur_byte = (byte) (cur_byte | 128); // add first bit if not the last byte
			}
			
			varint_bytes[ num_bytes - 1 - i ] = cur_byte;
		}
		
		return varint_bytes;
	}
}
