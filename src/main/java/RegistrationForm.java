/*
 * Shows a registration screen that either lets the user continue on a trial or sends a
 * 15-character key for activation, keeping trial and key state in a record store passed in by the
 * caller. checkTrial seeds the store's record layout on first run, or else works out the days
 * elapsed since the stored start day, then shows the form with a notice. OK with a key hashes it
 * and starts run on a new thread, which calls AuthClient, saves the hash into record 1 and reports
 * a device number. A blank key goes straight to the main menu unless the trial has expired, which
 * daysUsed marks as -1.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class RegistrationForm extends Form implements Runnable, CommandListener, StateListener {

	private TextField keyField;
	public String registrationKey;
	/**
	 * Hex digest of registrationKey from encodeKey; run sends it and writes it over record 1.
	 */
	public String hashedKey;
	public Command continueCommand;
	public RecordStore store;
	/**
	 * Days since the trial start day, or -1 once more than seven have passed; commandAction reads
	 * -1 to refuse a blank key.
	 */
	private long daysUsed;
	public Displayable previousScreen;

	public RegistrationForm(Displayable parent, RecordStore store) {
		super("");
		previousScreen = parent;
		this.store = store;
		keyField = new TextField("Registration Key : ", null, 30, TextField.ANY);
		append(UltraIM.logoImage);
		// Item 0 is the logo just appended, so the key field starts on its own line.
		this.get(0).setLayout(Item.LAYOUT_NEWLINE_AFTER);
		append(keyField);
		addCommand(UltraIM.okCommand);
		addCommand(UltraIM.aboutCommand);
		if(parent != null) {
			addCommand(UltraIM.backCommand);
		}
		else {
			addCommand(UltraIM.exitCommand);
		}
		setCommandListener(this);
	}
	public void checkTrial() {
		try {
			// An empty store means first run: records are added in a fixed order so their IDs
			// match what later code reads, 1 holding "trial" or the hashed key, 3 the start day
			// and 10 the version string, nineteen records in all.
			if(store.getNumRecords() == 0) {
				String trial = "trial";
				byte[] buf = trial.getBytes();
				store.addRecord(buf, 0, buf.length);
				trial = "*";
				buf = trial.getBytes();
				store.addRecord(buf, 0, buf.length);
				// Whole days since the epoch: milliseconds divided by 86400000, the milliseconds
				// in a day.
				trial = String.valueOf(Calendar.getInstance().getTime().getTime() / 86400000L);
				buf = trial.getBytes();
				store.addRecord(buf, 0, buf.length);				
				
				trial = "*";
				buf = trial.getBytes();
				int len = buf.length;
				store.addRecord(buf, 0, len);
				store.addRecord(buf, 0, len);
				store.addRecord(buf, 0, len);
				store.addRecord(buf, 0, len);
				store.addRecord(buf, 0, len);
				store.addRecord(buf, 0, len);
				trial = "1.33.1001";
				buf = trial.getBytes();
				store.addRecord(buf, 0, buf.length);
				trial = "0";
				buf = trial.getBytes();
				len = buf.length;
				store.addRecord(buf, 0, len);
				store.addRecord(buf, 0, len);
				store.addRecord(buf, 0, len);
				store.addRecord(buf, 0, len);
				store.addRecord(buf, 0, len);
				store.addRecord(buf, 0, len);
				store.addRecord(buf, 0, len);
				store.addRecord(buf, 0, len);
				store.addRecord(buf, 0, len);
				
				daysUsed = 7;
				this.append("Input registration key that is case sensitive. Leave blank for trial.");
				showTrialNotice("Trial remains 7 days");
			}
			else {
				// if found in record store, then replace it with trial
				String email = new String(store.getRecord(1));
				if(!email.equals("trial")) {
					email = "trial";
					byte[] buf = email.getBytes();
					store.setRecord(1, buf, 0, buf.length);
				}
				keyField.setString("");
				// Example: start day 19000 from record 3 and today 19003 give daysUsed 3 and the
				// notice "Trial remains 4 day(s)"; a gap of 8 or more marks the trial expired.
				long oldDate = Integer.parseInt(new String(store.getRecord(3)));
				long date = Calendar.getInstance().getTime().getTime() / 86400000L;
				daysUsed = date - oldDate;
				// A gap of exactly 7 still counts as in trial and shows 0 days remaining.
				if(daysUsed > 7) {
					daysUsed = -1;
					this.append("Input registration key that is case sensitive.");
					showTrialNotice("Trial expired, please buy a license at http://www.shop.example.");
				}
				else {
					this.append("Input registration key that is case sensitive. Leave blank for trial.");
					showTrialNotice("Trial remains " + (7 - daysUsed) + " day(s)");
				}
			}
		}
		catch (Exception e) {
		}
	}
	public void commandAction(Command c, Displayable d) {
		if(c == UltraIM.okCommand) {
			String key = keyField.getString();
			if(key == null || key.length() == 0) {
				if(daysUsed == -1) {
					showTrialExpired();
				}
				else {
					this.showMainMenu(true);
				}
				return;
			}
			key = key.trim();
			// Keys are checked only for length after trimming; anything but 15 characters is
			// rejected before hashing or any network call.
			if(key.length() != 15) {
				Alert al = new Alert("", "Key format invalid.", null, null);
				al.setTimeout(Alert.FOREVER);
				UltraIM.display.setCurrent(al);
				return;
			}
			registrationKey = key;
			hashedKey = encodeKey(key);
			// The network work runs on its own thread so this callback returns at once; the wait
			// screen shown next offers only Exit.
			startRegistration();
			showMessage("Registration is processing, please wait...");
		}
		else if(c == UltraIM.aboutCommand) {
			UltraIM.display.setCurrent(new AboutForm(this, null, 2));
		}
		else if(c == UltraIM.exitCommand) {
			MainMenu.closeStore(store);
			UltraIM.instance.notifyDestroyed();
		}
		else if(c == UltraIM.backCommand) {
			if(previousScreen != null) {
				UltraIM.display.setCurrent(previousScreen);
			}
		}
		else if(c == continueCommand) {
			UltraIM.display.setCurrent(MainMenu.getInstance());
		}
	}
	public void showTrialExpired() {
		Alert al = new Alert("", "Trial expired, please buy a license at http://www.shop.example.", null, AlertType.ALARM);
		al.setTimeout(Alert.FOREVER);
		UltraIM.display.setCurrent(al);
	}
	public void showMainMenu(boolean checkNewInstall) {
		// Resetting first makes getInstance build a fresh menu that loads its settings with this
		// form; passing false loads it without showing it, as run does before its success form.
		MainMenu.resetInstance();
		MainMenu m = MainMenu.getInstance();
		m.loadSettings(this);
		if(checkNewInstall) {
			UltraIM.display.setCurrent(m);
		}
	}
	public String encodeKey(String key) {
		Hasher hasher = new Hasher();
		String result = hasher.toHexDigest(key);
		return result;
	}
	public void run() {
		try {
			// If this throws MsnException, nothing is saved and the error is shown over this form.
			AuthClient.sendAuthRequest(null, registrationKey, hashedKey, "1.33.1001", true);
			// save first
			byte[] buf = hashedKey.getBytes();
			// Replacing "trial" in record 1 makes the next start go to the main menu instead of
			// this form.
			store.setRecord(1, buf, 0, buf.length);
			
			// send device info
			int size = 0;
			try {
				int width = this.getWidth();
				int height = this.getHeight();
				int colors = UltraIM.display.numColors();
				int bit = 0;
				// Counts halvings until one colour is left: 65536 colours give 16.
				do {
					colors >>= 1;
					bit++;
				} while(colors > 1);
				// Digits are joined, not added: 176 by 208 at 16 gives 17620816; a string too long
				// for an int throws, leaving size 0 and skipping the report.
				size = Integer.parseInt("" + width + height + bit);
			}
			catch (Exception ex) {
			}
			if(size > 0) {
				// Continuing the example: (17620816 - 90000) * 11 = 192838976.
				size = (size - 90000) * 11;
				AuthClient.reportNumber(size, hashedKey, null);				
			}
			this.showMainMenu(false);
			Form f = new Form("");
			f.append("Registration successful");
			continueCommand = new Command("Continue", Command.OK, 1);
			f.addCommand(continueCommand);
			f.setCommandListener(this);
			UltraIM.display.setCurrent(f);
		}
		catch (MsnException ex) {
			Alert a = new Alert("", ex.getMessage(), null, null);
			a.setTimeout(Alert.FOREVER);
			UltraIM.display.setCurrent(this);
			try {
				// Waits until this form is on screen so the alert, once dismissed, returns to it.
				while(!this.isShown()) {
					Thread.sleep(200);
				}
			}
			catch (Exception ex2) {
			}
			UltraIM.display.setCurrent(a);
		}
		catch (Exception ex) {
		}
	}
	private void startRegistration() {
		Thread thr = new Thread(this);
		thr.start();
	}
	public void showMessage(String msg) {
		Form f = new Form("");
		f.append(msg);
		f.addCommand(UltraIM.exitCommand);
		f.setCommandListener(this);
		UltraIM.display.setCurrent(f);
	}
	public void showTrialNotice(String msg) {
		// The notice appears once per run of the midlet: the static flag is cleared on first use,
		// and later calls just show the form.
		if(UltraIM.infoShown) {
			UltraIM.infoShown = false;
			Alert al = new Alert("", msg, null, AlertType.INFO);
			al.setTimeout(Alert.FOREVER);
			UltraIM.display.setCurrent(this);
			try {
				while(!this.isShown()) {
					Thread.sleep(200);
				}
			}
			catch (Exception ex) {
			}
			UltraIM.display.setCurrent(al);
		}
		else {
			UltraIM.display.setCurrent(this);
		}
	}

	/**
	 * Any flag change brings this form back to the screen; clearing a flag does nothing.
	 */
	public void onFlagSet(int flag, boolean newState) {
		UltraIM.display.setCurrent(this);
	}
	public void onFlagCleared(int flag, boolean newState) {
	}
}
