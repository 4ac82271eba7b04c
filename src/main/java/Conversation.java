/*
 * Holds one chat, either with a single contact or with a group marked by the type "Multiway", and
 * turns its messages into positioned display lines for a shared chat screen. addMessage puts a
 * ready-made sender label in front of each message. layoutText then splits out emoticons found
 * through a character tree, passing plain runs to wrapText and icons to layoutSmiley. The layout
 * metrics are static and are filled in by the first instance; leftEdge starts at minus maxWidth
 * and becomes 2 only when loadTrialState accepts the stored record. Each line is a Vector of
 * "x,mode,text" or "I,x,image" strings, trimmed to maxLines.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public final class Conversation implements CommandListener
{
	public boolean blocked;
	public boolean chatOpen;
	public ChatScreen chatCanvas;
	public String contactId;
	public String contactType;
	/**
	 * X position where the next laid-out item starts; a value equal to leftEdge means the next
	 * item must open a new line.
	 */
	public int cursorX = 2;
	public String displayName;
	public String header;
	public InputView inputBox;
	public int nameLabelEnd;
	public Vector lines;
	public static int maxWidth;
	public static int firstLineWidth;
	public static int halfWidth;
	public static Font font;
	public static int maxLines;
	public static int emoticonWidth;
	public static int separatorWidth;
	public static int leftEdge;
	public static Vector userLabelLines;
	public static int userLabelEnd;
	public static int useAltInput;
	public static int inputMode;
	public boolean online;
	public boolean refreshEnabled = true;
	public EmoticonPicker smileys;
	public ContactList session;
	public String status;
	public boolean trialNotified;
	public boolean unreadCurrent;
	public boolean unreadOther;
	public String[][] members; // [i][1] is the display name
	public Vector nameLabelLines;

	public Conversation(String sessionId, String address, String name, String status, ContactList contactList)
	{
		contactId = sessionId;
		contactType = address;
		displayName = name;
		this.status = status;
		session = contactList;
		unreadCurrent = false;
		chatOpen = false;
		unreadOther = false;
		trialNotified = false;
		setHeader("To: ", 0);
		smileys = EmoticonPicker.getInstance();
		lines = new Vector();
		chatCanvas = ChatScreen.getInstance();
		// Static metrics are computed only while maxWidth is still 0, so later instances reuse the
		// first instance's values.
		if (maxWidth == 0)
		{
			maxWidth = chatCanvas.textWidth;
			font = chatCanvas.font;
			halfWidth = maxWidth / 2;
			// Space left on a label line for the ".. : " suffix; with halfWidth 100 and a suffix
			// 20 wide, labels are cut at 80.
			firstLineWidth = halfWidth - font.stringWidth(".. : ");
			separatorWidth = font.stringWidth(" : ");
			emoticonWidth = smileys.imageWidth;
			maxLines = chatCanvas.scrollLimit;
			leftEdge = maxWidth - 2 * maxWidth;// off screen until the trial check passes
			loadTrialState();
		}
		// Each conversation starts at the left edge, so its first item opens a fresh line.
		cursorX = leftEdge;
		// Group chats cache no name label here; addMessage lays out other senders' labels for each
		// message.
		if (!address.equals("Multiway"))
		{
			nameLabelLines = new Vector(3);
			nameLabelEnd = layoutLabel(name, nameLabelLines);
		}
		userLabelLines = new Vector(3);
		// The user's own label lives in static fields and is rebuilt by every new conversation, so
		// all conversations share the latest one.
		userLabelEnd = layoutLabel(session.personalMessage, userLabelLines);
		online = true;
		blocked = false;
	}

	public static final void setMaxLines(int max)
	{
		maxLines = max;
	}

	public final void setBlocked(boolean yesno)
	{
		blocked = yesno;
		refreshTitle();
	}

	public final void setStatus(String code)
	{
		status = code;
		refreshTitle();
	}

	public final void setUnreadCurrent(boolean yesno)
	{
		unreadCurrent = yesno;
		refreshTitle();
	}

	public final void setUnreadOther(boolean yesno)
	{
		unreadOther = yesno;
		refreshTitle();
	}

	public final void setDisplayName(String name)
	{
		displayName = name;
		refreshTitle();
		if (name.equals("Multiway"))
			nameLabelLines = null;
		else
		{
			nameLabelLines = new Vector(3);
			nameLabelEnd = layoutLabel(displayName, nameLabelLines);
		}
	}

	public final void rebuildUserLabel(String label)
	{
		userLabelLines = new Vector(3);
		userLabelEnd = layoutLabel(session.personalMessage, userLabelLines);
	}

	public final void setMembers(Vector contacts)
	{
		members = InviteForm.toStringArray(contacts);
	}

	/**
	 * Adds a message with its sender label to the conversation lines.
	 * @param sender the sender.
	 * @param body message body.
	 */
	public final synchronized void addMessage(String sender, String body)
	{
		// Own messages reuse the cached user label and one-to-one chats reuse the contact's label;
		// in a group only a sender matching displayName gets the cached label. copyLines copies
		// the rows, so appending the body cannot alter the cached labels.
		if (sender.equals(session.personalMessage))
		{
			copyLines(userLabelLines, lines);
			cursorX = userLabelEnd;
		}
		else if (!contactType.equals("Multiway"))
		{
			copyLines(nameLabelLines, lines);
			cursorX = nameLabelEnd;
		}
		else if (sender.equals(displayName))
		{
			copyLines(nameLabelLines, lines);
			cursorX = nameLabelEnd;
		}
		else
			cursorX = layoutLabel(sender, lines);
		// Wrap mode 2 lets the body span lines; resetting to the left edge afterwards makes the
		// next message start on a new line.
		cursorX = layoutText(cursorX, body, 2, lines);
		cursorX = getLeftEdge();
	}

	/**
	 * Wraps a message into lines automatically.
	 * @param text message body.
	 * @param wrapMode 1 = single line, other values wrap.
	 */
	public final synchronized void appendLine(String text, int wrapMode)
	{
		cursorX = wrapText(cursorX, text, wrapMode, lines);
		cursorX = getLeftEdge();
	}

	/**
	 * Adds text to the input box, checking the input limit, then shows the input box, after the
	 * warning when the text does not fit.
	 * @param text text to add
	 * @param position position where the text is inserted
	 */
	public final void insertEmoticon(String text, int position)
	{
		String old = inputBox.getText();
		// 150 matches the capacity that openInputBox gives the input box; text that would pass it
		// is rejected and the box content stays as it was.
		if (old.length() + text.length() > 150)
		{
			Alert alert = new Alert("", "Input exceed maximum", null, AlertType.WARNING);
			alert.setTimeout(Alert.FOREVER);
			UltraIM.display.setCurrent(alert, inputBox.asDisplayable());
			return;
		}
		else if (Conversation.inputMode == 0)
			inputBox.insertText(text, position);
		else
			inputBox.setText(old + text);
		openInputBox();
	}

	/**
	 * Lays out a message, with its emoticons, into flow items.
	 * @param x current X position.
	 * @param text text to layout.
	 * @param wrapMode 1 keeps the text on a single line, other values wrap it.
	 * @param lines list of output flow lines.
	 * @return X position after the text, or -1 when it doesn't fit a single line.
	 */
	public final int layoutText(int x, String text, int wrapMode, Vector lines)
	{
		int textSize = text.length();
		int valid = 0;
		Vector emotions = ContactList.emotionProperties.roots;
		String code;
		Vector matched;
		// Each pass cuts the text at valid, finds the first emoticon in the remainder, lays out
		// the plain text before it and then the icon, and moves valid past the code. Example with
		// ":)" as a code: "hi :) yo" gives located 3, lays out "hi " and the icon, sets valid to
		// 5, and the next pass finds no code, so " yo" is wrapped after the loop.
		for (int located = -1; valid < textSize; valid = located + code.length(), textSize = text.length())
		{
			text = text.substring(valid);
			matched = matchEmoticon(text, emotions);
			if (matched == null)
				break;
			located = (Integer)matched.elementAt(0);
			code = (String)matched.elementAt(1);
			if (located > 0 && (x = wrapText(x, text.substring(0, located), wrapMode, lines)) == -1)
				return x;
			// The code is mapped to an image name through the picker's table; -1 from either step
			// means a single-line label overflowed, and it is passed up to layoutLabel.
			if ((x = layoutSmiley(x, (String)smileys.emoticonCodes.get(code), wrapMode, lines)) == -1)
				return x;
		}
		if (valid < textSize)
			x = wrapText(x, text, wrapMode, lines);
		return x;
	}

	/**
	 * Walks a character tree in which each node is a Vector holding a Character and a child
	 * Vector, with a null child ending a complete code. From each start index it follows matching
	 * children; on a mismatch j is reset to the start, so the loop's j++ tries the next index.
	 * Returns the start index and the matched code, or null when no code occurs.
	 */
	public final Vector matchEmoticon(String text, Vector tree)
	{
		Vector emotions = tree;
		boolean matched = false;
		int j = 0;
		int startIndex = 0;
		int textSize = text.length();
		StringBuffer buf = new StringBuffer();
		for (int size; j < textSize; j++)
		{
			char ch = text.charAt(j);
			if (emotions == tree)
				startIndex = j;
			size = emotions.size();
			int k = 0;
			for (Vector node; k < size; k++)
			{
				node = (Vector)emotions.elementAt(k);
				if (ch != ((Character)node.elementAt(0)).charValue())
					continue;
				buf.append(ch);
				emotions = (Vector)node.elementAt(1);
				if (emotions == null)
				{
					matched = true;
					break;
				}
				break;
			}
			if (matched)
				break;
			else if (k == size)
			{
				j = startIndex;
				emotions = tree;
				if (buf.length() > 0)
					buf.delete(0, buf.length());
			}
		}
		if (!matched)
			return null;
		Vector found = new Vector();
		// Example with ":)" in the tree and text "a:)": start 0 fails on 'a', and start 1 matches
		// through ')', so j is 2, buf is ":)" and startPos is 2 - 2 + 1 = 1.
		int startPos = (j - buf.length()) + 1;
		found.addElement(new Integer(startPos));
		found.addElement(buf.toString());
		return found;
	}

	/**
	 * Appends text to lines from x and returns the next x, or -1 in single-line mode once the text
	 * reaches firstLineWidth. Characters collect in word and are flushed as one "startX,mode,text"
	 * entry per line. Spaces and newlines are measured alone, while other characters go through
	 * measureWord: a word passing maxWidth moves whole to the next line, or is split when no space
	 * came before it.
	 */
	public final int wrapText(int x, String text, int wrapMode, Vector lines)
	{
		int startX = x;
		int minRight = maxWidth;
		int textSize = text.length();
		StringBuffer word = new StringBuffer();
		if (wrapMode == 1)
			minRight = firstLineWidth;
		Vector lastLine;
		// x at the left edge means the previous item ended its line, so a new line is opened;
		// otherwise the text continues the last line.
		if (x == leftEdge)
		{
			lastLine = new Vector(3);
			lines.addElement(lastLine);
		}
		else
			lastLine = (Vector)lines.lastElement();
		int wordEndPos = -1;
		for (int j = 0; j < textSize; )
		{
			char ch = text.charAt(j);
			// Unicode line and paragraph separators become newlines and CR is skipped, so CR LF
			// breaks only once; other control characters are shown as spaces.
			if (ch == '\u2028' || ch == '\u2029')
				ch = '\n';
			if (ch == '\r')
			{
				j++;
				continue;
			}
			if (ch < 32 && ch != '\n')
				ch = ' ';
			int nextX;
			int wordSize = 1;
			if (wrapMode == 1)
				nextX = x + font.charWidth(ch);
			else if (ch == ' ' || ch == '\n')
			{
				wordEndPos = j;
				nextX = x + font.charWidth(ch);
			}
			else
			{
				int widths[] = measureWord(x, text.substring(j));
				nextX = widths[0];
				wordSize = widths[1];
				if (nextX == -1)// word exceeds line right
				{
					ch = '\n';
					if (wordEndPos < 0)// add partial word to line
						word.append(text.substring(j, j + wordSize));
					else// pull whole long word to next line
						wordSize = 0;
				}
			}
			// A line breaks on a newline, on an overlong word, or when the next character would
			// reach minRight, and the word collected so far is flushed to the old line.
			if (ch == '\n' || nextX >= minRight)
			{
				if (word.length() > 0)
					lastLine.addElement(startX + "," + wrapMode + "," + word.toString());
				if (wrapMode == 1)
					return -1;
				lastLine = new Vector(3);
				lines.addElement(lastLine);
				word.delete(0, word.length());
				startX = leftEdge;
				// A space that causes the wrap becomes a newline, so it is not carried to the
				// start of the next line.
				if (ch == ' ')
					ch = '\n';
				// The character or word that did not fit keeps its width on the new line: with x
				// 95 and width 8, nextX 103 becomes leftEdge + 8.
				if (ch != '\n')
					nextX = (nextX - x) + leftEdge;
				wordEndPos = -1;
			}
			if (ch == '\n')
				x = leftEdge;
			else
			{
				if (wordSize == 1)
					word.append(ch);
				else if (wordSize > 1)
					word.append(text.substring(j, j + wordSize));
				x = nextX;
			}
			j += wordSize;
		}
		if (word.length() > 0)
			lastLine.addElement(startX + "," + wrapMode + "," + word.toString());
		// A trailing newline leaves an empty final line, which is removed here.
		if (lastLine.isEmpty() && lines.lastElement() == lastLine)
			lines.removeElementAt(lines.size() - 1);
		// Trims the history to maxLines by removing the oldest lines.
		for (; lines.size() > maxLines; lines.removeElementAt(0));
		return x;
	}

	/**
	 * Measures the word at the start of sub from x. It returns the end x and the length at the
	 * first space, newline or control character, or -1 and the count of characters that fit as
	 * soon as the width passes maxWidth. Example with 10-pixel characters, x 80 and maxWidth 100:
	 * "abcde" gives -1 and 2.
	 */
	public final int[] measureWord(int x, String sub)
	{
		if (sub == null || sub.length() == 0)
			return new int[]{x, 0};
		int size = sub.length();
		for (int j = 0; j < size; j++)
		{
			char c = sub.charAt(j);
			if (c == '\u2028' || c == '\u2029' || c == '\r' || c == '\n' || c == ' ' || c < 32)
				return new int[]{x, j};
			x += font.charWidth(c);
			if (x > maxWidth)
				return new int[]{-1, j};
		}
		return new int[]{x, size};
	}

	/**
	 * Lays out an emoticon.
	 * @param x current X-position.
	 * @param image name of the emoticon's image.
	 * @param wrapMode 1 = single line, other values wrap.
	 * @param lines list of output flow lines.
	 * @return end X-position for the smiley, or -1 when it doesn't fit a single line.
	 */
	public final int layoutSmiley(int x, String image, int wrapMode, Vector lines)
	{
		int minRight = maxWidth;
		if (wrapMode == 1)
			minRight = firstLineWidth;
		Vector currentLine;
		if (x == leftEdge)
		{
			currentLine = new Vector(3);
			lines.addElement(currentLine);
		}
		else
			currentLine = (Vector)lines.lastElement();
		int right = x + emoticonWidth;
		// Follows the same rules as wrapText: an icon that would reach minRight starts a new line
		// in wrap mode, or returns -1 in single-line mode.
		if (right >= minRight)
		{
			if (wrapMode == 1)
				return -1;
			currentLine = new Vector(3);
			lines.addElement(currentLine);
			// The icon keeps its width on the new line, so right becomes leftEdge + emoticonWidth.
			right = right - x + leftEdge;
			x = leftEdge;
		}
		// Icon entries start with "I", which layoutLabel checks to tell them apart from text runs.
		currentLine.addElement("I," + x + "," + image);
		for (; lines.size() > maxLines; lines.removeElementAt(0));
		return right;
	}

	/**
	 * @return the leftEdge
	 */
	public final int getLeftEdge()
	{
		return leftEdge;
	}

	/**
	 * Shows this conversation on the chat screen.
	 * @param repaint whether to repaint or show the screen
	 */
	public final void showChat(boolean repaint)
	{
		// Points the shared chat screen at this conversation's lines and status; without repaint
		// only the screen's state changes and nothing is shown.
		chatCanvas.setMode(0);
		chatCanvas.conversation = this;
		chatCanvas.setMessages(lines);
		chatCanvas.setStatus(status, displayName, blocked);
		if (repaint)
		{
			if (chatCanvas.isShown())
				chatCanvas.repaint();
			else
				UltraIM.display.setCurrent(chatCanvas);
		}
	}

	public final void commandAction(Command cmd, Displayable d)
	{
		if (cmd == UltraIM.sendCommand)
		{
			String msg = inputBox.getText();
			if (msg != null)
			{
				msg = msg.trim();
				if (msg.length() != 0)
				{
					// The trial notice goes out before the user's own message.
					registerTrialUser();
					MsnManager.getInstance().sendInvitation(contactId, contactType, msg);
					// Echoes the sent text locally under the user's own label.
					addMessage(session.personalMessage, msg);
					inputBox.setText("");
					showChat(true);// updates chat screen
				}
			}
		}
		else if (cmd == UltraIM.emoticonsCommand)
		{
			smileys.setTarget(this, inputBox.getCursorIndex());
			UltraIM.display.setCurrent(smileys);
		}
		else if (cmd == UltraIM.backCommand)
			showChat(true);
		else if (cmd == UltraIM.insertAppendCommand)
		{
			UltraIM.display.setCurrent(new SettingForm(null, inputBox.asDisplayable(), 3, 0, Conversation.inputMode));
			return;
		}
		else if (cmd == UltraIM.composeSettingsCommand)
			UltraIM.display.setCurrent(new SettingForm(null, inputBox.asDisplayable(), 5, 2, MainMenu.getInstance().composeMode));
	}

	public final void showInviteForm()
	{
		// Only contacts kept by filterContacts are offered; when none are left, an alert is shown
		// instead of the form.
		InviteForm inviteForm = new InviteForm(this, InviteForm.filterContacts(session.contacts.allContacts()));
		Alert alert;
		if (inviteForm.getInviteCount() <= 0)
		{
			alert = new Alert("", "There is no person available!", null, AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			UltraIM.display.setCurrent(alert);
		}
		else
			UltraIM.display.setCurrent(inviteForm);
	}

	public final void showMemberInfo()
	{
		// A group with no known members shows nothing; for groups the alert lists column 1 of each
		// member row.
		if (contactType.equals("Multiway") && (members == null || members.length == 0))
			return;
		String friendly = "";
		if (!contactType.equals("Multiway"))
			friendly = displayName + "\n";
		else
			for (int i = 0; i < members.length; i++)
				friendly += members[i][1] + "\n";
		Alert alert = new Alert("", friendly, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		UltraIM.display.setCurrent(alert);
	}

	public final void onChatClosed()
	{
		chatOpen = false;
		session.showChatList();
	}

	public final void leaveConversation(boolean removeFlag)
	{
		// The network chat is closed only when a session id exists; removeFlag additionally asks
		// session.removeChat to remove this conversation.
		if (contactId != null && contactId.length() > 0)
			MsnManager.getInstance().closeChat(contactId);
		if (removeFlag)
			session.removeChat(this);
	}

	public final void onChatSuspended()
	{
		chatOpen = false;
		session.showMainList();
	}

	public final void refreshTitle()
	{
		// Unread notices take priority over presence. Groups and reachable contacts get "To: ", an
		// offline contact gets its status label even when blocked, another blocked contact gets
		// "Blocked: ", and away or busy contacts get their status label.
		if (unreadCurrent && unreadOther)
			setHeader("New messages in several convers.", 1);
		else if (unreadCurrent)
			setHeader("New messages in current convers.", 1);
		else if (unreadOther)
			setHeader("New messages in other convers.", 1);
		else if (contactType.equals("Multiway") || (!blocked && !status.equals("FLN") && !status.equals("AWY") && !status.equals("BSY")))
			setHeader("To: ", 0);
		else if (status.equals("FLN"))
			setHeader(PresenceStatus.toLabel(status) + ": ", 0);
		else if (blocked)
			setHeader("Blocked: ", 0);
		else
			setHeader(PresenceStatus.toLabel(status) + ": ", 0);
		// A false refreshEnabled skips exactly one screen update and then resets to true.
		if (refreshEnabled)
		{
			if (chatCanvas.conversation == this)
			{
				// A visible screen repaints its status area; otherwise the screen's stored status
				// is updated for its next showing.
				if (chatCanvas.isShown())
					repaintStatus();
				else
					chatCanvas.setStatus(status, displayName, blocked);
			}
		}
		else
			refreshEnabled = true;
	}

	/**
	 * Operation 0 appends the display name, cut to 50 characters plus "..." when it is longer;
	 * other operations use pre alone. The result also retitles the input box once it exists.
	 */
	public final void setHeader(String pre, int operation)
	{
		String title;
		if (operation == 0)
		{
			if (displayName.length() > 50)
				title = pre + displayName.substring(0, 50) + "...";
			else
				title = pre + displayName;
		}
		else
			title = pre;
		header = title;
		if (inputBox != null)
			inputBox.updateTitle(title);
	}

	/**
	 * Lays out a sender name in single-line mode, adds a separator and returns the x where the
	 * body starts. If the name overflows (-1), ".. : " is placed at firstLineWidth and the body
	 * starts at halfWidth; otherwise " : " follows the name and the body starts separatorWidth
	 * further on. The separator is joined to the last text entry, or added as its own entry after
	 * an icon.
	 */
	public final int layoutLabel(String text, Vector lines)
	{
		int right = layoutText(leftEdge, text, 1, lines);
		Vector lastLine = (Vector)lines.lastElement();
		String lastAppend = (String)lastLine.lastElement();
		String separator;
		int newX;
		int newRight;
		if (right == -1)
		{
			separator = ".. : ";
			newX = firstLineWidth;
			newRight = halfWidth;
		}
		else
		{
			separator = " : ";
			newX = right;
			newRight = right + separatorWidth;
		}
		if (lastAppend.charAt(0) == 'I')
			lastLine.addElement(newX + "," + 1 + "," + separator);
		else
			lastLine.setElementAt(lastAppend + separator, lastLine.size() - 1);
		return newRight;
	}

	/**
	 * Each row is copied into a new Vector, so later appends to one list's rows leave the other
	 * untouched; the entry strings themselves are shared.
	 */
	public final void copyLines(Vector from, Vector to)
	{
		for (int j = 0; j < from.size(); j++)
		{
			Vector line = new Vector(3);
			Vector currentLine = (Vector)from.elementAt(j);
			for (int k = 0; k < currentLine.size(); k++)
				line.addElement(currentLine.elementAt(k));
			to.addElement(line);
		}
	}

	public final void repaintBody()
	{
		chatCanvas.setStatusVisible(false);
		showChat(true);
	}

	public final void repaintStatus()
	{
		chatCanvas.setBodyVisible(false);
		showChat(true);
	}

	public final void checkSendAllowed()
	{
		// The status "HDN" blocks all sending; in one-to-one chats the contact must also be online
		// and not blocked before the input box opens.
		if (session.statusCode.equals("HDN"))
		{
			Alert alert = new Alert("", "Can't send/receive messages because your status is 'Appear offline'.", null, AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			UltraIM.display.setCurrent(alert);
			return;
		}
		if (!contactType.equals("Multiway"))
		{
			if (blocked || !online)
			{
				Alert alert = new Alert("", "Can't send a message because he/she is offline or blocked.", null, AlertType.INFO);
				alert.setTimeout(Alert.FOREVER);
				UltraIM.display.setCurrent(alert);
				return;
			}
		}
		openInputBox();
	}

	/**
	 * Checks the stored trial record and key; only a valid one moves the left edge on screen.
	 */
	public final void loadTrialState()
	{
		// Compares the server response with a hex digest of the account e-mail and reads setting
		// 9. A ten-character record is accepted when its characters 6 and 7, minus 13, give a
		// non-negative multiple of 7, and acceptance sets leftEdge to 2. incval counts the sevens:
		// with a matching digest a non-zero count is reset to 13, at 10 or more settings 2 and 9
		// are cleared, and otherwise the count grows by one. Example: 27 gives 14 and incval 2, so
		// 34 is saved.
		String serialInfo = session.serverResponse;
		String serial = (new Hasher()).toHexDigest(session.email);
		String record = MainMenu.getInstance().loadSetting(9);
		if (record != null && record.length() != 0)
		{
			int expandedDays;
			if (record.length() == 10 && (expandedDays = Integer.parseInt(record.substring(6, 8)) - 13) >= 0 && expandedDays % 7 == 0)
			{
				int incval = expandedDays / 7;
				leftEdge = 2;
				if (serialInfo != null && serialInfo.equals(serial))
				{
					if (incval != 0)
						saveTrialState(13);
				}
				else if (incval >= 10)
				{
					MainMenu.getInstance().saveSetting(2, null);
					MainMenu.getInstance().saveSetting(9, null);
				}
				else
					saveTrialState((incval + 1) * 7 + 13);
			}
		}
		else if (serialInfo != null && serialInfo.equals(serial))
		{
			leftEdge = 2;
			saveTrialState(13);
		}
	}

	public final void saveTrialState(int days)
	{
		// Keeps the last 8 digits of the current time in milliseconds, zero-padded on the left
		// when shorter, and inserts days after the sixth digit. A two-digit days value gives the
		// ten-character record that loadTrialState reads, so a time ending 12345678 with 34 gives
		// "1234563478".
		String dateString = String.valueOf(Calendar.getInstance().getTime().getTime());
		int strLen = dateString.length();
		if (strLen < 8)
			dateString = "00000000"
				.substring(0, 8 - strLen) + dateString;
		else
			dateString = dateString.substring(strLen - 8);
		dateString = dateString.substring(0, 6) + String.valueOf(days) + dateString.substring(6);
		MainMenu.getInstance().saveSetting(9, dateString);
	}

	public final void openInputBox()
	{
		chatOpen = true;
		// Created on first use; useAltInput picks a text box or a form, both limited to 150
		// characters, and the same box is reused afterwards.
		if (inputBox == null)
		{
			if (useAltInput == 0)
				inputBox = new ChatTextBox(header, "", 150, this);
			else
				inputBox = new ComposeForm(header, "", 150, this);
		}
		UltraIM.display.setCurrent(inputBox.asDisplayable());
	}

	public final void registerTrialUser()
	{
		// Sends the notice at most once per contactType value: the shared loadedChatWindows list
		// records who has been notified, and trialNotified stops repeated scans for this
		// conversation.
		if (contactType != "Multiway" && !trialNotified && MainMenu.loadedChatWindows != null)
		{
			int j = 0;
			for (; j < MainMenu.loadedChatWindows.size(); j++)
			{
				String screen = (String)MainMenu.loadedChatWindows.elementAt(j);
				if (contactType.equals(screen))
				{
					trialNotified = true;
					break;
				}
			}
			if (!trialNotified)
			{
				trialNotified = true;
				MainMenu.loadedChatWindows.addElement(contactType);
				MsnManager.getInstance().sendInvitation(contactId, contactType, "(" + session.email + " is using 'UltraIM' mobile messenger trial)");
			}
		}
	}
}
