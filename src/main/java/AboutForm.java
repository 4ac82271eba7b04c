/*
 * Builds a message form whose content depends on the kind code passed in, and reports the user's
 * OK or back choice, with that kind, to a StateListener. The static block assembles the about text
 * once, when the class loads. Kind 2 shows an icon above that text, and kind 3 adds a single
 * checkbox whose state is read only when a command arrives. Every form gets OK, and back is added
 * for kind 3 and for any kind other than 1, 2 and 6.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public final class AboutForm extends Form implements CommandListener
{
	/**
	 * Public and static, so one copy serves every form; lines are separated by CR LF.
	 */
	public static String aboutText;
	static
	{
		aboutText = "UltraIM Instant Messenger for MSN\r\n";
		String version = "1.33.1001";
		// Only the part of the version before its last dot is shown, so a three-part string such
		// as a.b.c appears as a.b.
		aboutText += "v" + version.substring(0, version.lastIndexOf('.')) + ", J2ME Edition\r\n";
		aboutText += "Copyright(C) 2006 Example Software, Inc. All Rights Reserved.\r\n";
		aboutText += "To buy a license at http://www.vendor.example\r\n";
		aboutText += "Technical support at support@vendor.example\r\n";
		aboutText += "MSN is a trademark of Microsoft Corporation";
	}
	private ChoiceGroup choice;
	/**
	 * Stays false for every kind except 3, so the listener receives false unless the checkbox was
	 * ticked.
	 */
	private boolean dontShowAgain;
	public StateListener listener;
	private int kind;

	public AboutForm(StateListener listener, String body, int kind)
	{
		super("");
		this.listener = listener;
		this.kind = kind;
		dontShowAgain = false;
		switch (kind)
		{
			// Kind 6 shows only the body with OK and no back command.
			case 6:
				append(body);
				break;
			default:
				append(body);
				addCommand(UltraIM.backCommand);
				break;
			case 2:
				Image splash = null;
				try
				{
					splash = Image.createImage("/icon.png");
				}
				catch (Exception ex)
				{
				}
				append(splash);
				get(0).setLayout(Item.LAYOUT_NEWLINE_AFTER);
				append(aboutText);
				break;
			case 1:
				append("For more help at http://www.vendor.example and support@vendor.example");
				break;
			case 3:
				choice = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[]{"Don't display this message again"}, null);
				choice.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
				append("Privacy statement: UltraIM needs to verify your trial period or licence by sending your MSN account or registration key to our server. The data is only used for such a purpose.\r\nConnection prompt: UltraIM needs full Internet connection over GPRS instead of WAP or MMS connection. If connection confirmation shows up repeatly, configure your phone's application settings to permit connection always.");
				get(0).setLayout(Item.LAYOUT_NEWLINE_AFTER);
				append(choice);
				addCommand(UltraIM.backCommand);
				break;
		}
		addCommand(UltraIM.okCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command cmd, Displayable d)
	{
		if (cmd == UltraIM.okCommand)
		{
			if (kind == 3)
			{
				// The checkbox group has one entry, so a one-element array receives its state.
				boolean[] flags = new boolean[1];
				choice.getSelectedFlags(flags);
				dontShowAgain = flags[0];
			}
			// The kind is passed along so a single listener can tell which form closed.
			listener.onFlagSet(kind, dontShowAgain);
		}
		else if (cmd == UltraIM.backCommand)
		{
			if (kind == 3)
			{
				boolean[] flags = new boolean[1];
				choice.getSelectedFlags(flags);
				dontShowAgain = flags[0];
			}
			listener.onFlagCleared(kind, dontShowAgain);
		}
	}
}
