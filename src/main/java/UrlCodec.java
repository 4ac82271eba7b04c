/**
 * URL encoding/decoding utility for MSN protocol usage.
 * <ul>
 *   <li>{@link #encode(String, int)} — percent-encoding of all non-alphanumeric characters.</li>
 *   <li>{@link #escape(String)} — minimal encoding: only spaces and percent signs.</li>
 *   <li>{@link #decode(String)} — URL decoding with error tolerance.</li>
 * </ul>
 */
public final class UrlCodec {

	/**
	 * Decodes a URL-encoded string.
	 * <p>
	 * Converts percent-encoded byte sequences back to their original
	 * characters. A malformed escape sequence and the text after it are
	 * kept as they are.
	 *
	 * @param text the URL-encoded String
	 * @return a decoded String, or {@code text} unchanged if no encoding was detected
	 */
	public static final String decode(String text) {
		boolean changed = false;
		StringBuffer result = new StringBuffer();
		int length = text.length();
		int index = 0;
		while (index < length) {
			char c = text.charAt(index);
			if (c == '%') {
				int start = index;
				try {
					// Each escape takes 3 characters, so (length - index) / 3 bytes are enough for
					// all escapes that follow; "%41%42" gives a 2-byte buffer.
					byte[] buffer = new byte[(length - index) / 3];
					int pos = 0;
					while (index + 2 < length && c == '%') {
						// A non-hex pair throws NumberFormatException, and the catch keeps the
						// rest of the text undecoded.
						buffer[pos++] = (byte)Integer.parseInt(text.substring(index + 1, index + 3), 16);
						index += 3;
						if (index < length) {
							c = text.charAt(index);
						}
					}
					// A lone "%" or "%4" at the end cannot be decoded and falls to the catch.
					if (index < length && c == '%') {
						throw new IllegalArgumentException("URLDecoder: Incomplete trailing escape (%) pattern");
					}
					// Bytes are turned into characters with the platform default charset, so
					// multi-byte text decodes correctly only when that charset matches the
					// encoding used.
					result.append(new String(buffer, 0, pos));
				} catch (Exception ex) {
					// Everything from the bad escape to the end is appended as is and the loop
					// ends.
					result.append(text.substring(start));
					index = length;
				}
				changed = true;
			} else {
				result.append(c);
				index++;
			}
		}
		if (changed) {
			return result.toString();
		} else {
			return text;
		}
	}

	/**
	 * Performs light escaping — replaces spaces with {@code %20}
	 * and percent signs with {@code %25}.
	 * <p>
	 * Used for display names sent to the server.
	 *
	 * @param text the String to escape
	 * @return the escaped String, or the trimmed input unchanged if no escaping was needed
	 */
	public static final String escape(String text) {
		boolean changed = false;
		StringBuffer result = new StringBuffer();
		// Surrounding spaces are trimmed first, so only inner spaces become %20; " a b " returns
		// "a%20b".
		String trimmed = text.trim();
		int length = trimmed.length();
		for (int i = 0; i < length; i++) {
			char ch = trimmed.charAt(i);
			if (ch == ' ') {
				result.append("%20");
				changed = true;
			} else if (ch == '%') {
				result.append("%25");
				changed = true;
			} else {
				result.append(ch);
			}
		}
		if (changed) {
			return result.toString();
		} else {
			return trimmed;
		}
	}

	/**
	 * Encodes a string according to the specified encoding mode.
	 * <p>
	 * Any mode other than {@code 1}: standard percent-encoding.
	 * Alphanumerics are unchanged; all other characters are
	 * encoded as {@code %xx} (lowercase hex).
	 * <p>
	 * Mode {@code 1}: wraps the result in {@code %21%0a} ... {@code %21}
	 * and applies XOR with {@code 0x55} to all characters before encoding.
	 *
	 * @param text      the string to encode
	 * @param encoding  the encoding mode
	 * @return the encoded string, or null if {@code text} is null
	 */
	public static final String encode(String text, int encoding) {
		// Only this method tolerates null; decode and escape throw on null input.
		if (text == null) {
			return null;
		}
		boolean changed = false;
		StringBuffer result = new StringBuffer();
		String trimmed = text.trim();
		int length = trimmed.length();
		int index = 0;
		if (encoding == 1) {
			changed = true;
			result.append("%21%0a");
		}
		while (index < length)  {
			char ch = trimmed.charAt(index);
			if (encoding == 1) {
				// The XOR is applied before the alphanumeric test, so which characters stay
				// literal depends on the XORed value.
				ch = (char)(ch ^ 0x55);
			}
			if (ch >= '0' && ch <= '9') {
				result.append(ch);
			} else if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
				result.append(ch);
			} else {
				changed = true;
				// Characters above 0xFF produce more than two hex digits, so the output is not
				// byte-wise percent-encoding; '~' becomes "%7e".
				String hex = Integer.toHexString(ch);
				if (hex.length() == 1) {
					hex = "0" + hex;
				}
				result.append("%" + hex);
			}
			index++;
		}
		if (encoding == 1) {
			result.append("%21");
		}
		if (changed) {
			return result.toString();
		} else {
			// An unchanged result is the trimmed text, so surrounding whitespace is dropped even
			// then.
			return trimmed;
		}
	}
}
