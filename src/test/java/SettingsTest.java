/*
 * Accepts the trial once for the class and then, starting from the main menu, opens each setting
 * screen and picks an option. The tests check that the choice is stored under its numbered setting
 * and that the menu row shows the new value. Both tests share one MIDlet and its in-memory store,
 * so a value saved by one remains for the other.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest
{
	@BeforeClass
	public static void firstStart() throws Exception
	{
		Phone.trial();
	}

	/**
	 * Checks the form's title first so a wrong screen fails early. It selects the option whose
	 * label matches exactly; with no match nothing is changed and OK saves the selection that was
	 * already there.
	 */
	static void choose(String title, String option)
	{
		SettingForm form = Phone.waitFor(SettingForm.class);
		assertEquals(title, form.getTitle());
		ChoiceGroup choice = (ChoiceGroup)form.get(0);
		for (int i = 0; i < choice.size(); i++)
			if (choice.getString(i).equals(option))
				choice.setSelectedIndex(i, true);
		Phone.press("OK");
	}

	/** "Sign in as" saves the chosen status and the main menu shows it. */
	@Test
	public void savesSignInStatus() throws Exception
	{
		Phone.waitFor(MainMenu.class);
		Phone.select("Sign in as");
		Phone.press("Open");
		choose("Sign in as", "Busy");
		// Row 2 of the main menu is "Sign in as", which shows the chosen label.
		assertEquals("Sign in as: Busy", Phone.waitFor(MainMenu.class).getString(2));
		// Setting 12 stores Busy as "2", not as its label.
		assertEquals("2", MainMenu.loadSetting(12));
	}

	/** Each configuration opens its setting, OK saves the choice and the list shows the new value. */
	@Test
	public void savesConfigurations() throws Exception
	{
		Phone.waitFor(MainMenu.class);
		Phone.select("Configurations");
		Phone.press("Open");
		// With nothing configured yet, these rows show the defaults, in this order.
		assertEquals("Sort Contacts: By group\nSound: On\nAuto Reconnect: On\nIcon Size: Small\nPresence as: Computer\nCompose Mode: Text box\n", Phone.rows(Phone.waitFor(ConfigMenu.class)));
		// Each row holds the menu entry, the option to pick and the setting number that must then
		// read "1".
		String[][] entries = {
			{"Sort Contacts", "By status", "13"},
			{"Sound", "Off", "14"},
			{"Auto Reconnect", "Off", "18"},
			{"Icon Size", "Large", "19"},
			{"Presence as", "Mobile device", "16"},
			{"Compose Mode", "Form", "17"}};
		for (String[] e : entries)
		{
			Phone.waitFor(ConfigMenu.class);
			Phone.select(e[0]);
			Phone.press("Open");
			choose(e[0], e[1]);
			ConfigMenu list = Phone.waitFor(ConfigMenu.class);
			assertEquals("1", MainMenu.loadSetting(Integer.parseInt(e[2])));
			assertTrue(Phone.rows(list), Phone.rows(list).contains(e[0] + ": " + e[1] + "\n"));
		}
		// Back leaves the configuration menu for the main menu, so the other test can start from
		// there.
		Phone.press("Back");
		Phone.waitFor(MainMenu.class);
	}
}
