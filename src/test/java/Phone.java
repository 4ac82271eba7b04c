import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Drives the real MIDlet in MicroEmulator without a window, as a user does: it reads the screen
 * that UltraIM.display shows and picks its commands. Each test class runs in its own JVM (see
 * pom.xml), so the MIDlet, its in-memory record store and the stand-ins start fresh for it.
 */
public final class Phone
{
	static Process standIn;
	static boolean started;

	/** Starts the stand-ins and then the MIDlet, once per JVM. */
	public static void start() throws Exception
	{
		// Runs once per JVM; later calls return at once.
		if (started)
			return;
		started = true;
		standIn = new ProcessBuilder("java", "stubs/MsnStandIn.java", "stubs/accounts.txt").redirectErrorStream(true).start();
		// Stops the server process when the JVM exits, so no process outlives the test class.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			standIn.destroy();
			try
			{
				standIn.waitFor();
			}
			catch (InterruptedException e)
			{
			}
		}));
		BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
		String line;
		// Echoes the server's output until its ready line; null means the process ended before it
		// got ready.
		while ((line = out.readLine()) != null && !line.contains("MsnStandIn ready"))
			System.out.println(line);
		if (line == null)
			throw new IllegalStateException("stand-ins did not start");
		// Keeps reading the output, so the child process never blocks on a full pipe.
		Thread drain = new Thread(() -> {
			try
			{
				while (out.readLine() != null)
					;
			}
			catch (Exception e)
			{
			}
		});
		drain.setDaemon(true);
		drain.start();
		// The record store is kept in memory, so nothing persists between JVMs.
		org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "UltraIM"});
		waitUntil(() -> UltraIM.display != null && UltraIM.display.getCurrent() != null);
	}

	public static Displayable current()
	{
		return UltraIM.display.getCurrent();
	}

	public static void waitUntil(BooleanSupplier condition)
	{
		// Polls every 50 ms for up to 20 s, and the failure names the current screen.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out; the screen is " + describe(current()));
			sleep(50);
		}
	}

	public static <T> T waitFor(Class<T> type)
	{
		waitUntil(() -> type.isInstance(current()));
		return type.cast(current());
	}

	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	/** Picks the command with this label on the screen shown now. */
	public static void press(String label)
	{
		Displayable screen = current();
		// getCommands and getCommandListener are not public, so they are reached by reflection on
		// Displayable.
		for (Object c : (Vector<?>)call(screen, "getCommands"))
			if (((Command)c).getLabel().equals(label))
			{
				((CommandListener)call(screen, "getCommandListener")).commandAction((Command)c, screen);
				return;
			}
		throw new AssertionError("no command " + label + " on " + describe(screen));
	}

	/** Selects the first row of the list shown now that starts with this text. */
	public static void select(String text)
	{
		// The current screen must be a List; the first row with this prefix wins.
		List list = (List)current();
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).startsWith(text))
			{
				list.setSelectedIndex(i, true);
				return;
			}
		throw new AssertionError("no row " + text + " in " + describe(list));
	}

	/** Waits for an alert, returns its text and dismisses it. */
	public static String alert()
	{
		Alert alert = waitFor(Alert.class);
		String text = alert.getString();
		((CommandListener)call(alert, "getCommandListener")).commandAction(Alert.DISMISS_COMMAND, alert);
		return text;
	}

	public static void key(int keyCode)
	{
		Displayable screen = current();
		try
		{
			// The screen's own class must declare keyPressed; an inherited one is not found.
			Method m = screen.getClass().getDeclaredMethod("keyPressed", int.class);
			m.setAccessible(true);
			m.invoke(screen, keyCode);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	public static String rows(List list)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.size(); i++)
			b.append(list.getString(i)).append('\n');
		return b.toString();
	}

	static String describe(Displayable d)
	{
		if (d == null)
			return "none";
		String text = d.getClass().getName() + " \"" + d.getTitle() + "\"";
		if (d instanceof List)
			text += " " + rows((List)d).replace('\n', '|');
		if (d instanceof Alert)
			text += " " + ((Alert)d).getString();
		if (d instanceof javax.microedition.lcdui.Form)
		{
			javax.microedition.lcdui.Form f = (javax.microedition.lcdui.Form)d;
			for (int i = 0; i < f.size(); i++)
				if (f.get(i) instanceof javax.microedition.lcdui.StringItem)
					text += " " + ((javax.microedition.lcdui.StringItem)f.get(i)).getText();
		}
		return text;
	}

	static Object call(Object target, String name)
	{
		try
		{
			Method m = Displayable.class.getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(target);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/** First start: the trial form, then OK with a blank key gives the main menu. */
	public static MainMenu trial() throws Exception
	{
		start();
		// A first start shows the trial alert before the registration form.
		alert(); // "Trial remains 7 days"
		waitFor(RegistrationForm.class);
		press("OK");
		return waitFor(MainMenu.class);
	}

	/**
	 * Signs in from the main menu behind an accepted trial check: record 2 holds the account, as
	 * the licence server leaves it after it accepted a trial.
	 */
	public static ContactList signIn(String email, String password) throws Exception
	{
		trial();
		// Record 2 holds the account email.
		MainMenu.saveSetting(2, email);
		connect(email, password);
		ContactList list = waitFor(ContactList.class);
		// Waits until the contact list has synced as well, not only until it is shown.
		waitUntil(() -> MsnManager.getInstance().session.listSynced && ContactList.ready);
		return list;
	}

	/** From the main menu: saves the account, Connect, OK on the privacy statement. */
	public static void connect(String email, String password)
	{
		MainMenu menu = MainMenu.getInstance();
		menu.saveAccount(email, password);
		// Index 0 is the menu row that Open connects from.
		menu.setSelectedIndex(0, true);
		press("Open");
		waitFor(AboutForm.class);
		press("OK");
	}

	/** Waits for the Error form and returns its text once the reconnect note may have joined it. */
	public static String error()
	{
		waitUntil(() -> "Error".equals(current().getTitle()));
		// Gives the reconnect note time to be appended to the form.
		sleep(500);
		javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form)current();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < form.size(); i++)
			b.append(((javax.microedition.lcdui.StringItem)form.get(i)).getText());
		return b.toString();
	}

	/** Opens the chat with this online contact from the contact list, unfolding his group when needed. */
	public static ChatScreen chat(String group, String email)
	{
		ContactList list = waitFor(ContactList.class);
		// A chat opens only with an online contact.
		waitUntil(() -> list.contacts.findByName(email).presence.status.equals("NLN"));
		// A missing entry means the group is folded, so it is unfolded first.
		if (list.entryKeys.indexOf(email) < 0)
		{
			select(group);
			press("Chat/Fold");
		}
		select(list.contacts.findByName(email).friendlyName);
		press("Chat/Fold");
		return waitFor(ChatScreen.class);
	}

	/** Presses Send on a chat with no switchboard yet while this peer answers its call; returns his switchboard. */
	public static Peer sendTo(Peer peer, String email) throws Exception
	{
		// Send blocks until the peer answers, so it is pressed on another thread.
		Thread send = new Thread(() -> press("Send"));
		send.setDaemon(true);
		send.start();
		return peer.answer(email);
	}
}
