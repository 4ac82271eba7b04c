/*
 * Holds contacts under two indexes, name and key, and converts list flags between names, codes and
 * a numeric bitmask. Add, remove and clear are synchronized and change both tables together, so
 * the two tables index the same contacts. flagCodes is filled once when the class loads and is
 * shared by parseFlags and codeOf.
 */
import java.util.Enumeration;
import java.util.Hashtable;

final public class ContactRegistry {
	// Instance fields
	public Hashtable byName = new Hashtable();
	public Hashtable byKey = new Hashtable();

	// Static fields
	public static Hashtable flagCodes = new Hashtable();

	// Static initializer block
	static {
		flagCodes.put("AL", new Integer(0));
		flagCodes.put("BL", new Integer(1));
		flagCodes.put("RL", new Integer(2));
		flagCodes.put("FL", new Integer(3));
		flagCodes.put("PL", new Integer(4));
	}

	final public synchronized void addContact(Contact contact) {
		byName.put(contact.name, contact);
		byKey.put(contact.key, contact);
	}

	final public synchronized void removeContact(Contact contact) {
		byName.remove(contact.name);
		byKey.remove(contact.key);
	}

	final public synchronized void clearContacts() {
		byName.clear();
		byKey.clear();
	}

	final public Contact findByName(String s) {
		if (s == null) {
			return null;
		}
		return (Contact) byName.get(s);
	}

	final public Contact findByKey(String s) {
		if (s == null) {
			return null;
		}
		return (Contact) byKey.get(s);
	}

	final public Enumeration allContacts() {
		return byName.elements();
	}

	/**
	 * Returns a table used as a set, with each flag code mapped to itself; s must not be null,
	 * because it is trimmed before any check. A flag name such as "BL" yields only code 1. Any
	 * other text is read as a bitmask, so "6" sets bits 2 and 4 and yields codes 0 and 1.
	 */
	final public static synchronized Hashtable parseFlags(String s) {
		Integer code = (Integer) flagCodes.get(s.trim());
		Hashtable flags = new Hashtable();
		if (code != null) {
			flags.put(code, code);
		} else {
			try {
				// Text that is neither a flag name nor an integer throws here and leaves the table
				// empty.
				int i = Integer.parseInt(s.trim());
				// Create a hashtable containing all of this user's associated
				// lists.
				if ((i & 2) != 0) {
					code = (Integer) flagCodes.get("AL");
					flags.put(code, code);
				}
				if ((i & 1) != 0) {
					code = (Integer) flagCodes.get("FL");
					flags.put(code, code);
				}
				if ((i & 4) != 0) {
					code = (Integer) flagCodes.get("BL");
					flags.put(code, code);
				}
				if ((i & 8) != 0) {
					code = (Integer) flagCodes.get("RL");
					flags.put(code, code);
				}
				if ((i & 16) != 0) {
					code = (Integer) flagCodes.get("PL");
					flags.put(code, code);
				}
			} catch (Exception e) {
			}
		}
		return flags;
	}

	final public static Integer codeOf(String s) {
		return (Integer) flagCodes.get(s);
	}
}
