/*
 * Base64 encoding and decoding over the A-Z, a-z, 0-9, '+' and '/' alphabet with '=' padding. It
 * uses two lookup tables filled once in the static block. encode packs each three input bytes into
 * four six-bit indexes and pads a final one- or two-byte remainder. decode drops space, tab, CR
 * and LF and requires a multiple of four characters. It checks every character and the padding
 * bits before building bytes, and any invalid input returns null rather than throwing.
 */
package com.mellario.pay;

/**
 * <p>
 * This encoder turns an array of bytes into a string representation. This is
 * the inverse process of this decoder.
 * </p>
 *
 */
public final class ByteCodec {

	/**
	 * Only these characters can appear in Base64 character set.
	 */
	private static final char[] encodeTable;

	/**
	 * This table maps Base64 character to byte, or if its -1 then the
	 * correspending character is outside the encoded alphabet.
	 */
	private static final byte[] decodeTable;

	static {
		int i;
		int j;
		// Every 7-bit slot starts at -1, so isValidChar rejects anything outside the alphabet with
		// one lookup.
		decodeTable = new byte[128];
		encodeTable = new char[64];

		for (i = 0; i < 128; i++) {
			decodeTable[i] = (byte) -1;
		}
		for (i = 'Z'; i >= 'A'; i--) {
			// Example: 'C' maps to 2, and the next loops map 'c' to 28 and '3' to 55.
			decodeTable[i] = (byte) (i - 'A');
		}
		for (i = 'z'; i >= 'a'; i--) {
			decodeTable[i] = (byte) (i - 'a' + 26);
		}
		for (i = '9'; i >= '0'; i--) {
			decodeTable[i] = (byte) (i - '0' + 52);
		}

		decodeTable['+'] = ((byte) 62);
		decodeTable['/'] = ((byte) 63);

		// Build the encoding table
		for (i = 0; i <= 25; i++) {
			encodeTable[i] = (char) ('A' + i);
		}

		for (i = 26, j = 0; i <= 51; i++, j++) {
			encodeTable[i] = (char) ('a' + j);
		}

		for (i = 52, j = 0; i <= 61; i++, j++) {
			encodeTable[i] = (char) ('0' + j);
		}

		encodeTable[62] = '+';
		encodeTable[63] = '/';

	}

	/**
	 * Moves non-whitespace characters to the front of the array in place and returns how many
	 * remain. Characters past that count are leftovers and must be ignored. Null gives 0.
	 */
	private static int compactWhitespace(char[] chars) {
		int newLen = 0;
		if (chars != null) {
			for (int i = 0, howmany = chars.length; i < howmany; i++) {
				if (!isWhitespace(chars[i])) {
					chars[newLen++] = chars[i];
				}
			}
		}
		return newLen;
	}


