/*
 * One exclusive-choice screen edits a single setting, chosen by code. The constructor picks the
 * title and options and marks the current value. OK saves the chosen row index through
 * MainMenu.setOption and applies the settings that take effect at once. Both OK and Back return to
 * the screen that opened the form.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class SettingForm extends Form implements CommandListener
{
	/**
	 * The stored value is the row's position in these arrays; for sorting, 0 means by group and 1
	 * by status.
	 */
	public static String[] sortOptions = {"By group", "By status"};
	public static String[] onOffOptions = {"On", "Off"};
	public static String[] iconSizeOptions = {"Small", "Large"};
	public static String[] presenceOptions = {"Computer", "Mobile device"};
	public static String[] composeModeOptions = {"Text box", "Form"};

	public ContactList parent;
	public Displayable previous;
	public int code;
	public int mode;
	private ChoiceGroup choice;

	/**
	 * @param code the setting, as MainMenu.setOption numbers it
	 * @param mode handed back to a fresh ConfigMenu
	 * @param selected the current value
	 */
	public SettingForm(ContactList parent, Displayable previous, int code, int mode, int selected)
	{
		super("");
		this.parent = parent;
		this.previous = previous;
		this.code = code;
		this.mode = mode;

		String title;
		String[] options;
		switch (code)
		{
		case 0:
			title = "Sign in as";
			options = PresenceStatus.getCodes();
			// Each status code is shown by its label, so the saved value is the position in the
			// code list, not the code itself.
			for (int i = 0; i < options.length; ++i)
				options[i] = PresenceStatus.toLabel(options[i]);
			break;
		case 1:
			title = "Sort Contacts";
			options = sortOptions;
			break;
		case 2:
			title = "Sound";
			options = onOffOptions;
			break;
		case 3:
			title = "Insert/Append";
			options = new String[] {"Insert", "Append"};
			break;
		case 4:
			title = "Presence as";
			options = presenceOptions;
			break;
		case 5:
			title = "Compose Mode";
			options = composeModeOptions;
			break;
		case 6:
			title = "Auto Reconnect";
			options = onOffOptions;
			break;
		// Any code outside 0 to 6 shows the icon size setting.
		default:
			title = "Icon Size";
			options = iconSizeOptions;
			break;
		}
		setTitle(title);
		choice = new ChoiceGroup(null, Choice.EXCLUSIVE, options, null);
		// An out-of-range value such as -1 is ignored, so the first option stays selected.
		if (selected >= 0 && selected < options.length)
			choice.setSelectedIndex(selected, true);
		append(choice);

		addCommand(UltraIM.okCommand);
		addCommand(UltraIM.backCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (c == UltraIM.okCommand)
		{
			int index = choice.getSelectedIndex();
			if (index < 0)
				return;
			MainMenu.getInstance().setOption(code, index);
			// Sort order (code 1) is applied to the contact list and the list is rebuilt at once,
			// and only when a parent exists. Compose mode (code 5) also sets
			// Conversation.useAltInput.
			if (code == 1 && parent != null)
			{
				parent.viewMode = index;
				parent.rebuildList();
			}
			else if (code == 5)
				Conversation.useAltInput = index;
			goBack();
		}
		else if (c == UltraIM.backCommand)
			goBack();
	}

	/**
	 * A ConfigMenu is rebuilt with the stored mode rather than shown again, and any other previous
	 * screen is shown as it was.
	 */
	private void goBack()
	{
		if (previous == null)
			UltraIM.display.setCurrent(MainMenu.getInstance());
		else if (previous instanceof ConfigMenu)
			// A new list, so its labels show the saved values.
			UltraIM.display.setCurrent(new ConfigMenu(parent, mode));
		else
			UltraIM.display.setCurrent(previous);
	}
}
