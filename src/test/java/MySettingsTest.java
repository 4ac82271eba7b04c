import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class MySettingsTest
{
	static ContactList list;
	static Peer bob;
	/**
	 * Holds the name the form should show next; rename checks it and then updates it, so each call
	 * expects the name set last.
	 */
	static String name = "Alice Liddell";

	@BeforeClass
	public static void signIn() throws Exception
	{
		bob = Peer.signIn("bob@example.com", "bobpass");
		list = Phone.signIn("alice@example.com", "alicepass");
	}

	static void rename(String newName)
	{
		Phone.press("My settings");
		TextField field = (TextField)Phone.waitFor(ContactForm.class).get(0);
		assertEquals(name, field.getString());
		field.setString(name = newName);
		Phone.press("OK");
		Phone.waitFor(ContactList.class);
	}

	/** My settings renames you: the title shows the new name and a watching contact gets it. */
	@Test
	public void renamesYou() throws Exception
	{
		rename("Alice 100% ü");
		Phone.waitUntil(() -> list.getTitle().equals("Online: Alice 100% ü"));
		// The name goes out URL-encoded: a space becomes %20 and % becomes %25, while ü is sent as
		// it is.
		bob.expect("NLN NLN alice@example.com Alice%20100%25%20ü ");
	}

	/** A name longer than 50 characters is cut in the title. */
	@Test
	public void cutsALongNameInTheTitle() throws Exception
	{
		rename("Alice who went down the rabbit hole and met the Queen");
		// The title keeps the first 50 characters, up to "Qu", then adds "...".
		Phone.waitUntil(() -> list.getTitle().equals("Online: Alice who went down the rabbit hole and met the Qu..."));
	}
}
