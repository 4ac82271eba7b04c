/*
 * Checks the list of open chats: one row for each chat, an icon marking chats with unread
 * messages, and closing chats from the list. Bob's chat is opened by alice and carol's arrives on
 * her own switchboard, so the two rows start with different icons. Some actions rebuild the list
 * as a new screen object, so waitForNew waits for the replacement before rows are read again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ConversationsTest
{
	/** Lists one row a chat, marks the rows of chats with new messages, and closes chats until none is left. */
	@Test
	public void listsMarksAndClosesChats() throws Exception
	{
		Peer bob = Peer.signIn("bob@example.com", "bobpass");
		Peer carol = Peer.signIn("carol@example.com", "carolpass");
		Phone.signIn("alice@example.com", "alicepass");
		Phone.chat("Friends", "bob@example.com");
		Phone.press("Conversations");
		ConversationList list = Phone.waitFor(ConversationList.class);
		assertEquals("Bob\n", Phone.rows(list));
		// Carol's message opens a second chat, which appends a row to the list already shown.
		carol.call("alice@example.com", "carol@example.com").say("hi alice");
		Phone.waitUntil(() -> list.size() == 2);
		assertEquals("Bob\nCarol\n", Phone.rows(list));
		// Bob's chat holds nothing unread and shows the session icon, while carol's unread message
		// marks her row.
		assertSame(IconCache.sessionIcon, list.getImage(0));
		assertSame(IconCache.newMessageIcon, list.getImage(1));
		Peer bobSb = bob.call("alice@example.com", "bob@example.com");
		bobSb.say("ping");
		// Bob's new message marks his row without changing the order of the rows.
		Phone.waitUntil(() -> list.getImage(0) == IconCache.newMessageIcon);
		assertEquals("Bob\nCarol\n", Phone.rows(list));
		Phone.select("Carol");
		Phone.press("Open");
		Conversation chat = Phone.waitFor(ChatScreen.class).conversation;
		assertEquals("Carol", chat.displayName);
		Phone.press("Conversations");
		// Opening Carol cleared her mark, so the rebuilt list shows only Bob as unread.
		ConversationList again = waitForNew(list);
		assertSame(IconCache.newMessageIcon, again.getImage(0));
		assertSame(IconCache.sessionIcon, again.getImage(1));
		Phone.select("Bob");
		// Closing Bob's chat from the list says BYE on his switchboard and leaves only Carol.
		Phone.press("Close this convers.");
		bobSb.expect("BYE alice@example.com");
		ConversationList left = waitForNew(again);
		assertEquals("Carol\n", Phone.rows(left));
		Phone.press("Close this convers.");
		Phone.waitFor(ContactList.class);
		Phone.press("Conversations");
		// With no chat left, the Conversations command shows an alert instead of a list.
		assertEquals("There is no conversation alive!", Phone.alert());
	}

	/**
	 * Returns the current screen only after it is a ConversationList other than old, so its rows
	 * are not read from the stale list.
	 */
	static ConversationList waitForNew(ConversationList old)
	{
		Phone.waitUntil(() -> Phone.current() instanceof ConversationList && Phone.current() != old);
		return (ConversationList)Phone.current();
	}
}
