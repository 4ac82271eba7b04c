/*
 * Signs alice out, and loses her connection through a second sign-in elsewhere, all on one MIDlet
 * shared by both tests. The signIn helper goes through the trial only on its first call and later
 * connects straight from the main menu. bob's peer connection confirms what contacts see. The
 * connection-loss check runs twice, with Auto Reconnect on and then off, to compare the error
 * text.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

public class SignOutTest
{
	/**
	 * Static because the trial must be passed only once per JVM, whichever test runs first.
	 */
	static boolean first = true;

	static ContactList signIn() throws Exception
	{
		if (first)
		{
			first = false;
			return Phone.signIn("alice@example.com", "alicepass");
		}
		Phone.connect("alice@example.com", "alicepass");
		ContactList list = Phone.waitFor(ContactList.class);
		Phone.waitUntil(() -> MsnManager.getInstance().session.listSynced && ContactList.ready);
		return list;
	}

	/** Sign out: after the confirmation the main menu shows and contacts see you go offline. */
	@Test
	public void signsOut() throws Exception
	{
		Peer bob = Peer.signIn("bob@example.com", "bobpass");
		signIn();
		// bob must first see alice online, so that the later FLN can only come from the sign-out.
		bob.expect("NLN NLN alice@example.com");
		Phone.press("Sign out");
		Phone.waitFor(AboutForm.class);
		Phone.press("OK");
		Phone.waitFor(MainMenu.class);
		bob.expect("FLN alice@example.com");
		bob.close();
	}

	static String loseConnection() throws Exception
	{
		signIn();
		// The second sign-in of alice takes the session over: the server sends OUT OTH to the
		// phone's connection and closes it, which the phone shows as the Error form.
		Peer elsewhere = Peer.signIn("alice@example.com", "alicepass");
		String error = Phone.error();
		Phone.press("OK");
		Phone.waitFor(MainMenu.class);
		// The peer is closed so the next signIn of alice is not taken over again.
		elsewhere.close();
		return error;
	}

	/** A sign-in elsewhere loses the connection: the error offers a reconnect unless Auto Reconnect is off. */
	@Test
	public void losesTheConnection() throws Exception
	{
		String lost = "Lost server connection or you have signed in to MSN elsewhere.";
		// With Auto Reconnect on, the reconnect note is appended after a CRLF.
		assertEquals(lost + "\r\nPress 'OK' or reconnect automatically after 30 seconds", loseConnection());
		Phone.select("Configurations");
		Phone.press("Open");
		Phone.waitFor(ConfigMenu.class);
		Phone.select("Auto Reconnect");
		Phone.press("Open");
		((ChoiceGroup)Phone.waitFor(SettingForm.class).get(0)).setSelectedIndex(1, true);
		Phone.press("OK");
		Phone.waitFor(ConfigMenu.class);
		Phone.press("Back");
		Phone.waitFor(MainMenu.class);
		assertEquals(lost, loseConnection());
	}
}
