/*
 * Turns a string of one-character nibble codes back into bytes through a fixed 16-entry
 * substitution table. Each pair of characters makes one byte, and the first character of the pair
 * gives the high nibble. encodeTable holds the inverse mapping. Null input, an odd length or a
 * character missing from the table yields null rather than a partial array.
 */
package com.mellario.moposns.service.helper;

import android.util.Log;

import java.util.HashMap;

public class NibbleDecoder {

	private static HashMap<Integer, String> encodeTable = new HashMap<Integer, String>();
	/**
	 * Keys are one-character strings, and lookups use substring, so each input character is
	 * matched alone.
	 */
	private static HashMap<String, Integer> decodeTable = new HashMap<String, Integer>();

	static {
		encodeTable.put(0, "1");
		encodeTable.put(1, "+");
		encodeTable.put(2, "2");
		encodeTable.put(3, "A");
		encodeTable.put(4, "3");
		encodeTable.put(5, "f");
		encodeTable.put(6, "G");
		encodeTable.put(7, "6");
		encodeTable.put(8, "I");
		encodeTable.put(9, "/");
		encodeTable.put(10, "a");
		encodeTable.put(11, "L");
		encodeTable.put(12, "7");
		encodeTable.put(13, "Z");
		encodeTable.put(14, "9");
		encodeTable.put(15, "M");

		decodeTable.put("1", 0);
		decodeTable.put("+", 1);
		decodeTable.put("2", 2);
		decodeTable.put("A", 3);
		decodeTable.put("3", 4);
		decodeTable.put("f", 5);
		decodeTable.put("G", 6);
		decodeTable.put("6", 7);
		decodeTable.put("I", 8);
		decodeTable.put("/", 9);
		decodeTable.put("a", 10);
		decodeTable.put("L", 11);
		decodeTable.put("7", 12);
		decodeTable.put("Z", 13);
		decodeTable.put("9", 14);
		decodeTable.put("M", 15);

	}

	/**
	 * The output is half the input length; for example 6 characters give 3 bytes, and an empty
	 * string gives an empty array.
	 */
	public static byte[] decode(String str) {
		if (str == null || (str.length() % 2 != 0))
			return null;

		int len = str.length();
		int idx = 0;
		byte[] ret = new byte[len / 2];

		for (idx = 0; (idx + 1) < len; idx += 2) {
			byte b = 0;
			try {
				// An unknown character makes get return null, so intValue throws
				// NullPointerException, which the catch turns into a null result.
				b = (byte) ((decodeTable.get(str.substring(idx, idx + 1)).intValue() & 0x0F) << 4);
				b |= (byte) (decodeTable.get(str.substring(idx + 1, idx + 2)).intValue() & 0x0F);
				ret[idx / 2] = b;
			} catch (Exception e) {
				Log.e("DEBUG", "decode ERROR!");
				e.printStackTrace();
				return null;
			}

		}
		return ret;
	}
}
