/**
 * Encodes strings to UTF-8 and decodes byte ranges back, handling one to three byte forms both
 * ways and four byte forms only when decoding, where they become surrogate pairs. toUtf8 and
 * utf8Length walk a string the same way. utf8Length always stops near 800 bytes, while toUtf8 caps
 * at 800 only for screen names.
 */
final public class Utf8Codec {
	final public static synchronized byte[] toUtf8(boolean isScreenName,
			String s) {
		if (s == null || s.length() <= 0) {
			return null;
		}
		int len = s.length();
		int maxSize = len * 3;
		// Three bytes per char covers the worst case, so only a capped buffer can run out;
		// encoding then stops before any char that would not fit whole.
		if (isScreenName && maxSize > 800) {
			maxSize = 800;
		}
		byte[] output = new byte[maxSize];
		int k = 0;
		char c = 0x0;
		for (int i = 0; i < len; i++) {
			c = s.charAt(i);
			// Each char is encoded alone, so a surrogate pair becomes two three-byte sequences;
			// for example, 0xE9 becomes 0xC3 0xA9.
			if (c >= 0x0000 && c <= 0x007F) {
				output[k] = (byte) c;
				k++;
			} else if (c >= 0x0080 && c <= 0x07FF) {
				if (k + 2 > output.length) {
					break;
				}
				output[k] = (byte) ((c >> 6) | 0xC0);
				output[k + 1] = (byte) (((c) & 0x3F) | 0x80);
				k += 2;
			} else if (c >= 0x0800 && c <= 0xFFFF) {
				if (k + 3 > output.length) {
					break;
				}
				output[k] = (byte) ((c >> 12) | 0xE0);
				output[k + 1] = (byte) (((c >> 6) & 0x3F) | 0x80);
				output[k + 2] = (byte) ((c & 0x3F) | 0x80);
				k += 3;
			}
			if (k >= output.length) {
				break;
			}
		}
		byte[] utf8 = new byte[k];
		System.arraycopy(output, 0, utf8, 0, k);
		return utf8;
	}

	final public static int utf8Length(String s) {
		if (s == null || s.length() <= 0) {
			return 0;
		}
		int len = s.length();
		int bytes = 0;
		char c = 0x0;
		for (int i = 0; i < len; i++) {
			c = s.charAt(i);
			if (c >= 0x0000 && c <= 0x007F) {
				bytes++;
			} else if (c >= 0x0080 && c <= 0x07FF) {
				bytes += 2;
			} else if (c >= 0x0800 && c <= 0xFFFF) {
				bytes += 3;
			}
			if (bytes >= 800) // Stop counting at the 800 byte limit.
			{
				break;
			}
		}
		return bytes;
	}

	final public static synchronized String fromUtf8(byte[] input,
			int startOffset, int byteLength) {
		if (input == null || input.length <= 0) {
			return null;
		}
		int len = input.length;
		if (startOffset < 0 || byteLength < 0
				|| startOffset + byteLength > len) {
			return null;
		}
		int end = startOffset + byteLength;
		char[] output = new char[len];
		int k = 0;
		int i = startOffset;
		// The four-byte test must come before the three-byte test, because a lead byte 11110xxx
		// also passes the 0xE0 mask.
		while (i < end) {
			if ((input[i] & 0x80) == 0x00) // One byte sequence: 0xxxxxxx
			{
				output[k] = (char) (input[i]);
				k++;
				i++;
			} else if ((input[i] & 0xE0) == 0xC0) // Two byte sequence:
													// 110xxxxx 10xxxxxx
			{
				// A sequence cut off by the end of the range stops decoding and returns the chars
				// read so far.
				if (i + 1 >= end) {
					break;
				}
				output[k] = (char) (((input[i] & 0x1F) << 6) | (input[i + 1] & 0x3F));
				k++;
				i += 2;
			} else if ((input[i] & 0xF8) == 0xF0) // Four byte sequence, as a
													// surrogate pair: 11110xxx 10xxxxxx 10xxxxxx 10xxxxxx
			{
				if (i + 3 >= end) {
					break;
				}
				// For F0 9F 98 80 the code point is 0x1F600; subtracting 0x10000 gives 0xF600,
				// which is written as 0xD83D then 0xDE00.
				int code = (((input[i] & 0x07) << 18) | ((input[i + 1] & 0x3F) << 12)
						| ((input[i + 2] & 0x3F) << 6) | (input[i + 3] & 0x3F)) - 0x10000;
				output[k] = (char) (0xD800 | (code >> 10));
				output[k + 1] = (char) (0xDC00 | (code & 0x3FF));
				k += 2;
				i += 4;
			} else if ((input[i] & 0xE0) == 0xE0) // Three byte sequence:
													// 1110xxxx 10xxxxxx 10xxxxxx
			{
				if (i + 2 >= end) {
					break;
				}
				output[k] = (char) (((input[i] & 0x0F) << 12)
						| ((input[i + 1] & 0x3F) << 6) | (input[i + 2] & 0x3F));
				k++;
				i += 3;
			} else {
				// Skip a stray continuation byte.
				i++;
			}
		}
		String str = String.valueOf(output, 0, k);
		return str;
	}
}
