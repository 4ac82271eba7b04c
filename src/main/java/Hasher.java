/**
 * Computes an MD5 digest of a string, keeping only the low 8 bits of each character. digestBytes
 * runs the chain. toWordArray packs the characters into padded 32-bit words, md5Process hashes
 * them into the shared digest field, and getDigestBytes turns that field into 16 bytes.
 * getDigestBytes reads digest, so it must follow md5Process, and each run replaces the field.
 */
public final class Hasher
{
  /**
   * The four state words left by the last md5Process call; null before the first call.
   */
  public int[] digest;

	public final int[] toWordArray(String input) {

    int length = input.length();

    // Sizes the array in 16-word blocks with room for the 0x80 marker and the length. For 55
    // characters, ((55+8)>>6)+1 gives 1 block. For 56 characters it gives 2 blocks, because the
    // marker and length no longer fit after 56 bytes.
    int[] blocks = new int[((((length + 8) >> 6) + 1) << 4)];
    int bytePos = 0;
    while (bytePos < (length << 3)) {
      // Character k goes into word k/4 at bit 8*(k%4), lowest byte first.
      blocks[bytePos >> 5] |= (input.charAt(bytePos >> 3) & 0xFF) << (bytePos & 31);
      bytePos += 8;
    }

    return blocks;
  }

