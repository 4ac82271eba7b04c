final public class TokenSigner {
	// Product key and multiplier used in the challenge hash
	private String productKey = "PRODUCT_KEY_PLACEHOLDER";
	private int multiplier = 0x0e79a9c1;

	/**
	 * Returns 32 lowercase hex characters, or null if any step throws, for example a digest
	 * shorter than 16 bytes.
	 */
	final public String sign(String tokenKey) {
		try {
			// Hash the key together with the product key
			Hasher hasher = new Hasher();
			byte[] digest = hasher.digestBytes(tokenKey + productKey);

			// Mask the hash state words to 31 bits and mix them with the
			// key words.
			int[] hashWords = hasher.digest;
			// The hash state is masked in place after the digest is taken, so the returned digest
			// is unaffected.
			for (int i = 0; i < hashWords.length; i++) {
				hashWords[i] &= 0x7FFFFFFF;
			}
			// Word count is even when the padded bytes are a multiple of 8, which mix needs
			// because it reads words in pairs.
			int[] keyWords = toWords(tokenKey + "PRODUCT_ID_PLACEHOLDER");
			// mix reads hashWords[0] to hashWords[3], so the state must hold at least four words.
			long mixed = mix(hashWords, keyWords);

			// XOR both halves of the digest with the mixed value.
			return maskedHex(mixed, digest);

		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Pads with '0' to the next multiple of 8 characters; a length already a multiple of 8 gains
	 * eight more. For example, "abc" gets five zeros, giving 8 bytes and 2 words.
	 */
	private int[] toWords(String s) {
		// Convert the string to 4 byte chunks.
		int chunkLength = 8 - (s.length() % 8);
		char[] chunk = new char[chunkLength];
		for (int i = 0; i < chunk.length; i++) {
			chunk[i] = '0';
		}
		s = s + new String(chunk);
		// Uses the platform default encoding, so non-ASCII characters can change the byte count.
		byte[] b = s.getBytes();
		int[] word = new int[b.length / 4]; // Drop the excess bytes.
		for (int i = 0; i < word.length; i++) {
			int k = i * 4;
			int v = 0;
			for (int m = 0; m < 4; m++) {
				// Little-endian: the first byte of each chunk becomes the lowest byte of the word.
				v |= (((int) b[k + m]) & 0x000000FF) << (m * 8);
			}
			word[i] = v;
		}
		return word;
	}

	private long mix(int[] hashWords, int[] keyWords) {
		long d1 = 0;
		long d2 = 0;
		long t = 0;
		long s1 = 0;
		long s2 = 0;
		for (int i = 0; i < keyWords.length; i += 2) {
			d1 = keyWords[i];
			// d1 is a long, so the product is computed in 64 bits.
			d1 = multiplier * d1 % 0x7FFFFFFF;
			d1 = d1 + s1;
			d1 = hashWords[0] * d1 + hashWords[1];
			d1 = d1 % 0x7FFFFFFF;
			t = d1;
			d1 = d1 + keyWords[i + 1];
			d1 = d1 % 0x7FFFFFFF;
			d1 = hashWords[2] * d1 + hashWords[3];
			s1 = d1 % 0x7FFFFFFF;
			d2 = d2 + s1 + t;
		}
		s1 = (s1 + hashWords[1]) % 0x7FFFFFFF;
		s2 = (d2 + hashWords[3]) % 0x7FFFFFFF;
		s1 = reverseBytes(s1);
		s2 = reverseBytes(s2);
		// The first half lands in the high 32 bits and the second half in the low 32 bits.
		long a = s1 << 32;
		a = a + s2;
		return a;
	}

	/**
	 * Reads the first 16 bytes as two big-endian longs and XORs each with the same mixed value.
	 */
	private String maskedHex(long a, byte b[]) {
		long a2 = 0;
		long a3 = 0;
		for (int i = 0; i < 8; i++) {
			a2 |= (((long) b[i]) & 0xFF) << ((7 - i) * 8);
		}
		for (int i = 0; i < 8; i++) {
			a3 |= (((long) b[i + 8]) & 0xFF) << ((7 - i) * 8);
		}
		a2 = a2 ^ a;
		a3 = a3 ^ a;
		return toHex(a2 & 0xFFFFFFFFFFFFFFFFL) + toHex(a3 & 0xFFFFFFFFFFFFFFFFL);
	}

	/**
	 * Reverses the low four bytes and drops the rest, so 0x11223344 becomes 0x44332211.
	 */
	private long reverseBytes(long i) {
		long result = 0;
		for (int j = 0; j < 4; j++) {
			if (j > 0) {
				i >>= 8;
			}
			result |= (i & 0x000000FF) << ((3 - j) * 8);
		}
		return result;
	}

	/**
	 * Always 16 characters, zero-padded per byte, most significant byte first.
	 */
	private String toHex(long i) {
		StringBuffer sb = new StringBuffer(16);
		for (int j = 0; j < 8; j++) {
			int k = (int) ((i >>> (7 - j) * 8) & 0xFF);
			if (k < 16) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(k));
		}
		return sb.toString().toLowerCase();
	}
}
