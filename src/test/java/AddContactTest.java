/*
 * Drives the add-contact form and the contact list of a phone signed in as alice. add opens the
 * form, types the address, ticks the group whose label matches and presses OK. The first test
 * checks a malformed address and then a good one under Work. The second test checks an unknown
 * address, then a second user who removes alice and adds her back. That makes the phone offer him,
 * and its list rows and status icon are read afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class AddContactTest
{
	/**
	 * Shared by both tests, because the sign-in happens only once for the class.
	 */
	static ContactList list;

	@BeforeClass
	public static void signIn() throws Exception
	{
		list = Phone.signIn("alice@example.com", "alicepass");
	}

	static void add(String email, String group)
	{
		Phone.press("Add contact");
		ContactForm form = Phone.waitFor(ContactForm.class);
		((TextField)form.get(0)).setString(email);
		ChoiceGroup groups = (ChoiceGroup)form.get(1);
		// If no label matches, the form keeps its default group.
		for (int i = 0; i < groups.size(); i++)
			if (groups.getString(i).equals(group))
				groups.setSelectedIndex(i, true);
		Phone.press("OK");
	}

	/** Add contact: a bad address is refused, a good one lands in the chosen group. */
	@Test
	public void addsAContactIntoAGroup() throws Exception
	{
		add("erin.example.com", "Work");
		assertEquals("Please input a valid MSN account (ex: 123@abc.com)", Phone.alert());
		// The refused form stays open, so Back is needed to get back to the list.
		Phone.waitFor(ContactForm.class);
		Phone.press("Back");
		Phone.waitFor(ContactList.class);
		// Unfolding Work first lets the new contact show up as a row under it.
		Phone.select("Work");
		Phone.press("Chat/Fold");
		add("erin@example.com", "Work");
		Phone.waitFor(ContactList.class);
		// Erin appears in the Work group after Carol, at the end of the rows.
		Phone.waitUntil(() -> Phone.rows(list).endsWith("Work\nCarol\nErin\n"));
	}

	/** An unknown address fails with an alert; someone who adds you is offered, and OK adds him. */
	@Test
	public void refusesUnknownAndOffersAddBack() throws Exception
	{
		add("nobody@example.com", "Friends");
		assertEquals("Unable to add nobody@example.com", Phone.alert());
		Phone.waitFor(ContactList.class);
		// Removing Dave asks for confirmation on an AboutForm, and OK removes him from the list.
		Phone.select("Dave");
		Phone.press("Remove contact");
		Phone.waitFor(AboutForm.class);
		Phone.press("OK");
		Phone.waitUntil(() -> !Phone.rows(list).contains("Dave"));
		Peer dave = Peer.signIn("dave@example.com", "davepass");
		// Dave drops alice from his forward list and then adds her back with ADC, which makes the
		// phone show its add-back prompt.
		dave.send("REM 10 FL alice@example.com");
		dave.expect("REM 10");
		dave.send("ADC 11 FL N=alice@example.com F=alice@example.com");
		// The prompt text is read before OK, because pressing OK replaces the form.
		String prompt = ((StringItem)Phone.waitFor(ContactForm.class).get(0)).getText();
		Phone.press("OK");
		Phone.waitFor(ContactList.class);
		// Dave returns under Individuals as the first contact row, with the online icon.
		Phone.waitUntil(() -> Phone.rows(list).startsWith("Individuals\nDave\n") && list.getImage(1) == IconCache.iconsByStatus.get("NLN"));
		assertTrue(prompt, prompt.startsWith("dave@example.com (Dave) added you to his/her contact list"));
	}
}
