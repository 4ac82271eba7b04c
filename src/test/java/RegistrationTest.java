import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class RegistrationTest
{
	/**
	 * Relies on item 1 of the registration form being the key's TextField; OK then submits
	 * whatever was set there.
	 */
	static void enterKey(String key)
	{
		RegistrationForm form = Phone.waitFor(RegistrationForm.class);
		((TextField)form.get(1)).setString(key);
		Phone.press("OK");
	}

	/** A key of the wrong length is refused; a 15-character key goes to the licence server, whose refusal brings the form back. */
	@Test
	public void registersWithLicenceServer() throws Exception
	{
		Phone.trial();
		Phone.select("Register");
		Phone.press("Open");
		enterKey("ABCDE-12345");
		assertEquals("Key format invalid.", Phone.alert());
		enterKey(" ABCDE-12345-XYZ ");
		String shown = null;
		// Polls every millisecond for at most 5 seconds, because the processing form can be
		// replaced by the refusal alert almost at once; any Form that is not the RegistrationForm
		// is taken as that screen.
		for (long end = System.currentTimeMillis() + 5000; shown == null && System.currentTimeMillis() < end; Phone.sleep(1))
		{
			Displayable d = Phone.current();
			if (d instanceof Form && !(d instanceof RegistrationForm))
				shown = ((StringItem)((Form)d).get(0)).getText();
		}
		assertEquals("Registration is processing, please wait...", shown);
		assertEquals(new MsnException(9, 10403).getMessage(), Phone.alert());
		Phone.waitFor(RegistrationForm.class);
		// The refused key must not overwrite the stored trial state.
		assertEquals("trial", MainMenu.loadSetting(1));
	}
}
