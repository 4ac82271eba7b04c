import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class RemoveBlockTest
{
	static ContactList list;

	@BeforeClass
	public static void signIn() throws Exception
	{
		list = Phone.signIn("alice@example.com", "alicepass");
	}

	/**
	 * Returns the text of the confirmation form's first item, but only after OK has been pressed
	 * and the contact list is back on screen, so callers can assert on the list straight away.
	 */
	static String confirm(String command, String row)
	{
		Phone.select(row);
		Phone.press(command);
		String text = ((StringItem)Phone.waitFor(AboutForm.class).get(0)).getText();
		Phone.press("OK");
		Phone.waitFor(ContactList.class);
		return text;
	}

	/** Remove contact: after the confirmation the contact leaves the list, also when a row above it moved meanwhile. */
	@Test
	public void removesAContact() throws Exception
	{
		Phone.select("Work");
		Phone.press("Chat/Fold");
		Phone.select("Carol");
		// The confirmation for Carol stays open while Dave signs in and turns online, so rows may
		// be redrawn or reordered meanwhile; the removal must still reach carol and not whichever
		// contact now sits at her old row.
		Phone.press("Remove contact");
		Phone.waitFor(AboutForm.class);
		Peer.signIn("dave@example.com", "davepass");
		Phone.waitUntil(() -> list.contacts.findByName("dave@example.com").presence.status.equals("NLN"));
		Phone.press("OK");
		Phone.waitUntil(() -> list.contacts.findByName("carol@example.com") == null);
		// Dave is removed through the helper, which also checks the confirmation wording built
		// from his e-mail.
		assertEquals("Are you sure to REMOVE this contact : dave@example.com", confirm("Remove contact", "Dave"));
		// Waits for both the row text and the contact registry, because the list rows and the
		// model are updated separately.
		Phone.waitUntil(() -> !Phone.rows(list).contains("Dave"));
		assertNull(list.contacts.findByName("dave@example.com"));
	}

	/** Block/Unblock: a blocked contact sees you offline, and online again once unblocked. */
	@Test
	public void blocksAndUnblocks() throws Exception
	{
		Peer bob = Peer.signIn("bob@example.com", "bobpass");
		Phone.select("Friends");
		Phone.press("Chat/Fold");
		Contact contact = list.contacts.findByName("bob@example.com");
		Phone.waitUntil(() -> contact.presence.status.equals("NLN"));
		assertEquals("Are you sure to BLOCK this contact : bob@example.com", confirm("Block/Unblock", "Bob"));
		// The server hides a blocker from the watcher he blocks, so bob's connection must receive
		// FLN for alice.
		bob.expect("FLN alice@example.com");
		// The BL marker is looked up through ContactRegistry.codeOf rather than used as a raw key;
		// after it appears, the row's icon must switch to the blocked icon.
		Phone.waitUntil(() -> contact.attributes.containsKey(ContactRegistry.codeOf("BL")));
		Phone.waitUntil(() -> list.getImage(list.entryKeys.indexOf("bob@example.com")) == IconCache.blockedIcon);
		Phone.select("Bob");
		Phone.press("Chat/Fold");
		// Opening a chat with a blocked contact gives this alert instead of a chat screen; the
		// alert is dismissed before the list is awaited again.
		assertEquals("Can't send a message because he/she is offline or blocked.", Phone.alert());
		Phone.waitFor(ContactList.class);
		assertEquals("Are you sure to UNBLOCK this contact : bob@example.com", confirm("Block/Unblock", "Bob"));
		// Unblocking makes bob see alice again, so he gets NLN with her status NLN; locally the
		// contact must then carry AL and no longer BL, and show the online icon.
		bob.expect("NLN NLN alice@example.com");
		Phone.waitUntil(() -> contact.attributes.containsKey(ContactRegistry.codeOf("AL")) && !contact.attributes.containsKey(ContactRegistry.codeOf("BL")));
		Phone.waitUntil(() -> list.getImage(list.entryKeys.indexOf("bob@example.com")) == IconCache.iconsByStatus.get("NLN"));
	}
}
