import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MsnCommandTest
{
	/** A command is written as NAME trid args and a line end; trid 0 is kept, OUT (-1) carries none. */
	@Test
	public void writesOneLine()
	{
		// The first argument picks the name (31 writes USR); the second is the trid.
		MsnCommand c = new MsnCommand(31, 3);
		c.addArgument("TWN");
		c.addArgument("I");
		c.addArgument("alice@example.com");
		assertEquals("USR 3 TWN I alice@example.com\r\n", c.toString());
		// Trid 0 is still written.
		c = new MsnCommand(30, 0);
		c.addArgument("0");
		assertEquals("SYN 0 0\r\n", c.toString());
		// Trid -1 leaves out the trid field.
		assertEquals("OUT\r\n", new MsnCommand(22, -1).toString());
	}

	/** An argument "\r\n" ends the line and what follows goes out raw with no line end, in UTF-8. */
	@Test
	public void sendsRawBodyAfterLineEnd()
	{
		MsnCommand c = new MsnCommand(24, 7);
		c.addArgument("PROD0090YUAUV{2B");
		c.addArgument("32");
		// This argument ends the line; later arguments are joined with no spaces.
		c.addArgument("\r\n");
		c.addArgument("0123456789abcdef");
		c.addArgument("fedcba9876543210");
		assertEquals("QRY 7 PROD0090YUAUV{2B 32\r\n0123456789abcdeffedcba9876543210", c.toString());
		String body = "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nh\u00e9llo \u4f60";
		c = new MsnCommand(19, 8);
		c.addArgument("N");
		// The length counts UTF-8 bytes: 62 bytes of headers plus 10 for "héllo 你" gives 72,
		// although there are only 69 characters.
		c.addArgument("72");
		c.addArgument("\r\n");
		c.addArgument(body);
		// The output is compared as bytes, so the encoding itself is checked.
		assertArrayEquals(("MSG 8 N 72\r\n" + body).getBytes(StandardCharsets.UTF_8), Utf8Codec.toUtf8(false, c.toString()));
	}
}
