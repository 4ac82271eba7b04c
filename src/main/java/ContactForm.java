/*
 * One confirm screen serves three contact tasks, chosen by mode: adding a contact by e-mail into a
 * group, changing the user's display name, or accepting someone who added the user. OK checks the
 * input where there is one, passes the request to MsnManager and returns to the contact list. Back
 * returns to the list without sending anything.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ContactForm extends Form implements CommandListener
{
	public ContactList parent;
	public int mode;
	public String email;
	public String name;
	private TextField textField;
	private ChoiceGroup groupChoice;
	// Server group ids, in step with the rows of groupChoice.
	private Vector groupIds;

	/**
	 * @param mode 0 add a contact, 1 my display name, 2 someone added you
	 */
	public ContactForm(ContactList parent, String title, int mode, String email, String name)
	{
		super(title);
		this.parent = parent;
		this.mode = mode;
		this.email = email;
		this.name = name;

		if (mode == 0)
		{
			textField = new TextField("E-mail:", "", 80, TextField.EMAILADDR);
			append(textField);
			groupChoice = new ChoiceGroup("Group:", Choice.POPUP);
			groupIds = new Vector();
			// Group keys "0" up to groupCounter-1 are tried in turn. A key with no group is
			// skipped, so rows and groupIds stay aligned even when the keys have gaps.
			for (int i = 0; i < parent.groupCounter; ++i)
			{
				ContactGroup group = (ContactGroup) parent.groupsByKey.get(String.valueOf(i));
				if (group == null)
					continue;
				groupChoice.append(group.name, null);
				groupIds.addElement(group.groupId);
			}
			append(groupChoice);
		}
		else if (mode == 1)
		{
			textField = new TextField("Display name:", name, 129, TextField.ANY);
			append(textField);
		}
		else
		{
			// This mode has no input field; OK adds the person and Back declines.
			append(email + " (" + name + ") added you to his/her contact list. Add him/her to your list?");
		}

		addCommand(UltraIM.okCommand);
		addCommand(UltraIM.backCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (c == UltraIM.backCommand)
		{
			parent.showMainList();
			return;
		}
		if (c != UltraIM.okCommand)
			return;

		if (mode == 0)
		{
			String mail = textField.getString();
			// Trimmed so that spaces typed around the address don't fail the check.
			if (mail != null)
				mail = mail.trim();
			String error = checkEmail(mail);
			if (error != null)
			{
				// The alert stays until it is dismissed, and the form is left open so the address
				// can be corrected.
				Alert alert = new Alert("", error, null, null);
				alert.setTimeout(Alert.FOREVER);
				UltraIM.display.setCurrent(alert);
				return;
			}
			Contact contact = new Contact(mail);
			int index = groupChoice.getSelectedIndex();
			// With no row selected, as when there are no groups, the contact goes to group "0".
			contact.groupId = index < 0 ? "0" : (String) groupIds.elementAt(index);
			MsnManager.getInstance().addContact(contact);
		}
		else if (mode == 1)
		{
			// The display name is sent as typed, with no trimming or check.
			MsnManager.getInstance().setFriendlyName(textField.getString());
		}
		else
		{
			Contact contact = new Contact(email);
			contact.groupId = "0";
			MsnManager.getInstance().addContact(contact);
		}
		parent.showMainList();
	}

	// The same rules and order as SignInForm's check; null when the address is fine.
	private static String checkEmail(String mail)
	{
		if (mail == null || mail.length() == 0)
			return "Please input a valid MSN account (ex: 123@abc.com)";
		for (int i = 0; i < mail.length(); i++)
		{
			char c = mail.charAt(i);
			if (c <= ' ' || c >= '\u007F')
				return "E-mail can't include any non-ASCII character";
		}
		// The @ must exist and must not come first: "@abc.com" gives index 0 and fails, while "a@"
		// passes, since nothing after the @ is checked.
		if (mail.indexOf('@') <= 0)
			return "Please input a valid MSN account (ex: 123@abc.com)";
		return null;
	}
}
