/*
 * Runs one long chat session as alice to check composing, emoticons, settings and send failures.
 * Bob and carol sign in as peers first; bob answers on a switchboard opened by Phone.sendTo. The
 * box, the emoticon picker and the setting form take turns as the current screen, so each step
 * waits for the next screen before acting. emoticon puts the caret at 0 and picks an emoticon by
 * its code. choose picks one option on a SettingForm and returns to the text box.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class ChatTest
{
	/** Chats with bob: emoticons inserted then appended, none past the input limit, his smiley laid out, the Form compose mode, no chat with someone offline, and a send carol never answers fails. */
	@Test
	public void chatsWithEmoticonsInBothComposeModes() throws Exception
	{
		Peer carol = Peer.signIn("carol@example.com", "carolpass");
		Peer bob = Peer.signIn("bob@example.com", "bobpass");
		Phone.signIn("alice@example.com", "alicepass");
		// Dave has not signed in, so the phone refuses to open a chat with him.
		Phone.select("Dave");
		Phone.press("Chat/Fold");
		assertEquals("Can't send a message because he/she is offline or blocked.", Phone.alert());
		Conversation chat = Phone.chat("Friends", "bob@example.com").conversation;
		// A new chat starts with one line holding only the title "Chat with: Bob".
		assertTrue(chat.lines.toString().matches("\\[\\[-?\\d+,3,Chat with: Bob\\]\\]"));
		Phone.press("Compose");
		ChatTextBox box = Phone.waitFor(ChatTextBox.class);
		// 149 characters leave no room for the first emoticon, so the picker answers with an alert
		// instead of inserting it.
		box.setText("x".repeat(149));
		Phone.press("Emoticons");
		EmoticonPicker picker = Phone.waitFor(EmoticonPicker.class);
		picker.commandAction(UltraIM.selectCommand, picker.get(0));
		assertEquals("Input exceed maximum", Phone.alert());
		Phone.waitFor(ChatTextBox.class);
		box.setText("hi bob");
		// Insert mode is the default: with the caret at 0, ";)" lands before the text.
		emoticon(box, ";)");
		assertEquals(";)hi bob", box.getString());
		Phone.press("Insert/Append");
		choose("Append");
		// Setting 15 keeps the choice, "1" meaning Append, which adds the next code at the end
		// whatever the caret.
		assertEquals("1", MainMenu.loadSetting(15));
		emoticon(box, ":)");
		assertEquals(";)hi bob:)", box.getString());
		Peer sb = Phone.sendTo(bob, "bob@example.com");
		// On this switchboard, bob first receives a trial notice naming alice's account, then her
		// text.
		assertEquals("(alice@example.com is using 'UltraIM' mobile messenger trial)", sb.hear());
		assertEquals(";)hi bob:)", sb.hear());
		Phone.waitFor(ChatScreen.class);
		// The box is emptied once the message is sent.
		assertEquals("", box.getString());
		sb.say("hi alice :)");
		Phone.waitUntil(() -> chat.lines.size() == 3);
		// The third line, after the title and alice's message, is bob's: a name label, the text,
		// and an image piece named smile in place of ":)".
		assertTrue(chat.lines.toString(), chat.lines.lastElement().toString().matches("\\[-?\\d+,1,Bob : , -?\\d+,2,hi alice , I,-?\\d+,smile\\]"));
		Phone.press("Compose");
		Phone.waitFor(ChatTextBox.class);
		Phone.press("Compose settings");
		choose("Form");
		// Setting 17 records the Form compose mode, so the next Compose opens a ComposeForm
		// instead of the text box.
		assertEquals("1", MainMenu.loadSetting(17));
		Phone.press("Back");
		Phone.waitFor(ChatScreen.class);
		Phone.press("Close this convers.");
		// Closing the chat makes the phone say BYE on the switchboard.
		sb.expect("BYE alice@example.com");
		ChatScreen screen = Phone.chat("Friends", "bob@example.com");
		Phone.press("Compose");
		Phone.waitFor(ComposeForm.class).setText("by form");
		assertEquals("by form", Phone.sendTo(bob, "bob@example.com").hear());
		Phone.waitFor(ChatScreen.class);
		bob.close();
		// When bob signs out, the open screen's status line changes to Offline, and composing to
		// him is refused.
		Phone.waitUntil(() -> screen.statusLine.equals("Offline: Bob"));
		Phone.press("Compose");
		assertEquals("Can't send a message because he/she is offline or blocked.", Phone.alert());
		Phone.waitFor(ChatScreen.class);
		Phone.press("Back");
		Conversation quiet = Phone.chat("Work", "carol@example.com").conversation;
		// The send runs on its own thread so the test can bound it: carol never answers, and
		// within 40 seconds the call must return and log a failure line in her chat.
		Thread send = new Thread(() -> MsnManager.getInstance().sendInvitation("", "carol@example.com", "hello?"));
		send.start();
		send.join(40000);
		assertFalse("the send still waits for carol", send.isAlive());
		assertTrue(quiet.lines.toString(), quiet.lines.toString().contains("Unable to send message to the recipient!"));
	}

	static void emoticon(TextBox box, String code) throws Exception
	{
		// setCaretPosition is reached through reflection and made accessible, because the test
		// cannot call it directly.
		Method caret = TextBox.class.getDeclaredMethod("setCaretPosition", int.class);
		caret.setAccessible(true);
		caret.invoke(box, 0);
		Phone.press("Emoticons");
		EmoticonPicker picker = Phone.waitFor(EmoticonPicker.class);
		// Each picker item is an image whose alt text is the emoticon code.
		for (int i = 0; i < picker.size(); i++)
			if (((ImageItem)picker.get(i)).getAltText().equals(code))
				picker.commandAction(UltraIM.selectCommand, picker.get(i));
		Phone.waitFor(ChatTextBox.class);
	}

	/**
	 * Item 0 of the setting form is the choice group, and the option is matched by its label.
	 */
	static void choose(String option)
	{
		SettingForm form = Phone.waitFor(SettingForm.class);
		ChoiceGroup choice = (ChoiceGroup)form.get(0);
		for (int i = 0; i < choice.size(); i++)
			if (choice.getString(i).equals(option))
				choice.setSelectedIndex(i, true);
		Phone.press("OK");
		Phone.waitFor(ChatTextBox.class);
	}
}