	/**
	 * Encode a sequence of bytes.
	 * 
	 * @return A String containing the encoded representation of the
	 *         given byte array.
	 */
	public static String encode(byte[] data) {
		char[] chars = null;
		if (data == null) {
			return null;
		}

		// Length is worked in bits. For example 5 bytes are 40 bits, which is one full triplet
		// with 16 left over, so the output is 2 groups of 4 characters.
		int bitString = data.length * 8;
		if (bitString == 0) {
			return "";
		}

		int triplets = bitString / 24;
		int leftover = bitString % 24;
		int outLength = triplets;

		if (leftover != 0) {
			outLength++;
		}

		// The encoded length is 4 times the triplet array
		outLength = outLength * 4;

		// The encoded array to be returned
		chars = new char[outLength];
		for (int dp = 0, ep = 0, cp = 0; dp < triplets; dp++) {
			byte data0 = data[ep++];
			byte data1 = data[ep++];
			byte data2 = data[ep++];
			byte b4 = (byte) (data1 & 0x0f);
			byte b1 = (byte) (data0 & 0x03);
			// Java's >> sign-extends, so a byte with its top bit set carries ones into the high
			// bits; the XOR clears those copies. Example: 0xF0 >> 2 gives 0xFC, and XOR 0xC0 gives
			// 0x3C.
			byte b3sr2 = (byte) (data0 >> 2);
			if ((data0 & ~0x7f) != 0)
				b3sr2 ^= 0xc0;
			byte b6sr4 = (byte) (data1 >> 4);
			if ((data1 & ~0x7f) != 0)
				b6sr4 ^= 0xf0;
			byte b8sr6 = (byte) (data2 >> 6);
			if ((data2 & ~0x7f) != 0)
				b8sr6 ^= 0xfc;
			byte b3 = (byte) (b3sr2 & 0x3f);
			byte b6 = (byte) (b6sr4 & 0x3f);
			byte b8 = (byte) (b8sr6 & 0x3f);
			byte b2 = (byte) (data2 & 0x3f);
			// The indexes are data0's top six bits; data0's low two bits then data1's top four;
			// data1's low four then data2's top two; data2's low six. Example: "Man" (0x4D, 0x61,
			// 0x6E) gives 19, 22, 5, 46, which is "TWFu".
			chars[cp++] = encodeTable[b3];
			chars[cp++] = encodeTable[b6 | (b1 << 4)];
			chars[cp++] = encodeTable[b8 | (b4 << 2)];
			chars[cp++] = encodeTable[b2];
		}

		// Is there a partial triplet? Off by 8 or off by 16?
		if (leftover == 8) {
			// One byte left gives its six high bits, then its low two bits moved to the top of the
			// next index, then two '='. Example: 0x4D gives "TQ==".
			byte d = data[data.length - 1];
			byte b1 = (byte) (d & 0x03);
			byte b3sr2 = (byte) (d >> 2);
			if ((d & ~0x7f) != 0) {
				b3sr2 ^= 0xc0;
			}
			byte b3 = (byte) (b3sr2 & 0x3f);
			int dp = triplets * 4;
			chars[dp++] = encodeTable[b3];
			chars[dp++] = encodeTable[b1 << 4];
			chars[dp++] = '=';
			chars[dp++] = '=';
		} else if (leftover == 16) {
			// If the offset is 16 then there a 2 bytes extra in the
			// tripple, so it too
			// can be extracted.
			int dp = triplets * 3;
			// Two bytes left give three indexes, the last holding d1's low four bits shifted up by
			// two, then one '='. Example: "Ma" gives "TWE=".
			byte d0 = data[dp++];
			byte d1 = data[dp++];
			byte b4 = (byte) (d1 & 0x0f);
			byte b1 = (byte) (d0 & 0x03);
			byte b3sr2 = (byte) (d0 >> 2);
			if ((d0 & ~0x7f) != 0) {
				b3sr2 ^= 0xc0;
			}
			byte b6sr4 = (byte) (d1 >> 4);
			if ((d1 & ~0x7f) != 0) {
				b6sr4 ^= 0xf0;
			}
			byte b3 = (byte) (b3sr2 & 0x3f);
			byte b6 = (byte) (b6sr4 & 0x3f);
			int ep = triplets * 4;
			chars[ep++] = encodeTable[b3];
			chars[ep++] = encodeTable[b6 | (b1 << 4)];
			chars[ep++] = encodeTable[b4 << 2];
			chars[ep++] = '=';
		}

		return new String(chars);
	}

