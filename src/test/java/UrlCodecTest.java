import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class UrlCodecTest
{
	/** decode turns escapes back into text and keeps a malformed escape and what follows as it is. */
	@Test
	public void decodes()
	{
		assertEquals("Bob B!", UrlCodec.decode("Bob%20B%21"));
		assertEquals("AB c", UrlCodec.decode("%41%42%20c"));
		assertEquals("plain", UrlCodec.decode("plain"));
		// %20 is decoded and %zz is kept, and decoding goes on after it.
		assertEquals("x 50%zz off", UrlCodec.decode("x%2050%zz off"));
		assertEquals("up to 50%", UrlCodec.decode("up to 50%"));
		// An escape cut short at the end stays as it is.
		assertEquals("a%4", UrlCodec.decode("a%4"));
	}

	/** escape trims, then writes inner spaces as %20 and percent signs as %25. */
	@Test
	public void escapes()
	{
		assertEquals("a%20b", UrlCodec.escape(" a b "));
		assertEquals("100%25%20sure", UrlCodec.escape("100% sure"));
		assertEquals("Bob", UrlCodec.escape(" Bob "));
	}

	/** encode mode 0 keeps letters and digits and writes the rest as lowercase %xx; mode 1 XORs with 0x55 inside %21%0a..%21. */
	@Test
	public void encodes()
	{
		assertEquals("a%40b%2ec%7e%09x", UrlCodec.encode(" a@b.c~\tx ", 0));
		assertEquals("Abc123", UrlCodec.encode(" Abc123 ", 0));
		// é becomes %e9, and a char above 0xff keeps all four hex digits after one %.
		assertEquals("%e9%4f60", UrlCodec.encode("\u00e9\u4f60", 0));
		assertNull(UrlCodec.encode(null, 0));
		// XOR with 0x55: '4' gives 'a', 'a' gives '4' and 'x' gives '-', which is written as %2d.
		assertEquals("%21%0aa4%2d%21", UrlCodec.encode("4ax", 1));
		// Empty input gives only the frame.
		assertEquals("%21%0a%21", UrlCodec.encode("", 1));
	}

	/** fromUtf8 turns a four-byte sequence into its surrogate pair and goes on after it. */
	@Test
	public void decodesFourByteUtf8()
	{
		// The emoji takes four UTF-8 bytes, so this exercises the four-byte path.
		byte[] bytes = "a\uD83D\uDE00b".getBytes(StandardCharsets.UTF_8);
		assertEquals("a\uD83D\uDE00b", Utf8Codec.fromUtf8(bytes, 0, bytes.length));
	}
}
