/*
 * MIDlet entry point that holds the shared commands, logo, display and flags used by the other
 * screens, and on the first startApp picks the opening screen from the record store. A missing
 * store is created and seeded through RegistrationForm.checkTrial. A store with too few records
 * gets an uninstall message. Otherwise the version record is updated and record 1 chooses between
 * the trial form and the main menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class UltraIM extends MIDlet {
	
	public static final Command exitCommand = new Command("Exit", Command.EXIT, 10);

	public static final Command okCommand = new Command("OK", Command.OK, 1);
	public static final Command backCommand = new Command("Back", Command.BACK, 9);
	public static final Command cancelCommand = new Command("Cancel", Command.BACK, 9);

	public static final Command conversationsCommand = new Command("Conversations", Command.SCREEN, 2);
	public static final Command openCommand = new Command("Open", Command.OK, 1);
	public static final Command closeConversationCommand = new Command("Close this convers.", Command.OK, 2);
	public static final Command selectCommand = new Command("Select", Command.ITEM, 1);
	public static final Command deleteCommand = new Command("Del", Command.OK, 2);
	
	public static final Command helpCommand = new Command("Help", Command.OK, 2);
	public static final Command aboutCommand = new Command("About", Command.OK, 3);

	public static final Command chatFoldCommand = new Command("Chat/Fold", Command.SCREEN, 1);
	public static final Command mySettingsCommand = new Command("My settings", Command.SCREEN, 3);
	public static final Command blockCommand = new Command("Block/Unblock", Command.SCREEN, 4);
	public static final Command configCommand = new Command("Config.", Command.SCREEN, 5);
	public static final Command chatHistoryCommand = new Command("Chat history", Command.SCREEN, 6);
	public static final Command addContactCommand = new Command("Add contact", Command.SCREEN, 7);
	public static final Command removeContactCommand = new Command("Remove contact", Command.SCREEN, 8);
	public static final Command friendInfoCommand = new Command("Friend's info", Command.SCREEN, 9);
	public static final Command keyLockCommand = new Command("Key Lock", Command.SCREEN, 11);
	public static final Command signOutCommand = new Command("Sign out", Command.SCREEN, 12);
	
	public static final Command sendCommand = new Command("Send", Command.OK, 1);
	public static final Command emoticonsCommand = new Command("Emoticons", Command.SCREEN, 2);
	public static final Command composeSettingsCommand = new Command("Compose settings", Command.SCREEN, 3);
	public static final Command insertAppendCommand = new Command("Insert/Append", Command.SCREEN, 4);

	public static final Command composeCommand = new Command("Compose", Command.SCREEN, 1);
	public static final Command participantsCommand = new Command("Participants", Command.SCREEN, 3);
	public static final Command inviteCommand = new Command("Invite", Command.SCREEN, 4);
	public static final Command saveChatCommand = new Command("Save chat", Command.SCREEN, 5);
	public static final Command closeConvCommand = new Command("Close this convers.", Command.SCREEN, 6);
	
	public static Image logoImage;
	/**
	 * Cleared by RegistrationForm.showTrialNotice so the trial alert shows at most once per run.
	 */
	public static boolean infoShown = true;
	private boolean initialStart = true;
	/**
	 * Set when the store is created here or grows from 18 to 19 records.
	 */
	public static boolean newInstall = false;
	public static UltraIM instance;	
	public static Display display;
	
	public UltraIM() {
		// Statics are set here so every screen can reach the midlet and its Display before
		// startApp runs.
		instance = this;
		display = Display.getDisplay(instance);
	}

	public final void destroyApp(boolean unconditional) {
	}

	public final void pauseApp() {
	}

	public final void startApp() {
		// startApp can be called again after pauseApp; the flag keeps setup to the first call.
		if(initialStart) {
			try {
				// A missing or unreadable logo leaves logoImage null and the failure is ignored.
				logoImage = Image.createImage("/logo.png");
			}
			catch (Exception ex) {
			}
			try {
				// Passing false makes opening fail when the store does not exist, which sends
				// control to the catch block below to create it.
				RecordStore store = RecordStore.openRecordStore("UltraIM", false);
				int size = store.getNumRecords();
				// checkTrial writes nineteen records, so fewer than eighteen is not a usable
				// layout; the form's listener is a RegistrationForm so that Exit closes the store
				// and ends the midlet.
				if(size < 18) {
					Form f = new Form("");
					f.append("Please uninstall the old one first then reinstall it");
					f.addCommand(exitCommand);
					f.setCommandListener(new RegistrationForm(null, store));
					display.setCurrent(f);
					return;
				}
				String current = "1.33.1001";
				String old = new String(store.getRecord(10));
				// Record 10 holds the version string; a different value is overwritten, and a
				// store of exactly 18 records gets a nineteenth "0" so its layout matches a fresh
				// one.
				if(!current.equals(old)) {
					byte[] buf = current.getBytes();
					store.setRecord(10, buf, 0, buf.length);
					if(size == 18) {
						buf = "0".getBytes();
						store.addRecord(buf, 0, buf.length);
						newInstall = true;
					}
				}
				// load other values and show
				String email = new String(store.getRecord(1));
				// Record 1 still holding "trial" means no key has been saved, so the trial check
				// runs; otherwise loadSettings gets null since no registration form is involved.
				if(email.equals("trial")) {
					RegistrationForm form = new RegistrationForm(null, store);
					form.checkTrial();
				}
				else {
					MainMenu mainMenu = MainMenu.getInstance();
					mainMenu.loadSettings((RegistrationForm)null);
					display.setCurrent(mainMenu);
				}
			}
			catch (Exception ex) {
				try {
					// Any exception in the block above, not only a missing store, lands here;
					// opening with true creates the store if needed, and checkTrial seeds it when
					// empty.
					RecordStore store = RecordStore.openRecordStore("UltraIM", true);
					RegistrationForm form = new RegistrationForm(null, store);
					form.checkTrial();
					newInstall = true;
				} catch (Exception ex2) {
				}
			}
			initialStart = false;
		}
	}
}