	/**
	 * Only these four characters are skipped; any other whitespace makes decode return null.
	 */
	private static boolean isWhitespace(char c) {
		return(c == ' ' || c == '\r' || c == '\n' ||  c == '\t');
	}
	/**
	 * Decode a sequence of bytes
	 * 
	 * @return A byte array containing the decoded bytes.
	 */
	public static byte[] decode(String s) {
		byte[] data = null;
		if (s != null) {
			// Create an array of bytes
			char[] encoding = s.toCharArray();
			// Whitespace is removed before the length check, so "TW Fu" counts as four characters.
			int length = compactWhitespace(encoding);
			// If the encodeing string contains only 0 characters then return
			// the empty byte array
			// If the length of the encoding vector isn't a multiple of 4 then it
			// cant be
			// encoded. Returns null.
			if (length % 4 != 0) {
				// A length that is not a multiple of four returns null. Empty or all-whitespace
				// input falls through to the empty-array case.
				return data;
			}
			// The number of triplets to be decoded
			int tripets = length / 4;
			// The data to be returned
			if (tripets == 0) {
				return new byte[0];
			} 

			// Room for three bytes per group, trimmed later if the last group is padded.
			data = new byte[tripets * 3];
			// The first encoded triplet to be decoded
			int ep = 0;
			// The encoded triplet
			int o1;
			int o2;
			int o3 = 0;
			int o4;
			// The decoded triplets
			int i;
			// Every group except the last must hold four alphabet characters. '=' fails
			// isValidChar, so padding before the final group returns null.
			for (i = 0; i < tripets - 1; i++) {
				char a = encoding[ep++];
				if (!isValidChar(a)) {
					return null;
				}
				char b = encoding[ep++];
				if (!isValidChar(b)) {
					return null;
				}
				char c = encoding[ep++];
				if (!isValidChar(c)) {
					return null;
				}
				char d = encoding[ep++];
				if (!isValidChar(d)) {
					return null;
				}
				o1 = decodeTable[a];
				o2 = decodeTable[b];
				o3 = decodeTable[c];
				o4 = decodeTable[d];
				int dp = i * 3;
				// Reverses the encoder's packing, and the byte cast drops the bits shifted past
				// eight. Example: "TWFu" decodes to 19, 22, 5, 46 and back to 0x4D, 0x61, 0x6E.
				data[dp++] = (byte) ((o1 << 2) | (o2 >> 4));
				data[dp++] = (byte) (((o2 & 0x0f) << 4) | ((o3 >> 2) & 0x0f));
				data[dp++] = (byte) ((o3 << 6) | o4);
			}
			// The first two characters of the last group must be valid.
			char a1 = encoding[ep++];
			char b1 = encoding[ep++];
			if (!isValidChar(a1) || !isValidChar(b1)) {
				return null;
			}

			o1 = decodeTable[a1];
			o2 = decodeTable[b1];
			// Get the next two characters for decoding
			char c1 = encoding[ep++];
			char d1 = encoding[ep++];

			// After the loop i equals tripets - 1, so the final group's bytes land at i*3.
			if (isValidChar(c1) && isValidChar(d1)) {
				o3 = decodeTable[c1];
				o4 = decodeTable[d1];
				// Decode the thing regularly
				data[i * 3] = (byte) ((o1 << 2) | (o2 >> 4));
				data[i * 3 + 1] = (byte) (((o2 & 0x0f) << 4) | ((o3 >> 2) & 0x0f));
				data[i * 3 + 2] = (byte) ((o3 << 6) | o4);
			} else {
				// The last group is padded
				int dLen = 0;
				// "xx==" carries one byte, so o2's low four bits must be zero or null is returned.
				// Example: "TQ==" has o2 = 16 and is accepted.
				if (isPadding(c1) && isPadding(d1)) {
					// Two padding characters: the last group holds one byte.
					if ((o2 & 0x0f) != 0) {
						return null;
					}
					dLen = i * 3 + 1;

				} else if (isValidChar(c1) && isPadding(d1)) {
					// One padding character: the last group holds two bytes.
					o3 = decodeTable[c1];
					// "xxx=" carries two bytes, so o3's low two bits must be zero. Example: "TWE="
					// has o3 = 4.
					if ((o3 & 0x03) != 0) {
						return null;
					}
					dLen = i * 3 + 2;
				} else {
					// '=' in the third place with a data character in the fourth, or any other
					// character, returns null.
					return null;
				}

				// Create and copy the bytes to an array of the correct size
				byte[] tmp = new byte[dLen];
				// Copies the fully decoded earlier groups, then writes the one or two trailing
				// bytes from the padded group.
				System.arraycopy(data, 0, tmp, 0, tmp.length);
				tmp[i * 3] = (byte) ((o1 << 2) | (o2 >> 4));
				if (dLen == i * 3 + 2) {
					tmp[i * 3 + 1] = (byte) (((o2 & 0x0f) << 4) | ((o3 >> 2) & 0x0f));
				}

				// Return the decoding dude!!
				return tmp;
			}
		}

		return data;
	}

	private static boolean isPadding(char c) {
		return c == '=' ;
	}

	private static boolean isValidChar(char c) {
		return (c < 128 && decodeTable[c] != -1);
	}
}
