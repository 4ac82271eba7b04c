/*
 * Runs a multi-party chat as alice with bob and carol answering as peers, and follows the chat as
 * people join and leave. invite picks the only name offered on the invite form and lets that peer
 * answer the ring. last reads the newest line of a chat, where join and leave notices appear. The
 * checks read the chat's contactType, its status line, the session's chats and chatSessions, and
 * the failure lines logged when nobody is left. A later part invites before the first message,
 * then lets bob open his own group switchboard that alice joins.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

public class MultiPartyTest
{
	/** Invites carol into a chat with bob and they leave: one left alone with no chat of his own gets it back, with nobody left a send fails; an invite before the first message calls both, and a group alice joins gets its own chat. */
	@Test
	public void invitesAndLeaves() throws Exception
	{
		Peer bob = Peer.signIn("bob@example.com", "bobpass");
		Peer carol = Peer.signIn("carol@example.com", "carolpass");
		Phone.signIn("alice@example.com", "alicepass");
		ChatScreen screen = Phone.chat("Friends", "bob@example.com");
		Conversation chat = screen.conversation;
		Phone.press("Compose");
		Phone.waitFor(ChatTextBox.class).setText("hi bob");
		Peer bobSb = Phone.sendTo(bob, "bob@example.com");
		Phone.waitFor(ChatScreen.class);
		Peer carolSb = invite(carol, "Carol", "carol@example.com");
		Phone.waitUntil(() -> last(chat).endsWith("Carol joined!]"));
		// With a second person joined, the chat's contact type becomes Multiway.
		assertEquals("Multiway", chat.contactType);
		Phone.press("Participants");
		assertEquals("Bob\nCarol\n", Phone.alert());
		Phone.waitFor(ChatScreen.class);
		bobSb.close();
		Phone.waitUntil(() -> last(chat).endsWith("Bob left!]"));
		// Once bob leaves, the status line addresses carol alone.
		assertEquals("To: Carol", screen.statusLine);
		bobSb = invite(bob, "Bob", "bob@example.com");
		Phone.waitUntil(() -> last(chat).endsWith("Bob joined!]"));
		carol.call("alice@example.com", "carol@example.com").say("just us");
		// Carol's own call opens a second chat in the session.
		Phone.waitUntil(() -> chat.session.chats.size() == 2);
		bobSb.close();
		Phone.waitUntil(() -> last(chat).endsWith("Bob left!]"));
		// With bob gone again, the remaining carol has her own chat, so this one stays Multiway.
		assertEquals("Multiway", chat.contactType);
		carolSb.close();
		// After carol leaves, the chat's id is dropped from the session's switchboard map.
		Phone.waitUntil(() -> last(chat).endsWith("Carol left!]") && !MsnManager.getInstance().session.chatSessions.containsKey(chat.contactId));
		Phone.press("Compose");
		Phone.waitFor(ChatTextBox.class).setText("anyone?");
		Phone.press("Send");
		// Removes the breaks between wrapped lines so the failure notice can be searched as one
		// string.
		String text = chat.lines.toString().replaceAll("\\], \\[-?\\d+,3,", "");
		assertTrue(text, text.contains("Unable to send message because nobody in the conversation! Please close it."));
		Phone.waitFor(ChatScreen.class);
		Phone.press("Invite");
		// The invite form offers two names.
		assertEquals(2, ((ChoiceGroup)Phone.waitFor(InviteForm.class).get(0)).size());
		Phone.press("OK");
		// OK with no name ticked leads to a second copy of the failure notice, giving three pieces
		// when split.
		Phone.waitUntil(() -> chat.lines.toString().replaceAll("\\], \\[-?\\d+,3,", "").split("nobody in the conversation").length == 3);
		// Carol's one-to-one chat, found by her address, is kept for the check at the end.
		Conversation justUs = (Conversation)chat.session.chatsByKey.get("carol@example.com");
		Phone.waitFor(ChatScreen.class);
		Phone.press("Back");
		Conversation fresh = Phone.chat("Friends", "bob@example.com").conversation;
		// Inviting before the first message makes OK ring both bob and carol, so each answers.
		inviteForm("Carol\n").setSelectedIndex(0, true);
		Phone.press("OK");
		bob.answer("bob@example.com");
		carol.answer("carol@example.com");
		Phone.waitUntil(() -> last(fresh).endsWith("Carol joined!]"));
		assertEquals("Multiway", fresh.contactType);
		// Bob opens his own switchboard by hand, calls carol and then alice, and the join of alice
		// proves the phone accepted.
		bob.send("XFR " + ++bob.trid + " SB");
		Peer group = new Peer("127.0.0.1", 1865);
		group.send("USR 1 bob@example.com " + bob.expect("XFR").split(" ")[5]);
		group.expect("USR");
		group.send("CAL 2 carol@example.com");
		carol.answer("carol@example.com");
		group.send("CAL 3 alice@example.com");
		group.expect("JOI alice@example.com");
		group.say("hi both");
		// The group bob opened arrives as a fourth chat, carol's own chat keeps her address as
		// contact type, and the group's message lands in the newest chat.
		Phone.waitUntil(() -> chat.session.chats.size() == 4);
		assertEquals("carol@example.com", justUs.contactType);
		assertTrue(last((Conversation)chat.session.chats.lastElement()).endsWith("hi both]"));
	}

	static String last(Conversation chat)
	{
		return chat.lines.lastElement().toString();
	}

	/**
	 * Checks that the form lists exactly the expected names, one per line, before the caller ticks
	 * one.
	 */
	static ChoiceGroup inviteForm(String rows)
	{
		Phone.press("Invite");
		ChoiceGroup choice = (ChoiceGroup)Phone.waitFor(InviteForm.class).get(0);
		String shown = "";
		for (int i = 0; i < choice.size(); i++)
			shown += choice.getString(i) + "\n";
		assertEquals(rows, shown);
		return choice;
	}

	/**
	 * Waits for the chat screen after OK, then lets the peer answer the ring and returns its
	 * switchboard.
	 */
	static Peer invite(Peer peer, String name, String email) throws Exception
	{
		inviteForm(name + "\n").setSelectedIndex(0, true);
		Phone.press("OK");
		Phone.waitFor(ChatScreen.class);
		return peer.answer(email);
	}
}
