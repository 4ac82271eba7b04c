/*
 * Signs alice in while bob is already online, first with a wrong password and then with the right
 * one. The wrong password must end on the Error form, and OK returns to the main menu. The right
 * one must show the folded group list, Dave's offline icon, the title with alice's name and bob
 * online once Friends is unfolded. Finally the test checks the notification server address stored
 * from the dispatch redirect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignInTest
{
	/** Sign in: a wrong password fails, the right one shows groups and presences and keeps the redirect. */
	@Test
	public void signsIn() throws Exception
	{
		Peer.signIn("bob@example.com", "bobpass");
		Phone.trial();
		MainMenu.saveSetting(2, "alice@example.com");
		Phone.connect("alice@example.com", "wrongpass");
		// Checked with startsWith because a reconnect note may follow the message.
		assertTrue(Phone.error().startsWith("Sign-in failed: wrong e-mail or password."));
		Phone.press("OK");
		Phone.waitFor(MainMenu.class);
		Phone.connect("alice@example.com", "alicepass");
		ContactList list = Phone.waitFor(ContactList.class);
		Phone.waitUntil(() -> MsnManager.getInstance().session.listSynced && ContactList.ready);
		assertEquals("Individuals\nDave\nFriends\nWork\n", Phone.rows(list));
		// Row 1 is Dave, who never signs in here, so his row carries the FLN icon.
		assertSame(IconCache.iconsByStatus.get("FLN"), list.getImage(1));
		assertEquals("Online: Alice Liddell", list.getTitle());
		Phone.select("Friends");
		Phone.press("Chat/Fold");
		assertEquals("Individuals\nDave\nFriends\nBob\nWork\n", Phone.rows(list));
		// Once Friends is unfolded, Bob is row 3; his icon turns NLN only when his presence
		// arrives.
		Phone.waitUntil(() -> list.getImage(3) == IconCache.iconsByStatus.get("NLN"));
		assertEquals("127.0.0.1", MainMenu.loadSetting(7));
		assertEquals("1864", MainMenu.loadSetting(8));
	}
}
