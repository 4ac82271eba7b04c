/*
 * A TextBox that serves as one kind of Conversation input screen. The InputView calls work on the
 * box's own string and caret. Every command it shows (send, emoticons, insert/append, compose
 * settings and back) goes to the Conversation.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ChatTextBox extends TextBox implements InputView
{
	public Conversation listener;

	public ChatTextBox(String title, String text, int max, Conversation listener)
	{
		super(title, text, max, TextField.ANY);
		this.listener = listener;
		addCommand(UltraIM.sendCommand);
		addCommand(UltraIM.emoticonsCommand);
		addCommand(UltraIM.insertAppendCommand);
		addCommand(UltraIM.composeSettingsCommand);
		addCommand(UltraIM.backCommand);
		setCommandListener(listener);
	}

	public final String getText()
	{
		return getString();
	}

	public final void setText(String text)
	{
		setString(text);
	}

	/**
	 * The position must be between 0 and the text's length, or substring throws; the caret index
	 * from getCursorIndex is in that range.
	 */
	public final void insertText(String text, int position)
	{
		// MicroEmulator's insert drops the character after the position, so the text is rebuilt.
		String old = getString();
		setString(old.substring(0, position) + text + old.substring(position));
	}

	public final int getCursorIndex()
	{
		return getCaretPosition();
	}

	public final void updateTitle(String title)
	{
		setTitle(title);
	}

	/**
	 * The Conversation can show this screen without knowing which input class it holds.
	 */
	public final Displayable asDisplayable()
	{
		return this;
	}
}
