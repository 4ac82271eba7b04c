/*
 * Shows a settings list whose rows display current values copied from the MainMenu singleton when
 * the menu is built. Four rows always appear; presence and compose rows are added only when no
 * contact list is given. Choosing a row opens a SettingForm for that setting, passing this menu
 * and the row's current value. Back returns to the contact list, or to the main menu when there is
 * none.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ConfigMenu extends List implements CommandListener
{
	public int sortOrder;
	public int soundIndex;
	public int presenceIndex;
	public int composeIndex;
    public int reconnectIndex;
	public int iconSizeIndex;

	public int mode;

	public ContactList parent;
	public MainMenu mainMenu;

    public ConfigMenu(ContactList parent, int mode)
    {
        // An IMPLICIT list fires its select command as soon as an item is chosen, so no separate
        // confirm step is needed.
        super( "Config.", Choice.IMPLICIT );

        this.parent = parent;
		this.mode = mode;
		mainMenu = MainMenu.getInstance();
		sortOrder = mainMenu.sortOrder;
		soundIndex = mainMenu.soundMode;
		presenceIndex = mainMenu.getPresenceDevice();
		composeIndex = mainMenu.composeMode;
        reconnectIndex = mainMenu.reconnectMode;
		iconSizeIndex = mainMenu.iconSize;

	    // Each stored index looks up a label in a SettingForm option array, so an index outside
	    // that array throws ArrayIndexOutOfBoundsException while the menu is being built.
	    append("Sort Contacts: " + SettingForm.sortOptions[sortOrder], IconCache.configIcon);
		append("Sound: " + SettingForm.onOffOptions[soundIndex], IconCache.configIcon);
        append("Auto Reconnect: " + SettingForm.onOffOptions[reconnectIndex], IconCache.configIcon);
		append("Icon Size: " + SettingForm.iconSizeOptions[iconSizeIndex], IconCache.configIcon);
		// Rows 4 and 5 exist only when parent is null, so the switch in commandAction can reach
		// cases 4 and 5 only in that case.
		if (parent == null) {
			append("Presence as: " + SettingForm.presenceOptions[presenceIndex], IconCache.configIcon);
			append("Compose Mode: " + SettingForm.composeModeOptions[composeIndex], IconCache.configIcon);
		}

        addCommand(UltraIM.backCommand);
        addCommand(UltraIM.openCommand);
        setCommandListener(this);
        // Makes choosing an item send openCommand, so selection and the Open command follow the
        // same path.
        setSelectCommand(UltraIM.openCommand);
    }

    // Respond to commands, including selection of a List element.
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == UltraIM.backCommand)
        {
			// Back returns to the contact list if one was given, otherwise to the main menu.
			if (parent != null) {
            	UltraIM.display.setCurrent(parent);

			} else {
				UltraIM.display.setCurrent(mainMenu);
			}

        } else if (command == UltraIM.openCommand){

			// The list position is mapped to a different SettingForm code: rows 0 to 5 give 1, 2,
			// 6, 7, 4 and 5. If no row is selected, getSelectedIndex returns -1 and no case
			// matches.
			switch (getSelectedIndex()) {
			case 0:
				UltraIM.display.setCurrent(new SettingForm(parent, this, 1, mode, sortOrder));
				break;
			case 1:
				UltraIM.display.setCurrent(new SettingForm(parent, this, 2, mode, soundIndex));
				break;
			case 2:
				UltraIM.display.setCurrent(new SettingForm(parent, this, 6, mode, reconnectIndex));
				break;
			case 3:
				UltraIM.display.setCurrent(new SettingForm(parent, this, 7, mode, iconSizeIndex));
				break;
			case 4:
				UltraIM.display.setCurrent(new SettingForm(parent, this, 4, mode, presenceIndex));
				break;
			case 5:
				UltraIM.display.setCurrent(new SettingForm(parent, this, 5, mode, composeIndex));
				break;
			}
        }
    }
}
