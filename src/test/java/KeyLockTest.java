/*
 * Locks the keys from the contact list and checks which key presses unlock them. A message that
 * arrives while locked raises the screen's hasNewMessage flag.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class KeyLockTest
{
	/** Locks the keys: a message shows the notice, and only * then # unlocks back to the contact list. */
	@Test
	public void locksUntilStarThenPound() throws Exception
	{
		Peer bob = Peer.signIn("bob@example.com", "bobpass");
		Phone.signIn("alice@example.com", "alicepass");
		Phone.press("Key Lock");
		KeyLockScreen lock = Phone.waitFor(KeyLockScreen.class);
		assertFalse(lock.hasNewMessage);
		bob.call("alice@example.com", "bob@example.com").say("are you there?");
		Phone.waitUntil(() -> lock.hasNewMessage);
		// This sequence never has * directly followed by #, so pressing # after * * is the first
		// correct pair.
		for (int key : new int[]{Canvas.KEY_POUND, Canvas.KEY_STAR, Canvas.KEY_NUM1, Canvas.KEY_POUND, Canvas.KEY_STAR, Canvas.KEY_STAR})
			Phone.key(key);
		// The pause gives a wrong unlock time to change the screen before the check.
		Phone.sleep(300);
		assertSame(lock, Phone.current());
		Phone.key(Canvas.KEY_POUND);
		Phone.waitFor(ContactList.class);
	}
}
