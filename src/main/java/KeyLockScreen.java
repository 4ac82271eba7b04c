/*
 * A full-screen lock canvas paints a centred notice and ignores every key except the unlock
 * sequence. setHasNewMessage adds a red line and repaints.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The Key Lock screen: only * followed directly by # returns to the contact list.
public final class KeyLockScreen extends Canvas
{
	public ContactList parent;
	public boolean hasNewMessage;
	/**
	 * True when the last key pressed was *; any other key clears it.
	 */
	private boolean starPressed;

	public KeyLockScreen(ContactList parent)
	{
		this.parent = parent;
		setFullScreenMode(true);
	}

	public final void setHasNewMessage(boolean value)
	{
		hasNewMessage = value;
		repaint();
	}

	protected final void paint(Graphics g)
	{
		int w = getWidth();
		int h = getHeight();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);

		Font font = Font.getDefaultFont();
		g.setFont(font);
		g.setColor(0x000000);
		int lineHeight = font.getHeight() + 4;
		int lines = hasNewMessage ? 3 : 2;
		// The block of lines is centred vertically. With a 16-pixel font the lines are 20 apart,
		// so on a 320-pixel screen three lines start at (320 - 60) / 2 = 130.
		int y = (h - lines * lineHeight) / 2;
		g.drawString("Keys locked", w / 2, y, Graphics.TOP | Graphics.HCENTER);
		y += lineHeight;
		if (hasNewMessage)
		{
			g.setColor(0xCC0000);
			g.drawString("New message", w / 2, y, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0x000000);
			y += lineHeight;
		}
		g.drawString("Press * then # to unlock", w / 2, y, Graphics.TOP | Graphics.HCENTER);
	}

	protected final void keyPressed(int keyCode)
	{
		if (starPressed && keyCode == KEY_POUND)
		{
			starPressed = false;
			parent.showMainList();
			return;
		}
		// Pressing * twice keeps the flag, so * * # still unlocks; # pressed alone or after any
		// other key does nothing.
		starPressed = keyCode == KEY_STAR;
	}
}
