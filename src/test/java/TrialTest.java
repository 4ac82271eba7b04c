import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The names sort so that firstStartGivesTrial runs first; the second test relies on the menu and
 * trial it leaves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest
{
	static String note(RegistrationForm form)
	{
		// The note is the last item of the form.
		return ((StringItem)form.get(form.size() - 1)).getText();
	}

	/** A first start offers a 7-day trial, and OK with a blank key opens the main menu. */
	@Test
	public void firstStartGivesTrial() throws Exception
	{
		Phone.start();
		assertEquals("Trial remains 7 days", Phone.alert());
		RegistrationForm form = Phone.waitFor(RegistrationForm.class);
		assertEquals("Input registration key that is case sensitive. Leave blank for trial.", note(form));
		Phone.press("OK");
		MainMenu menu = Phone.waitFor(MainMenu.class);
		assertEquals("Connect\nAcnt.: none\nSign in as: Online\nConfigurations\nChat History\nRegister\n", Phone.rows(menu));
		assertEquals("trial", MainMenu.loadSetting(1));
	}

	/** Eight days after the first start the trial is refused: a blank key gives the expiry alert, not the menu. */
	@Test
	public void laterExpiredTrialIsRefused() throws Exception
	{
		Phone.waitFor(MainMenu.class);
		// Setting 3 holds the first-start day in days since the epoch. Moving it 8 days back
		// exceeds the 7-day trial.
		MainMenu.saveSetting(3, String.valueOf(System.currentTimeMillis() / 86400000L - 8));
		Phone.select("Register");
		Phone.press("Open");
		RegistrationForm form = Phone.waitFor(RegistrationForm.class);
		// Once a start has been recorded, the note no longer offers a blank key for the trial.
		assertEquals("Input registration key that is case sensitive.", note(form));
		Phone.press("OK");
		assertEquals("Trial expired, please buy a license at http://www.shop.example.", Phone.alert());
		Phone.waitFor(RegistrationForm.class);
	}
}
