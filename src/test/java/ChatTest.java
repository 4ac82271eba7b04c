import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class ChatTest
{
	@Test
	public void sendsAndReceives() throws Exception
	{
		Peer bob = Peer.signIn("bob@example.com", "bobpass");
		ag list = Phone.signIn("alice@example.com", "alicepass");
		Phone.select("Friends");
		Phone.press("Chat/Fold");
		Phone.waitUntil(() -> list.contacts.findByName("bob@example.com").presence.status.equals("NLN"));
		Phone.select("Bob");
		Phone.press("Chat/Fold");
		Phone.waitFor(ChatScreen.class);
		Phone.press("Compose");
		ChatTextBox box = Phone.waitFor(ChatTextBox.class);
		box.setText("hello bob");
		CompletableFuture<Peer> sb = CompletableFuture.supplyAsync(() -> {
			try
			{
				return bob.answer("bob@example.com");
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		Phone.press("Send");
		Peer chat = sb.get();
		String first = chat.hear();
		System.out.println("FIRST " + first);
		assertEquals("hello bob", chat.hear());
		chat.say("hi alice :)");
		Phone.sleep(1000);
		System.out.println("LINES " + box.listener.lines);
	}
}
