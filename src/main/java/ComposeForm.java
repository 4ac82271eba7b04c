/*
 * A Form holding a single text field, the other kind of Conversation input screen. The InputView
 * calls read and write that field rather than the form, and the same five commands go to the
 * Conversation.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ComposeForm extends Form implements InputView
{
	public Conversation listener;
	/**
	 * The form's only item; it has no label, so the form title names the screen.
	 */
	private TextField field;

	public ComposeForm(String title, String text, int max, Conversation listener)
	{
		super(title);
		this.listener = listener;
		field = new TextField(null, text, max, TextField.ANY);
		append(field);
		addCommand(UltraIM.sendCommand);
		addCommand(UltraIM.emoticonsCommand);
		addCommand(UltraIM.insertAppendCommand);
		addCommand(UltraIM.composeSettingsCommand);
		addCommand(UltraIM.backCommand);
		setCommandListener(listener);
	}

	public final String getText()
	{
		return field.getString();
	}

	public final void setText(String text)
	{
		field.setString(text);
	}

	/**
	 * As in the text box, position must be between 0 and the field's length, or substring throws.
	 */
	public final void insertText(String text, int position)
	{
		// MicroEmulator's insert drops the character after the position, so the text is rebuilt.
		String old = field.getString();
		field.setString(old.substring(0, position) + text + old.substring(position));
	}

	/**
	 * The caret belongs to the field, since a Form has none of its own.
	 */
	public final int getCursorIndex()
	{
		return field.getCaretPosition();
	}

	public final void updateTitle(String title)
	{
		setTitle(title);
	}

	public final Displayable asDisplayable()
	{
		return this;
	}
}
