import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class LayoutTest
{
	/**
	 * Built once and shared by all tests; its layout methods need no network.
	 */
	static Conversation chat;

	@BeforeClass
	public static void openChat() throws Exception
	{
		Phone.start();
		ContactList list = new ContactList("alice@example.com", "alicepass", "trial", null, null, 0, "NLN", 0, null);
		list.personalMessage = "Alice";
		chat = new Conversation("", "bob@example.com", "Bob", "NLN", list);
	}

	static String[] layout(String text)
	{
		Vector lines = new Vector();
		// Mode 2 lets text wrap over as many lines as needed.
		chat.layoutText(chat.getLeftEdge(), text, 2, lines);
		String[] shown = new String[lines.size()];
		for (int i = 0; i < shown.length; i++)
		{
			int width = 0;
			shown[i] = "";
			for (Object o : (Vector)lines.elementAt(i))
			{
				String[] s = ((String)o).split(",", 3);
				// Parses the numeric field so a malformed piece fails the test with an exception.
				Integer.parseInt(s[s[0].equals("I") ? 1 : 0]);
				shown[i] += s[0].equals("I") ? "[" + s[2] + "]" : s[2];
				// An image is counted at the fixed emoticon width, and text at the font's width.
				width += s[0].equals("I") ? Conversation.emoticonWidth : Conversation.font.stringWidth(s[2]);
			}
			assertTrue(shown[i], width <= Conversation.maxWidth - chat.getLeftEdge());
		}
		return shown;
	}

	/** A long message wraps at spaces into lines that fit, a word too long for a line is split, and emoticon codes become images. */
	@Test
	public void wrapsTextWithEmoticons()
	{
		String words = "the quick brown fox jumps over the lazy dog and keeps running far away from the farm";
		String[] shown = layout(words + " :) into the (Y) woods");
		assertTrue(shown.length > 1);
		for (int i = 0; i < shown.length - 1; i++)
			assertTrue(shown[i], shown[i].endsWith(" "));
		assertEquals(words + " [smile] into the [thumbsup] woods", String.join("", shown));
		// A word with no space wider than a line is split, and its parts rejoin to the same word.
		String word = "x".repeat(200);
		shown = layout(word);
		assertTrue(shown.length > 1);
		assertEquals(word, String.join("", shown));
	}

	/** The emoticon tree from emotions.prop finds every code in text, also after a false start; a code that another one starts with or extends is left out. */
	@Test
	public void findsEmoticons() throws Exception
	{
		Vector tree = new PrefixTree("/emotions/emotions.prop").roots;
		BufferedReader prop = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/emotions/emotions.prop")));
		String line;
		int codes = 0;
		// Reads codes until the end of the file or its first blank line, taking the first word of
		// each line.
		while ((line = prop.readLine()) != null && !line.trim().isEmpty())
		{
			String code = line.trim().split(" ")[0];
			// With "ab" in front, the match reports position 2 and the code itself.
			Vector found = chat.matchEmoticon("ab" + code + "cd", tree);
			assertEquals(code, 2, found.elementAt(0));
			assertEquals(code, found.elementAt(1));
			codes++;
		}
		assertEquals(6, codes);
		// The first colon starts no code, so the match restarts and finds ":)" at index 1.
		assertEquals(1, chat.matchEmoticon("::)", tree).elementAt(0));
		assertEquals("(Y)", chat.matchEmoticon("((Y)", tree).elementAt(1));
		// Text holding only the beginnings of codes gives null.
		assertNull(chat.matchEmoticon("no (Y here :", tree));
		Vector nested = new PrefixTree("/nested.prop").roots;
		// From the tree of nested.prop, "a:)))" matches ":))" and "a:P" matches ":P".
		assertEquals(":))", chat.matchEmoticon("a:)))", nested).elementAt(1));
		assertEquals(":P", chat.matchEmoticon("a:P", nested).elementAt(1));
	}

	/** Single-line mode gives -1 when the text does not fit, so a long name is cut with ".." before the separator. */
	@Test
	public void cutsSingleLine()
	{
		Vector lines = new Vector();
		// In mode 1, text that fits returns an x past the left edge, and the emoticon still
		// becomes its image piece.
		assertTrue(chat.layoutText(chat.getLeftEdge(), "hi :)", 1, lines) > chat.getLeftEdge());
		assertTrue(lines.toString(), ((Vector)lines.elementAt(0)).lastElement().toString().endsWith(",smile"));
		// Text longer than one line returns -1 instead of wrapping.
		assertEquals(-1, chat.layoutText(chat.getLeftEdge(), "the quick brown fox jumps over the lazy dog and runs far away", 1, new Vector()));
		// The name label is built when the Conversation is made: the display name followed by " :
		// ".
		assertTrue(chat.nameLabelLines.toString().endsWith(",1,Bob : ]]"));
		Conversation other = new Conversation("", "carol@example.com", "Carol with a display name far too long for one line", "NLN", chat.session);
		String label = ((Vector)other.nameLabelLines.lastElement()).lastElement().toString();
		// A display name too long for the line is cut and ends with ".." before the separator.
		assertTrue(label, label.endsWith(".. : "));
	}
}
