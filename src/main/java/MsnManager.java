import java.util.Vector;

/**
 * The one MSN session of the application. It signs in, forwards the contact list's requests to the
 * session, and is the one place where the session's and the chats' events reach the contact list.
 */
public final class MsnManager
{
	public static MsnManager instance;
	/** Stored setting 16 (presence as computer or mobile device), added to the client capabilities. */
	public static int presenceDevice;
	/** The contact list screen receiving the events; none are sent while it is null. */
	public ContactList listener;
	public MsnSession session;

	/**
	 * Created on the first call; later calls return the same object.
	 */
	public static final MsnManager getInstance()
	{
		if (instance == null)
			instance = new MsnManager();
		return instance;
	}

	/**
	 * Signs in through the saved server, or the dispatch server, following its redirect once and
	 * saving it for the next sign-in.
	 */
	public final void signIn(String email, String password, String proxyAddr, String proxyPort, String status, int port) throws MsnException
	{
		// The dispatch server is used unless both proxy fields are given. proxyPort must parse as
		// an int or NumberFormatException is thrown.
		String host = "messenger.hotmail.com";
		int serverPort = 1863;
		if (proxyAddr != null && proxyPort != null)
		{
			host = proxyAddr;
			serverPort = Integer.parseInt(proxyPort);
		}
		session = new MsnSession(host, new Integer(serverPort));
		session.login(email, password, status, port, true);
		// An errorCode of -500 means the server redirected. The target is saved as the proxy, so
		// the next sign-in goes straight there. Only one redirect is followed; a second one ends
		// below 100 and throws.
		if (session.errorCode == -500)
		{
			MainMenu.getInstance().saveProxy(session.redirectHost, session.getRedirectPort());
			session = new MsnSession(session.redirectHost, new Integer(session.redirectPort));
			session.login(email, password, status, port, true);
		}
		// Progress 100 means signed in. Error code 3 makes getMessage give the sign-in text, so a
		// serverCode of 401 reads as a wrong e-mail or password.
		if (session.progress < 100)
			throw new MsnException(3, session.errorCode);
	}

	/**
	 * This method and the forwarding ones below need a session from signIn. Only getProgress,
	 * isConnected and closeChat accept a null session.
	 */
	public final int getServerPort()
	{
		return session.serverPort;
	}

	public final int getProgress()
	{
		if (session == null)
			return 0;
		return session.progress;
	}

	public final void refreshContacts()
	{
		session.requestListSync();
	}

	public final ContactRegistry getContactList()
	{
		return session.contacts;
	}

	public final boolean isConnected()
	{
		return session != null && session.isConnected();
	}

	public final void disconnect()
	{
		session.disconnect();
	}

	public final void clearSession()
	{
		// Drops the reference only; disconnect() must be called first to end the connection.
		session = null;
	}

	public final void clearListener()
	{
		listener = null;
	}

	public final void addContact(Contact contact)
	{
		session.addContact(contact);
	}

	public final void removeContact(Contact contact)
	{
		session.removeContact(contact);
	}

	public final void blockContact(Contact contact)
	{
		session.blockContact(contact);
	}

	public final void unblockContact(Contact contact)
	{
		session.unblockContact(contact);
	}

	public final void setFriendlyName(String name)
	{
		session.setFriendlyName(name);
	}

	/** Sends a text, opening a switchboard first when the chat has none; returns once it is sent. */
	public final void sendInvitation(String id, String type, String text)
	{
		session.sendMessage(id, type, text);
	}

	/** Calls one more contact into the chat. */
	public final void inviteToChat(String id, String type, String email)
	{
		session.inviteToChat(id, type, email);
	}

	/** Leaves the chat with this id. */
	public final void closeChat(String id)
	{
		if (session != null)
			session.closeChat(id);
	}

	// ---- session events ----

	public final void notifyConnected()
	{
		// While listener is null, every event is dropped, not queued.
		if (listener != null)
			listener.initView();
	}

	public final void notifyReady()
	{
		if (listener != null)
			listener.unlock();
	}

	public final void notifyGroup(String groupId, String name)
	{
		if (listener != null)
			listener.addGroup(groupId, name);
	}

	public final void notifyContactAdded(Contact contact)
	{
		if (listener != null)
			listener.refreshContact(contact);
	}

	/**
	 * An added contact and a confirmed add both just refresh the contact's row.
	 */
	public final void notifyAddConfirmed(Contact contact)
	{
		if (listener != null)
			listener.refreshContact(contact);
	}

	public final void notifyContactRemoved(Contact contact)
	{
		if (listener != null)
			listener.dropContact(contact);
	}

	public final void notifyAddedBy(Contact contact)
	{
		if (listener != null)
			listener.showAddContact(contact);
	}

	public final void notifyPresence(String email, String name, PresenceStatus status)
	{
		if (listener != null)
			listener.changeContactStatus(email, name, status);
	}

	public final void notifyStatus(String email, int role, Object value)
	{
		// role and value are passed through unread.
		if (listener != null)
			listener.handleContactEvent(email, role, value);
	}

	public final void notifyNickname(String name)
	{
		if (listener != null)
			listener.setNickname(name);
	}

	public final void notifyAddFailed(String command)
	{
		if (listener != null)
			listener.showAddFailure(command);
	}

	public final void notifyNobodyInChat(String id)
	{
		if (listener != null)
			listener.showSendFailureNobody(id);
	}

	public final void notifyDisconnected()
	{
		if (listener != null)
			listener.onConnectionLost();
	}

	// ---- chat events ----

	public final void openConversation(String id, Vector members, String name, String text)
	{
		if (listener != null)
			listener.openConversation(id, members, name, text);
	}

	public final void joinConversation(String id, Vector members)
	{
		if (listener != null)
			listener.joinConversation(id, members);
	}

	public final void leaveConversation(String id, String name, Vector members)
	{
		if (listener != null)
			listener.leaveConversation(id, name, members);
	}

	public final void showSendFailure(String id)
	{
		if (listener != null)
			listener.showSendFailure(id);
	}
}
