import java.util.Hashtable;

/**
 * One person on the user's lists. key is the server key (C=) of a forward list entry.
 */
public final class Contact
{
	public String name;
	public String friendlyName = "";
	public String key = "";
	/**
	 * "0" is the default group that ContactList falls back to for an unknown group id.
	 */
	public String groupId = "0";
	/** The lists the contact is on, keyed and valued by ContactRegistry codes. */
	public Hashtable attributes = new Hashtable();
	/**
	 * New contacts start offline.
	 */
	public PresenceStatus presence = new PresenceStatus("FLN");

	public Contact(String name)
	{
		this.name = name;
	}

	public final void setPresence(String code)
	{
		presence = new PresenceStatus(code);
	}
}
