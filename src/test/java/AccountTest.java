/*
 * Walks the sign-in form through the phone screens and checks which accounts it refuses and which
 * it keeps. enter fills the e-mail, password and remember fields and presses OK. openAccount
 * reaches that form from the main menu, so each test must start on the main menu. The checks read
 * the alert text, the account row of the main menu, and stored settings 4 and 5, which hold the
 * saved e-mail and password.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class AccountTest
{
	@BeforeClass
	public static void firstStart() throws Exception
	{
		// Runs once, before either test opens the account form.
		Phone.trial();
	}

	static void enter(String email, String password, boolean remember)
	{
		// Items 1 and 2 of the form take the e-mail and password, and item 3 holds the remember
		// choice as its option 0.
		SignInForm form = Phone.waitFor(SignInForm.class);
		((TextField)form.get(1)).setString(email);
		((TextField)form.get(2)).setString(password);
		((ChoiceGroup)form.get(3)).setSelectedIndex(0, remember);
		Phone.press("OK");
	}

	static void openAccount()
	{
		Phone.waitFor(MainMenu.class);
		Phone.select("Acnt.");
		Phone.press("Open");
	}

	/** An e-mail without '@' is refused; a good account, remembered, is saved and shown in the main menu. */
	@Test
	public void savesAccount() throws Exception
	{
		openAccount();
		enter("alice.example.com", "alicepass", true);
		// The refused form stays up, so the next enter call fills it again without reopening it.
		assertEquals("Please input a valid MSN account (ex: 123@abc.com)", Phone.alert());
		// The spaces around the address are trimmed away: the menu row and the stored setting both
		// show it bare.
		enter(" alice@example.com ", "alicepass", true);
		MainMenu menu = Phone.waitFor(MainMenu.class);
		assertEquals("Acnt.: alice@example.com", menu.getString(1));
		assertEquals("alice@example.com", MainMenu.loadSetting(4));
		assertEquals("alicepass", MainMenu.loadSetting(5));
	}

	/** Empty fields, spaces or non-ASCII text and an e-mail starting with '@' are refused; an account not remembered is used but not saved. */
	@Test
	public void refusesBadAccounts() throws Exception
	{
		openAccount();
		String[][] cases = {
			{"", "pw", "E-mail or password is invalid"},
			{"bob@example.com", " ", "E-mail or password is invalid"},
			{"bob smith@example.com", "pw", "E-mail can't include any non-ASCII character"},
			{"b\u00f6b@example.com", "pw", "E-mail can't include any non-ASCII character"},
			{"bob@example.com", "p w", "Password can't include any non-ASCII character"},
			{"bob@example.com", "p\u00e4ss", "Password can't include any non-ASCII character"},
			{"@example.com", "pw", "Please input a valid MSN account (ex: 123@abc.com)"}};
		for (String[] c : cases)
		{
			enter(c[0], c[1], true);
			// The inputs go into the assert message, so a failure names the case that broke.
			assertEquals(c[0] + "/" + c[1], c[2], Phone.alert());
		}
		// Whatever account is stored at this point must survive an entry that is not remembered.
		String saved = MainMenu.loadSetting(4);
		enter("erin@example.com", "erinpass", false);
		assertEquals("Acnt.: erin@example.com", Phone.waitFor(MainMenu.class).getString(1));
		// The menu shows erin, but setting 4 still holds the earlier account, so nothing was
		// written.
		assertEquals(saved, MainMenu.loadSetting(4));
	}
}
