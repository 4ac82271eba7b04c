/*
 * Builds a form of selectable emoticon images from the emotions.prop resource and passes the
 * chosen code to a Conversation. The single shared instance is created on first use. setTarget
 * must then set the conversation and index before any command arrives, because both command
 * handlers call the listener directly. Each shown image carries its code as alt text, which the
 * select handler reads back.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final public class EmoticonPicker extends Form implements CommandListener,
		ItemCommandListener {
	// Constants
	final static int IMAGE_WIDTH = 16;
	final static int IMAGE_HEIGHT = 16;

	// Instance fields
	public Hashtable emoticonCodes = new Hashtable();
	public Hashtable emoticonImages = new Hashtable();
	public Conversation listener = null;
	public int targetIndex;

	// Size info
	public int imageWidth;
	public int imageHeight;
	public boolean sizeKnown = false;

	// Static fields
	public static EmoticonPicker instance;

	final public static EmoticonPicker getInstance() {
		if (instance == null) {
			instance = new EmoticonPicker();
		}
		return instance;
	}

	final public void setTarget(Conversation givenListener, int index) {
		listener = givenListener;
		targetIndex = index;
	}

	public EmoticonPicker() {
		super("Emoticons");
		Image image = null;
		ImageItem icon = null;
		// Read all emoticons (icons) and load them into memory.
		LineReader propStream = new LineReader(this.getClass()
				.getResourceAsStream("/emotions/emotions.prop"));
		addCommand(UltraIM.backCommand);
		setCommandListener(this);
		while (true) {
			try {
				String line = propStream.readLine();
				// Loading stops at the end of the stream or at the first blank line; any lines
				// after a blank line are ignored.
				if (line == null) {
					break;
				}
				line = line.trim();
				if (line.equals("")) {
					break;
				}
				// Each line is "code filename". A line with no space makes substring throw, and
				// the catch below skips just that line.
				int spaceIndex = line.indexOf(" ");
				String emoticonCode = line.substring(0, spaceIndex);
				String imageFilename = line.substring(spaceIndex + 1);
				emoticonCodes.put(emoticonCode, imageFilename);
				// Several codes may share one file. The image is loaded and shown once, and its
				// alt text is the first code read for that file, while every code still goes into
				// emoticonCodes.
				if (!emoticonImages.containsKey(imageFilename)) {
					image = Image.createImage("/emotions/" + imageFilename
							+ ".png");
					image = IconCache.resizeIcon(image, IMAGE_WIDTH,
							IMAGE_HEIGHT, IconCache.iconScale, false);

					// Each image file is loaded only once, however many
					// codes map to it.
					emoticonImages.put(imageFilename, image);

					// Create a selectable ImageItem for the emoticon.
					icon = new ImageItem(null, image, ImageItem.LAYOUT_DEFAULT,
							emoticonCode, ImageItem.PLAIN);
					icon.addCommand(UltraIM.selectCommand);
					icon.setDefaultCommand(UltraIM.selectCommand);
					icon.setItemCommandListener(this);
					append(icon);

					// Calculate emoticon image height and width if this
					// information is unknown.
					if (!sizeKnown) {
						// The size is taken from the first image only, after resizing.
						imageWidth = image.getWidth();
						imageHeight = image.getHeight();
						sizeKnown = true;
					}
				}
			} catch (Exception _ex) {
			}
		}
		try {
			propStream.input.close();
		} catch (Exception _ex) {
		}
	}

	final public void commandAction(Command com, Displayable dis) {
		if (com == UltraIM.backCommand) {
			listener.openInputBox();
		}
	}

	final public void commandAction(Command com, Item i) {
		if (com == UltraIM.selectCommand) {
			if (i == null) {
				return;
			}
			// Only the items built in the constructor carry this command, so the cast to ImageItem
			// holds.
			String emoticonCode = ((ImageItem) i).getAltText();
			listener.insertEmoticon(emoticonCode, targetIndex);
		}
	}
}
