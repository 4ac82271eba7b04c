import javax.microedition.lcdui.Displayable;

// The message input screen of a Conversation: ChatTextBox or ComposeForm.
public interface InputView
{
	String getText();

	void setText(String text);

	void insertText(String text, int position);

	int getCursorIndex();

	void updateTitle(String title);

	/**
	 * Lets callers show either implementation without knowing its concrete class.
	 */
	Displayable asDisplayable();
}
