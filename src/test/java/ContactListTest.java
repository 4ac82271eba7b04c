/*
 * Checks how the contact list folds groups, shows a friend's details and re-sorts contacts as they
 * sign in and out, all as alice. sortBy goes through the Config. menu to the Sort Contacts
 * setting, picks an option by index and comes back to the list. Option 0 groups contacts by their
 * groups and option 1 by online status. Rows are read as one newline-joined string, and group
 * headers and contacts carry different icons.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContactListTest
{
	/**
	 * Signed in once for both tests, so the folds one test leaves open carry over.
	 */
	static ContactList list;

	@BeforeClass
	public static void signIn() throws Exception
	{
		list = Phone.signIn("alice@example.com", "alicepass");
	}

	static void sortBy(int option)
	{
		Phone.press("Config.");
		Phone.waitFor(ConfigMenu.class);
		Phone.select("Sort Contacts");
		Phone.press("Open");
		((ChoiceGroup)Phone.waitFor(SettingForm.class).get(0)).setSelectedIndex(option, true);
		Phone.press("OK");
		Phone.waitFor(ConfigMenu.class);
		Phone.press("Back");
		Phone.waitFor(ContactList.class);
	}

	/** Contact list: a group folds and unfolds, and Friend's info tells a contact's details. */
	@Test
	public void foldsGroupsAndShowsInfo() throws Exception
	{
		// Sort option 0 shows the groups, with Individuals open and Dave under it.
		sortBy(0);
		Phone.select("Individuals");
		Phone.press("Chat/Fold");
		// Folding Individuals hides Dave and gives its header the closed icon.
		assertEquals("Individuals\nFriends\nWork\n", Phone.rows(list));
		assertSame(IconCache.groupClosedIcon, list.getImage(0));
		Phone.press("Chat/Fold");
		assertEquals("Individuals\nDave\nFriends\nWork\n", Phone.rows(list));
		assertSame(IconCache.groupOpenIcon, list.getImage(0));
		Phone.select("Work");
		Phone.press("Chat/Fold");
		// Only Carol sits in Work, so unfolding it adds her as the last row.
		assertEquals("Individuals\nDave\nFriends\nWork\nCarol\n", Phone.rows(list));
		Phone.select("Carol");
		Phone.press("Friend's info");
		Form info = Phone.waitFor(AboutForm.class);
		// Carol is not signed in here, so her status reads Offline.
		assertEquals("Status : Offline\nDisplay Name : Carol\nE-mail : carol@example.com", ((StringItem)info.get(0)).getText());
		Phone.press("OK");
		Phone.waitFor(ContactList.class);
	}

	/** Sorted by status, a contact moves between Online and Offline as he signs in and out. */
	@Test
	public void sortsByStatusAndMovesContacts() throws Exception
	{
		sortBy(1);
		// Setting 13 stores the sort choice.
		assertEquals("1", MainMenu.loadSetting(13));
		// Nobody is online yet, and the Offline header starts folded.
		assertEquals("Online\nOffline\n", Phone.rows(list));
		Phone.select("Offline");
		Phone.press("Chat/Fold");
		assertEquals("Online\nOffline\nBob\nCarol\nDave\n", Phone.rows(list));
		Peer carol = Peer.signIn("carol@example.com", "carolpass");
		// Once carol signs in, she moves under the Online header with the NLN icon.
		Phone.waitUntil(() -> Phone.rows(list).equals("Online\nCarol\nOffline\nBob\nDave\n"));
		assertSame(IconCache.iconsByStatus.get("NLN"), list.getImage(1));
		carol.close();
		// When she signs out, she goes back under Offline but is placed after Bob and Dave rather
		// than in name order, and she carries the FLN icon at row 4.
		Phone.waitUntil(() -> Phone.rows(list).equals("Online\nOffline\nBob\nDave\nCarol\n"));
		assertSame(IconCache.iconsByStatus.get("FLN"), list.getImage(4));
	}
}