	/**
	 * length is the message size in bits, not characters.
	 */
	public final void md5Process( int[] blocks, int length)
	{
		// Sets the marker bit just past the last message bit. For 3 characters (24 bits) this puts
		// 0x80 in the top byte of word 0.
		blocks[length >> 5] |= 0x80 << (length & 31);

		// Stores the bit count in word 14 of the last block. For 24 bits the index is
		// ((88>>>9)<<4)+14 = 14. Word 15 stays zero.
		blocks[(((length + 64) >>> 9) << 4) + 14] = length;

		int a = 0x67452301;
		int b = 0xEFCDAB89;
		int c = 0x98BADCFE;
		int d = 0x10325476;

		// Each pass hashes one 16-word block; arrays from toWordArray always hold a multiple of 16
		// words.
		for (int i = 0; i < blocks.length; i += 16) {

			int olda = a;
			int oldb = b;
			int oldc = c;
			int oldd = d;

			// Runs the four MD5 rounds of 16 steps each, with the word order, shifts and constants
			// MD5 fixes.
			a = roundF(a, b, c, d, blocks[i +  0],  7, 0xD76AA478);
			d = roundF(d, a, b, c, blocks[i +  1], 12, 0xE8C7B756);
			c = roundF(c, d, a, b, blocks[i +  2], 17, 0x242070DB);
			b = roundF(b, c, d, a, blocks[i +  3], 22, 0xC1BDCEEE);
			a = roundF(a, b, c, d, blocks[i +  4],  7, 0xF57C0FAF);
			d = roundF(d, a, b, c, blocks[i +  5], 12, 0x4787C62A);
			c = roundF(c, d, a, b, blocks[i +  6], 17, 0xA8304613);
			b = roundF(b, c, d, a, blocks[i +  7], 22, 0xFD469501);
			a = roundF(a, b, c, d, blocks[i +  8],  7, 0x698098D8);
			d = roundF(d, a, b, c, blocks[i +  9], 12, 0x8B44F7AF);
			c = roundF(c, d, a, b, blocks[i + 10], 17, 0xFFFF5BB1);
			b = roundF(b, c, d, a, blocks[i + 11], 22, 0x895CD7BE);
			a = roundF(a, b, c, d, blocks[i + 12],  7, 0x6B901122);
			d = roundF(d, a, b, c, blocks[i + 13], 12, 0xFD987193);
			c = roundF(c, d, a, b, blocks[i + 14], 17, 0xA679438E);
			b = roundF(b, c, d, a, blocks[i + 15], 22, 0x49B40821);
			a = roundG(a, b, c, d, blocks[i +  1],  5, 0xF61E2562);
			d = roundG(d, a, b, c, blocks[i +  6],  9, 0xC040B340);
			c = roundG(c, d, a, b, blocks[i + 11], 14, 0x265E5A51);
			b = roundG(b, c, d, a, blocks[i +  0], 20, 0xE9B6C7AA);
			a = roundG(a, b, c, d, blocks[i +  5],  5, 0xD62F105D);
			d = roundG(d, a, b, c, blocks[i + 10],  9, 0x02441453);
			c = roundG(c, d, a, b, blocks[i + 15], 14, 0xD8A1E681);
			b = roundG(b, c, d, a, blocks[i +  4], 20, 0xE7D3FBC8);
			a = roundG(a, b, c, d, blocks[i +  9],  5, 0x21E1CDE6);
			d = roundG(d, a, b, c, blocks[i + 14],  9, 0xC33707D6);
			c = roundG(c, d, a, b, blocks[i +  3], 14, 0xF4D50D87);
			b = roundG(b, c, d, a, blocks[i +  8], 20, 0x455A14ED);
			a = roundG(a, b, c, d, blocks[i + 13],  5, 0xA9E3E905);
			d = roundG(d, a, b, c, blocks[i +  2],  9, 0xFCEFA3F8);
			c = roundG(c, d, a, b, blocks[i +  7], 14, 0x676F02D9);
			b = roundG(b, c, d, a, blocks[i + 12], 20, 0x8D2A4C8A);
			a = roundH(a, b, c, d, blocks[i +  5],  4, 0xFFFA3942);
			d = roundH(d, a, b, c, blocks[i +  8], 11, 0x8771F681);
			c = roundH(c, d, a, b, blocks[i + 11], 16, 0x6D9D6122);
			b = roundH(b, c, d, a, blocks[i + 14], 23, 0xFDE5380C);
			a = roundH(a, b, c, d, blocks[i +  1],  4, 0xA4BEEA44);
			d = roundH(d, a, b, c, blocks[i +  4], 11, 0x4BDECFA9);
			c = roundH(c, d, a, b, blocks[i +  7], 16, 0xF6BB4B60);
			b = roundH(b, c, d, a, blocks[i + 10], 23, 0xBEBFBC70);
			a = roundH(a, b, c, d, blocks[i + 13],  4, 0x289B7EC6);
			d = roundH(d, a, b, c, blocks[i +  0], 11, 0xEAA127FA);
			c = roundH(c, d, a, b, blocks[i +  3], 16, 0xD4EF3085);
			b = roundH(b, c, d, a, blocks[i +  6], 23, 0x04881D05);
			a = roundH(a, b, c, d, blocks[i +  9],  4, 0xD9D4D039);
			d = roundH(d, a, b, c, blocks[i + 12], 11, 0xE6DB99E5);
			c = roundH(c, d, a, b, blocks[i + 15], 16, 0x1FA27CF8);
			b = roundH(b, c, d, a, blocks[i +  2], 23, 0xC4AC5665);
			a = roundI(a, b, c, d, blocks[i +  0],  6, 0xF4292244);
			d = roundI(d, a, b, c, blocks[i +  7], 10, 0x432AFF97);
			c = roundI(c, d, a, b, blocks[i + 14], 15, 0xAB9423A7);
			b = roundI(b, c, d, a, blocks[i +  5], 21, 0xFC93A039);
			a = roundI(a, b, c, d, blocks[i + 12],  6, 0x655B59C3);
			d = roundI(d, a, b, c, blocks[i +  3], 10, 0x8F0CCC92);
			c = roundI(c, d, a, b, blocks[i + 10], 15, 0xFFEFF47D);
			b = roundI(b, c, d, a, blocks[i +  1], 21, 0x85845DD1);
			a = roundI(a, b, c, d, blocks[i +  8],  6, 0x6FA87E4F);
			d = roundI(d, a, b, c, blocks[i + 15], 10, 0xFE2CE6E0);
			c = roundI(c, d, a, b, blocks[i +  6], 15, 0xA3014314);
			b = roundI(b, c, d, a, blocks[i + 13], 21, 0x4E0811A1);
			a = roundI(a, b, c, d, blocks[i +  4],  6, 0xF7537E82);
			d = roundI(d, a, b, c, blocks[i + 11], 10, 0xBD3AF235);
			c = roundI(c, d, a, b, blocks[i +  2], 15, 0x2AD7D2BB);
			b = roundI(b, c, d, a, blocks[i +  9], 21, 0xEB86D391);

			// Adds the block's result to the state saved before it.
			a = safeAdd(a, olda);
			b = safeAdd(b, oldb);
			c = safeAdd(c, oldc);
			d = safeAdd(d, oldd);
		}

        digest = new int[] {a, b, c, d};
	}

