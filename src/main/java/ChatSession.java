import java.util.Vector;

/**
 * One switchboard session: a chat with one or more contacts. Opened by us (outgoing) it signs in
 * with USR and calls the contact; opened by an invitation it answers with ANS.
 */
public final class ChatSession implements ConnectionListener
{
	public String username;
	public String target;
	public MsnSession session;
	public MsnConnection connection;
	public String host;
	public int port;
	public String sessionId;
	public String key;
	public boolean outgoing;
	/** Set once a peer has joined or the invitation was answered; a waiting sender then sends. */
	public boolean ready;
	/** The contact to call once connected, besides the target when the chat is new. */
	public String invitee;
	/** String[]{email, friendlyName} for each other participant. */
	public Vector members = new Vector();
	/**
	 * Pre-incremented before each numbered command, so the first command carries transaction id 1.
	 */
	public int transactionCounter = 0;

	public ChatSession(String username, String target, MsnSession session)
	{
		this.username = username;
		this.target = target;
		this.session = session;
	}

	/**
	 * A new chat first asks the notification server for a switchboard; an open one calls the
	 * invitee at once.
	 */
	public final void invite(boolean isNew, String invitee)
	{
		this.invitee = invitee;
		if (isNew)
		{
			// The chat is queued in pendingSessions before the switchboard request is made, never
			// after it.
			synchronized (session.pendingSessions)
			{
				session.pendingSessions.addElement(this);
			}
			session.requestSwitchboard();
		}
		else if (connection != null && connection.connected)
			call(invitee != null ? invitee : target);
	}

	public final void configure(String host, int port, String sessionId, String key)
	{
		this.host = host;
		this.port = port;
		this.sessionId = sessionId;
		this.key = key;
	}

	public final void connect()
	{
		connection = new MsnConnection(host, new Integer(port), this);
		MsnCommand command;
		// An outgoing chat signs in with USR; an invited one answers with ANS and also sends the
		// session id.
		if (outgoing)
		{
			command = new MsnCommand(31, ++transactionCounter);
			command.addArgument(username);
			command.addArgument(key);
		}
		else
		{
			command = new MsnCommand(4, ++transactionCounter);
			command.addArgument(username);
			command.addArgument(key);
			command.addArgument(sessionId);
		}
		connection.send(command);
	}

	private void call(String email)
	{
		MsnCommand command = new MsnCommand(8, ++transactionCounter);
		command.addArgument(email);
		connection.send(command);
	}

	/** Sends a plain text message. */
	public final void sendText(String text)
	{
		String body = "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + text;
		MsnCommand command = new MsnCommand(19, ++transactionCounter);
		command.addArgument("N");
		// The length counts UTF-8 bytes of headers plus text, not characters: the headers alone
		// are 62 bytes, so "hi" gives 64 and each "é" adds 2.
		command.addArgument(String.valueOf(Utf8Codec.toUtf8(false, body).length));
		command.addArgument("\r\n");
		command.addArgument(body);
		connection.send(command);
	}

	public final void close()
	{
		if (connection != null)
		{
			// Code 22 is sent with transaction id -1, so transactionCounter is not advanced.
			connection.send(new MsnCommand(22, -1));
			connection.close();
		}
		// The chat is registered under sessionId once RINGING arrives; before that the target is
		// its key.
		session.unregisterChat(sessionId != null ? sessionId : target);
	}

	public final void handleMessage(ServerMessage message, String command)
	{
		MsnManager manager = MsnManager.getInstance();
		switch (message.commandCode)
		{
			case 31: // USR t OK <email> <name>: the target is called, then anyone invited with it
				if (message.getMessageText().equals("OK"))
				{
					call(target);
					if (invitee != null)
						call(invitee);
				}
				break;
			case 8: // CAL t RINGING <session>
				// Only the first RINGING sets and registers the id; later calls for the invitee
				// leave it as is.
				if (sessionId == null)
				{
					sessionId = message.getText();
					session.registerChat(sessionId, target, this);
				}
				break;
			case 15: // IRO t i n <email> <name>
			case 16: // JOI <email> <name>
				members.addElement(new String[]{message.getSender(), message.getFriendlyName()});
				manager.joinConversation(sessionId, members);
				// IRO lists peers already present when answering an invitation; only a JOI marks
				// the chat ready.
				if (message.commandCode == 16)
					ready = true;
				break;
			case 4: // ANS t OK
				ready = true;
				break;
			case 19: // MSG <email> <name> <len>, then the body
				String body = Utf8Codec.fromUtf8(message.body, 0, message.body.length);
				int split = body.indexOf("\r\n\r\n");
				// Only a body whose header part contains "text/plain" after its first character is
				// shown; other types are dropped.
				if (split > 0 && body.substring(0, split).indexOf("text/plain") > 0)
					manager.openConversation(sessionId, members, message.getFriendlyName(), body.substring(split + 4));
				break;
			case 7: // BYE <email>
				String name = message.getSender();
				// The leaver's friendly name replaces the address when found; an unknown sender is
				// reported by address.
				for (int i = 0; i < members.size(); i++)
				{
					String[] member = (String[])members.elementAt(i);
					if (member[0].equals(name))
					{
						name = member[1];
						members.removeElementAt(i);
						break;
					}
				}
				manager.leaveConversation(sessionId, name, members);
				// The last peer leaving closes this session.
				if (members.size() == 0)
					close();
				break;
			case 20: // NAK t
				manager.showSendFailure(sessionId);
				break;
			case 36: // error, e.g. 217 when the contact called is offline
				// Only a failed CAL is reported; errors for other commands are ignored.
				if (command != null && command.startsWith("CAL"))
				{
					manager.showSendFailure(sessionId != null ? sessionId : target);
					if (members.size() == 0)
					{
						close();
						// releases a sender waiting in MsnSession.sendMessage; the send goes nowhere
						ready = true;
					}
				}
				break;
		}
	}

	public final void onDisconnect()
	{
		session.unregisterChat(sessionId != null ? sessionId : target);
	}
}
