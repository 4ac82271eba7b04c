/*
 * Checks saving a chat, reading it from the chat history, the five-record cap and deleting one
 * chosen record, all as alice chatting with bob. Records are kept in the list's historyKeys in the
 * same order as its rows. Opening a record gives a ChatScreen in mode 1 with the saved lines, and
 * OK goes back to the history list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HistoryTest
{
	/** Saves a chat, opens it from the history and deletes it; status lines alone are not saved, five records at most are kept and Del removes the chosen one. */
	@Test
	public void savesOpensAndDeletesHistory() throws Exception
	{
		Peer bob = Peer.signIn("bob@example.com", "bobpass");
		Phone.signIn("alice@example.com", "alicepass");
		ChatScreen screen = Phone.chat("Friends", "bob@example.com");
		Phone.press("Save chat");
		// A chat holding only its title line has nothing to save.
		assertEquals("Nothing to save", Phone.alert());
		bob.call("alice@example.com", "bob@example.com").say("see you :)");
		// Waits until the screen counts two entries, which happens once bob's message arrives.
		Phone.waitUntil(() -> screen.messageCount == 2);
		Phone.press("Save chat");
		assertEquals("Save successful", Phone.alert());
		Phone.waitFor(ChatScreen.class);
		Phone.press("Back");
		Phone.waitFor(ContactList.class);
		Phone.press("Chat history");
		ConversationList list = Phone.waitFor(ConversationList.class);
		assertEquals("Chat History", list.getTitle());
		assertEquals(1, list.size());
		// A history row is the display name, then a date and a time.
		assertTrue(list.getString(0), list.getString(0).matches("Bob \\d{4}-\\d+-\\d+ \\d+:\\d+"));
		Phone.press("Open");
		ChatScreen history = Phone.waitFor(ChatScreen.class);
		assertEquals(1, history.mode);
		assertEquals(list.getString(0), history.statusLine);
		assertEquals(1, history.historyLines.length);
		// A record keeps each chat line as pieces joined by carriage returns: name label, text,
		// and the smile image piece for ":)".
		assertTrue(history.historyLines[0], history.historyLines[0].matches("-?\\d+,1,Bob : \r-?\\d+,2,see you \rI,-?\\d+,smile"));
		Phone.press("OK");
		Phone.waitFor(ConversationList.class);
		// Del asks for confirmation, and after OK the empty history returns to the contact list.
		Phone.press("Del");
		Phone.waitFor(AboutForm.class);
		Phone.press("OK");
		Phone.waitFor(ContactList.class);
		Phone.press("Chat history");
		assertEquals("Chat history is empty", Phone.alert());
		Phone.chat("Friends", "bob@example.com");
		// Five saves fill the history, and the sixth is refused with an alert.
		for (int i = 0; i < 5; i++)
		{
			Phone.press("Save chat");
			assertEquals("Save successful", Phone.alert());
			Phone.waitFor(ChatScreen.class);
		}
		Phone.press("Save chat");
		assertEquals("Can't save more than 5 records", Phone.alert());
		Phone.waitFor(ChatScreen.class);
		Phone.press("Back");
		Phone.waitFor(ContactList.class);
		Phone.press("Chat history");
		ConversationList five = Phone.waitFor(ConversationList.class);
		// Copies the keys and drops index 2, giving the order expected after the third record is
		// deleted.
		List<Object> kept = new ArrayList<>(five.historyKeys);
		kept.remove(2);
		five.setSelectedIndex(2, true);
		Phone.press("Del");
		Phone.waitFor(AboutForm.class);
		Phone.press("OK");
		Phone.waitFor(ConversationList.class);
		Phone.press("Back");
		Phone.waitFor(ContactList.class);
		Phone.press("Chat history");
		ConversationList four = Phone.waitFor(ConversationList.class);
		// The remaining keys keep their order after the list is rebuilt.
		assertEquals(kept, four.historyKeys);
		// Each of the four remaining records still opens and returns to the list.
		for (int i = 0; i < 4; i++)
		{
			four.setSelectedIndex(i, true);
			Phone.press("Open");
			Phone.waitFor(ChatScreen.class);
			Phone.press("OK");
			Phone.waitFor(ConversationList.class);
		}
	}
}