	public final int rotateLeft(int lValue, int iShiftBits) {
		// The callers here pass shifts from 4 to 23, so neither shift amount reaches 0 or 32.
		return (lValue<<iShiftBits) | (lValue>>>(32-iShiftBits));
	}

	public final int md5Step(int q, int a, int b, int x, int s, int ac)
	{
		// Sums the old word, the round function q, the message word x and the constant ac, rotates
		// by s, then adds b.
		a = safeAdd(safeAdd(a, q), safeAdd(x, ac));
		return safeAdd(rotateLeft(a, s), b);

	}

	public final int roundF(int a, int b, int c, int d, int x, int s, int ac) {
		// Takes c's bits where b is 1 and d's bits where b is 0.
		return md5Step((b & c) | (~b & d), a, b, x, s, ac);
	}

	public final int roundG(int a, int b, int c, int d, int x, int s, int ac) {
        return md5Step((b & d) | (c & ~d),a, b, x, s, ac);
    }

	public final int roundH(int a, int b, int c, int d, int x, int s, int ac) {
        return md5Step(b ^ c ^ d, a, b, x, s, ac);
    }

	public final int roundI(int a, int b, int c, int d, int x, int s, int ac) {
        return md5Step(c ^ (b | ~d), a, b, x, s, ac);
    }

	// 32-bit addition done on 16-bit halves
	public final int safeAdd(int x, int y) {
        // Summing the low halves in a full int exposes their carry at bit 16. For example, 0xFFFF
        // + 1 gives lw = 0x10000, hw = 1 and a result of 0x10000. The result equals x + y modulo
        // 2^32.
        int lw = (x & 0xFFFF) + (y & 0xFFFF);
        int hw = (x >> 16) + (y >> 16) + (lw >> 16);
		return (hw << 16) | (lw & 0xFFFF);
	}

	public final byte[] getDigestBytes()
	{
    byte[] digestBytes = new byte[digest.length << 2];
    for (int i = 0; i < digestBytes.length; i++) {
      // Byte i comes from word i/4, lowest byte first. For example, i = 5 is word 1 shifted right
      // by 8, and & 255 drops the sign bits.
      int d = digest[i >> 2];
      int shift = (i & 3) << 3;
      d >>= shift;
      int b = d & 255;
      digestBytes[i] = (byte) b;
    }

    return digestBytes;
	}

	public final String toHexDigest( String input)
	{
		byte[] digest = digestBytes( input );
		final int count = digest.length;
		final StringBuffer buffer = new StringBuffer(count << 1);
		for (int i = 0; i < count; i++)
		{
			int value = digest[i];
			// Java bytes are signed, so without the mask a byte of -1 would print as ffffffff.
			value &= 0xFF;
			// Pads values below 16 so every byte takes two characters: 10 becomes "0a".
			if (value < 16) {
				buffer.append('0');
			}
			buffer.append(Integer.toHexString(value));
		}
		return buffer.toString().toLowerCase();
	}

	public final byte[] digestBytes( String input)
	{
    int[] blockLengths = toWordArray(input);
    int length = input.length();
    // Passes the length in bits (characters × 8), matching the size toWordArray used.
    md5Process(blockLengths, (length << 3));
    byte[] local = getDigestBytes();

    return (local);
	}
}
