import java.util.Hashtable;
import java.util.Vector;

/**
 * Session layer for the MSN protocol implementation.
 * <p>
 * This class manages the login flow, contact list state
 * (FL/AL/BL/RL/PL), chat session lifecycle, and dispatching of server messages.
 * <p>
 * Login flow:
 * 1. Send the protocol version request (MSNP11, CVR0).
 * 2. Answer with the client version information.
 * 3. Send the TWN initial request with the user's e-mail.
 * 4. Perform Passport authentication to get a ticket.
 * 5. Send TWN with the ticket (action "S").
 * 6. Receive "OK" on success, completing login.
 * <p>
 * Implements {@link ConnectionListener}.
 */
public final class MsnSession implements ConnectionListener {

	/** The server host. */
	public String host;

	/** The server port. */
	public Integer port;

	/** The authenticated username (e-mail). */
	public String username;

	/** The user's password, kept in memory for Passport authentication. */
	public String password;

	/** Port passed to Passport authentication and updated from its result. */
	public int serverPort;

	/** Counter for command transaction IDs. */
	public int transactionCounter = 0;

	/** Login progress percentage (20%-100%). */
	public int progress;

	/** The active network connection. */
	public MsnConnection connection;

	/** Whether the user is currently logged in. */
	public boolean loggedIn = false;

	/** Last error code. */
	public int errorCode;

	/** Host of the redirect target. */
	public String redirectHost;

	/** Port of the redirect target. */
	public int redirectPort;

	/** The user's status handle (NLN, BSY, etc.). */
	public String handle;

	/** Local contact registry synchronized with the server. */
	public ContactRegistry contacts;

	/** Expected number of contacts reported by the server. */
	public int expectedContacts = 0;

	/** Number of contacts received so far during list sync. */
	public int receivedContacts = 0;

	/** Whether the initial contact list sync is complete. */
	public boolean listSynced = false;

	/** Active chat sessions keyed by session id or contact name. */
	public Hashtable chatSessions;

	/** Chat sessions waiting for a switchboard address. */
	public Vector pendingSessions;

	/** Contacts being added that await server confirmation. */
	public static Vector pendingAdds;

	/**
	 * Creates a new MSN session with the specified server endpoint.
	 *
	 * @param host hostname of the server
	 * @param port port number of the server
	 */
	public MsnSession(String host, Integer port) {
		// Fields are filled before the connection exists; the MsnConnection is only created in
		// login, so isConnected and every send before login would fail on a null connection.
		this.host = host;
		this.port = port;
		chatSessions = new Hashtable();
		pendingSessions = new Vector();
		contacts = new ContactRegistry();
		// pendingAdds is static, so constructing a second session discards any adds still awaiting
		// confirmation from an earlier one.
		pendingAdds = new Vector();
		MsnManager.getInstance();
		// Login progress starts at 20 here and is raised step by step: +20 after the version
		// request, +10 after TWN I, +10 on the challenge, then set to 90 and finally 100.
		progress = 20;
		this.errorCode = 0;
	}

	/**
	 * Initiates the MSN login flow.
	 * <p>
	 * Sends the version request to begin protocol negotiation.
	 * If {@code isSync} is true, blocks the calling thread until login
	 * completes or disconnects.
	 *
	 * @param username the user's e-mail address
	 * @param password the user's password
	 * @param handle   the user's desired status (NLN, BSY, etc.)
	 * @param port     the port passed to Passport authentication
	 * @param isSync   true to block until login completes
	 */
	public final void login(String username, String password, String handle, int port, boolean isSync) {
		this.handle = handle;
		this.username = username;
		this.password = password;
		this.serverPort = port;
		// Constructing the connection is expected to open it; isConnected only reads its connected
		// flag right after.
		this.connection = new MsnConnection(this.host, this.port, this);
		if (isConnected()) {
			// The transaction id is taken before the check on success, so ids start at 1 and rise
			// by one per command sent.
			MsnCommand command = new MsnCommand(32, nextTransactionId());
			command.addArgument("MSNP11");
			command.addArgument("CVR0");
			connection.send(command);
			progress += 20;
			// Connection state is checked again because the send may have failed and closed it;
			// waiting then would block with no one left to notify.
			if (isSync && isConnected()) {
				try {
					synchronized (this) {
						// Released by notifyAll either in handleAuthentication on "OK" or in
						// onDisconnect, so a blocked caller returns on success and on failure
						// alike.
						wait();
						return;
					}
				} catch (InterruptedException e) {
					return;
				}
			}
		} else {
			// -200 marks a connection that could not be opened; no command is sent in that case.
			errorCode = -200;
		}
	}

	/**
	 * Returns the redirect port converted to a string.
	 *
	 * @return port as a string
	 */
	public final String getRedirectPort() {
		return String.valueOf(redirectPort);
	}

	/**
	 * Calls a contact into a chat session, creating one if necessary.
	 * <p>
	 * If no session exists and the target is "Multiway", the request is
	 * delegated to {@link MsnManager#notifyNobodyInChat(String)} instead.
	 *
	 * @param chatId  the chat identifier
	 * @param target  the target contact name
	 * @param invitee the address of the contact to call
	 */
	public final void inviteToChat(String chatId, String target, String invitee) {
		// A chat is looked up first by chat id, then by contact name, since sessions are keyed by
		// either depending on how they were created.
		ChatSession chatInstance = (ChatSession) chatSessions.get(chatId);
		boolean isNew = false;
		if (chatInstance == null) {
			// "Multiway" without a known session is never opened here; the manager is told
			// instead.
			if (target.equals("Multiway")) {
				MsnManager.getInstance().notifyNobodyInChat(chatId);
				return;
			}
			chatInstance = (ChatSession) chatSessions.get(target);
			if (chatInstance == null) {
				chatInstance = new ChatSession(username, target, this);
				chatSessions.put(target, chatInstance);
				// isNew tells the chat session it still has to request a switchboard before the
				// message can go out.
				isNew = true;
			}
		}
		chatInstance.invite(isNew, invitee);
	}

	/**
	 * Sends a text message to an existing or new chat session.
	 * <p>
	 * If the chat does not exist yet, a new session is created and the
	 * text is sent once the session is ready.
	 *
	 * @param chatId the chat identifier
	 * @param target the recipient contact name
	 * @param text   the message text to send
	 */
	public final void sendMessage(String chatId, String target, String text) {
		ChatSession chatSession = null;
		ChatSession session = (ChatSession) chatSessions.get(chatId);
		if (session == null) {
			if (target.equals("Multiway")) {
				MsnManager.getInstance().notifyNobodyInChat(chatId);
				return;
			}
			// Unlike inviteToChat, an existing session keyed by the target name is not reused
			// here; a new one replaces it in the table.
			chatSession = new ChatSession(username, target, this);
			chatSessions.put(target, chatSession);
			chatSession.invite(true, null);
			try {
				// Blocks the calling thread, polling every 300 ms, until the switchboard
				// connection reports ready, for at most 30 seconds.
				long giveUp = System.currentTimeMillis() + 30000L;
				while (!chatSession.ready && System.currentTimeMillis() < giveUp) {
					Thread.sleep(300L);
				}
			} catch (Exception e) {
				// An interrupt while waiting drops the text without sending it.
				return;
			}
			if (!chatSession.ready) {
				// A chat that never became ready is dropped with the text, and the failure shown.
				synchronized (pendingSessions) {
					pendingSessions.removeElement(chatSession);
				}
				chatSession.close();
				MsnManager.getInstance().showSendFailure(target);
				return;
			}
			chatSession.sendText(text);
		} else {
			session.sendText(text);
		}
	}

	/**
	 * Closes a chat session identified by its key.
	 *
	 * @param key the chat session identifier
	 */
	public final void closeChat(String key) {
		ChatSession chatSession = (ChatSession) chatSessions.get(key);
		if (chatSession != null) {
			chatSession.close();
		}
	}

	/**
	 * Disconnects the current session and clears local contact data.
	 * <p>
	 * Sends a sign-out command to the server, waits one second,
	 * then closes the connection.
	 */
	public final void disconnect() {
		// -1 is passed in place of a transaction id for the sign-out command.
		MsnCommand command = new MsnCommand(22, -1);
		connection.send(command);
		contacts.clearContacts();
		try {
			// The one second pause gives the sign-out command time to leave before the socket is
			// closed.
			Thread.sleep(1000L);
		} catch (Exception e) {}
		connection.close();
	}

	/**
	 * Changes the user's status to the specified handle code.
	 * <p>
	 * Sends the status together with the client capability value.
	 *
	 * @param status the new status code (NLN, BSY, etc.)
	 */
	public final void changeStatus(String status) {
		handle = status;
		// The status is stored even when not sent, so the next list count reply re-sends it
		// through handleListCount.
		if (isConnected() && PresenceStatus.toCode(handle).compareTo("UNKNOWN") != 0) {
			MsnCommand command = new MsnCommand(9, nextTransactionId());
			command.addArgument(handle);
			// The capability value grows with MsnManager.presenceDevice, so a mobile device sends one
			// more than a computer.
			command.addArgument(String.valueOf(268468228 + MsnManager.presenceDevice));
			connection.send(command);
		}
	}

	/**
	 * Removes a contact from the BL (block list) and adds it to the AL (allow list)
	 * and FL (forward list).
	 * <p>
	 * If the contact already exists in the local registry, the request is ignored.
	 *
	 * @param newContact the contact to add
	 */
	public final void addContact(Contact newContact) {
		// A contact already in the registry produces no commands, which also keeps pendingAdds
		// free of duplicates.
		Contact existing = contacts.findByName(newContact.name);
		if (existing != null) {
			return;
		}
		// Order matters: the name leaves BL, joins AL, and only then joins FL. The contact is
		// queued before the FL add so that handleContactListUpdate can pair the server's FL
		// confirmation with it.
		if (isConnected()) {
			String contactName = newContact.name;
			MsnCommand command = new MsnCommand(27, nextTransactionId());
			command.addArgument("BL");
			command.addArgument(contactName);
			connection.send(command);

			command = new MsnCommand(2, nextTransactionId());
			command.addArgument("AL");
			command.addArgument("N=" + contactName);
			connection.send(command);
			pendingAdds.addElement(newContact);

			command = new MsnCommand(2, nextTransactionId());
			command.addArgument("FL");
			command.addArgument("N=" + contactName);
			// An empty friendly name falls back to the contact name unescaped; otherwise spaces
			// and percent signs are escaped.
			String friendlyName = (newContact.friendlyName.equals("")) ? contactName : UrlCodec.escape(newContact.friendlyName);
			command.addArgument("F=" + friendlyName);
			connection.send(command);
		}
	}

	/**
	 * Removes a contact from the FL (forward list) using its server key.
	 *
	 * @param contact the contact to remove, carrying the server-side key
	 */
	public final void removeContact(Contact contact) {
		if (isConnected()) {
			MsnCommand command = new MsnCommand(27, nextTransactionId());
			command.addArgument("FL");
			// The FL removal uses the contact's server key, not the contact name;
			// handleContactRemoval looks the contact up by the same key.
			command.addArgument(contact.key);
			connection.send(command);
		}
	}

	/**
	 * Blocks a contact by removing them from the AL and adding them to the BL.
	 *
	 * @param contact the contact to block
	 */
	public final void blockContact(Contact contact) {
		if (isConnected()) {
			String contactName = contact.name;
			// AL is left before BL is joined, mirroring unblockContact in reverse order.
			MsnCommand command = new MsnCommand(27, nextTransactionId());
			command.addArgument("AL");
			command.addArgument(contactName);
			connection.send(command);

			command = new MsnCommand(2, nextTransactionId());
			command.addArgument("BL");
			command.addArgument("N=" + contactName);
			connection.send(command);
		}
	}

	/**
	 * Unblocks a contact by removing them from the BL and adding them to the AL.
	 *
	 * @param contact the contact to unblock
	 */
	public final void unblockContact(Contact contact) {
		if (isConnected()) {
			String contactName = contact.name;
			MsnCommand command = new MsnCommand(27, nextTransactionId());
			command.addArgument("BL");
			command.addArgument(contactName);
			connection.send(command);

			command = new MsnCommand(2, nextTransactionId());
			command.addArgument("AL");
			command.addArgument("N=" + contactName);
			connection.send(command);
		}
	}

	/**
	 * Requests a full list synchronization from the server.
	 * <p>
	 * Clears the local contact registry and sends the synchronization request.
	 */
	public final void requestListSync() {
		if (isConnected()) {
			MsnCommand command = new MsnCommand(30, nextTransactionId());
			command.addArgument("0");
			command.addArgument("0");
			// The registry is cleared before sending so entries that arrive in reply are not mixed
			// with stale ones.
			contacts.clearContacts();
			connection.send(command);
		}
	}

	/**
	 * Returns a value indicating whether the session is connected to the server.
	 *
	 * @return {@code true} if connected; {@code false} otherwise
	 */
	public final boolean isConnected() {
		// Throws if login has not been called yet, since connection is still null.
		return connection.connected;
	}

	/**
	 * Sets the user's friendly name on the server.
	 *
	 * @param friendlyName the new display name
	 */
	public final void setFriendlyName(String friendlyName) {
		String newName = UrlCodec.escape(friendlyName);
		MsnCommand command = new MsnCommand(23, nextTransactionId());
		command.addArgument("MFN");
		command.addArgument(newName);
		connection.send(command);
	}

	/**
	 * Generates the next sequential transaction ID.
	 *
	 * @return the incremented transaction counter value
	 */
	private synchronized int nextTransactionId() {
		// Synchronized, as ids come from both the caller's thread and the message handler thread.
		transactionCounter++;
		return transactionCounter;
	}

	/**
	 * Dispatches an incoming server message to the appropriate handler
	 * based on its command type.
	 *
	 * @param message  the parsed server message
	 * @param command  the text of the sent command this message answers
	 */
	public final void handleMessage(ServerMessage message, String command) {
		// Type numbers match those used when building MsnCommand instances, so a reply arrives
		// with the same type as its request.
		switch (message.commandCode) {
			case 32:
				sendClientInfo(message);
				break;

			case 34:
				sendTwnReply(message);
				break;

			case 33:
				handleSwitchboard(message);
				break;

			case 31:
				handleAuthentication(message);
				break;

			case 23:
				handleNickname(message);
				break;

			case 13:
				handleInitialPresence(message);
				break;

			case 11:
				handleOffline(message);
				break;

			case 21:
				handleStatusUpdate(message);
				break;

			case 2:
				handleContactListUpdate(message);
				break;

			case 17:
				handleGroupEntry(message);
				break;

			case 30:
				handleListCount(message);
				break;

			case 18:
				handleContactListEntry(message);
				break;

			case 10:
				handleChallenge(message);
				break;

			case 29:
				handleIncomingSession(message);
				break;

			case 36:
				handleErrorReply(message, command);
				break;

			case 27:
				handleContactRemoval(message);
				break;

			default:
				break;
		}
	}

	/**
	 * Called when the underlying connection is lost.
	 * <p>
	 * Releases any thread blocked in {@code login()} and notifies the
	 * {@link MsnManager} that the session is disconnected.
	 */
	public final void onDisconnect() {
		synchronized (this) {
			// Wakes any thread blocked in login, whether or not login had finished.
			notifyAll();
		}
		// The disconnect is only reported to the manager once, and only for a session that
		// completed login.
		if (loggedIn) {
			loggedIn = false;
			MsnManager.getInstance().notifyDisconnected();
		}
	}

	/**
	 * Responds to the version negotiation reply with client version information.
	 *
	 * @param message the server response
	 */
	private void sendClientInfo(ServerMessage message) {
		MsnCommand command = new MsnCommand(34, nextTransactionId());
		command.addArgument("0x0409 winnt 5.1 i386 MSNMSGR 7.0.0816 MSMSGS " + username);
		connection.send(command);
	}

	/**
	 * Responds to the client version reply with a TWN initial request.
	 * <p>
	 * Starts the Passport authentication step by sending the user's e-mail.
	 *
	 * @param message the server response
	 */
	private void sendTwnReply(ServerMessage message) {
		progress += 10;
		MsnCommand command = new MsnCommand(31, nextTransactionId());
		command.addArgument("TWN");
		command.addArgument("I");
		command.addArgument(username);
		connection.send(command);
	}

	/**
	 * Handles the TWN server challenge and the final login response.
	 * <p>
	 * On receiving the TWN challenge, performs Passport authentication,
	 * then completes login by sending the acquired ticket. On "OK" response,
	 * notifies the {@link MsnManager} that login is complete.
	 * Any failure closes the connection.
	 *
	 * @param message the server response
	 */
	private void handleAuthentication(ServerMessage message) {
		try {
			String innerCode = message.getMessageText();
			if (innerCode.equals(ProtocolCommand.commandNameOf(14))) {
				progress += 10;
				String[] ticketInfo = null;
				// The returned array holds the port to use next in [0] and the ticket in [1]; a
				// null array or ticket is error -101.
				ticketInfo = PassportAuth.passportLogin(username, password, message.getText(), serverPort);
				if (ticketInfo == null) {
					errorCode = -101;
					throw new MsnException();
				}
				// A non-numeric port throws NumberFormatException, which the catch below turns
				// into a closed connection.
				serverPort = Integer.parseInt(ticketInfo[0]);
				String currentTicket = ticketInfo[1];
				if (currentTicket == null) {
					errorCode = -101;
					throw new MsnException();
				} else if (currentTicket.equals(String.valueOf(401))) {
					errorCode = 401;
					throw new MsnException();
				}
				progress = 90;
				MsnCommand reply = new MsnCommand(31, nextTransactionId());
				reply.addArgument(ProtocolCommand.commandNameOf(14));
				reply.addArgument("S");
				reply.addArgument(currentTicket);
				connection.send(reply);
			} else if (innerCode.equals("OK")) {
				progress = 100;
				// loggedIn is set before waiters are released, so a caller returning from login
				// sees it; the manager is notified after that.
				loggedIn = true;
				synchronized(this) {
					notifyAll();
				}
				MsnManager.getInstance().notifyConnected();
			}
		} catch (Exception ex) {
			// Every failure here, including a bad password, ends by closing the connection and so
			// reaches onDisconnect.
			connection.close();
		}
	}

	/**
	 * Handles a server challenge by replying with the signed challenge text.
	 * <p>
	 * Marks the contact list as synced on the first challenge.
	 *
	 * @param message the server request
	 */
	private void handleChallenge(ServerMessage message) {
		try {
			// The first challenge also counts as the end of list sync, so the manager gets
			// notifyReady even when the expected count was never reached.
			if (!listSynced) {
				listSynced = true;
				MsnManager.getInstance().notifyReady();
			}

			MsnCommand query = new MsnCommand(24, nextTransactionId());
			query.addArgument("PRODUCT_ID");
			query.addArgument("32");
			// The line break is sent as its own argument, between the length and the signed
			// payload.
			query.addArgument("\r\n");
			TokenSigner signer = new TokenSigner();
			query.addArgument(signer.sign(message.getText()));
			connection.send(query);

			connection.throttled = true;
		} catch (Exception ex) {}
	}

	/**
	 * Handles a switchboard transfer: for "SB" the oldest waiting chat session
	 * is configured and connected; for "NS" the redirect host/port is recorded
	 * and the connection is closed.
	 *
	 * @param message the server response
	 */
	private void handleSwitchboard(ServerMessage message) {
		try {
			String request = message.getServerType();
			if (request.equals("SB")) {
				Object obj;
				synchronized (pendingSessions) {
					// firstElement takes the oldest queued session, as replies come in request
					// order. On an empty vector it throws, which the catch absorbs, so the null
					// check below is not reached in that case.
					obj = pendingSessions.firstElement();
					pendingSessions.removeElement(obj);
				}
				if (obj == null)
					return;
				ChatSession chat = (ChatSession) obj;
				chat.configure(message.getHost(), message.getPort(), null, message.getText());
				// Sessions opened by us are marked outgoing; sessions accepted from an invitation
				// are not.
				chat.outgoing = true;
				chat.connect();
			} else if (request.equals("NS")) {
				redirectHost = message.getHost();
				redirectPort = message.getPort();
				// -500 records a redirect; the host and port kept above are what a caller uses to
				// reconnect.
				errorCode = -500;
				connection.close();
			}
		} catch (Exception ex) {}
	}

	/**
	 * Handles an incoming invitation to a chat session.
	 * <p>
	 * Creates a new ChatSession and automatically joins the chat
	 * by connecting to the switchboard.
	 *
	 * @param message the server invitation
	 */
	private void handleIncomingSession(ServerMessage message) {
		try {
			String sessId = message.getSessionId();
			String caller = message.getSender();
			String sessKey = message.getText();
			String sbHost = message.getHost();
			int sbPort = message.getPort();
			ChatSession session = new ChatSession(username, caller, this);
			// Incoming sessions are keyed by the session id from the invitation, not by the
			// contact name.
			chatSessions.put(sessId, session);
			session.configure(sbHost, sbPort, sessId, sessKey);
			session.outgoing = false;
			session.connect();
		} catch (Exception ex) {}
	}

	/**
	 * Handles your own display name from the server.
	 * <p>
	 * Forwards the name to the {@link MsnManager}.
	 *
	 * @param message the server response
	 */
	private void handleNickname(ServerMessage message) {
		String nickname = message.getFriendlyName();
		if (nickname != null) {
			MsnManager.getInstance().notifyNickname(nickname);
		}
	}

	/**
	 * Handles a presence status update for a contact.
	 *
	 * @param message the server response
	 */
	private void handleInitialPresence(ServerMessage message) {
		try {
			String email = message.getSender();
			String name = message.getFriendlyName();
			PresenceStatus status = new PresenceStatus(message.getStatusCode());
			MsnManager.getInstance().notifyPresence(email, name, status);
		} catch (Exception ex) {}
	}

	/**
	 * Handles a contact going offline.
	 *
	 * @param message the server response
	 */
	private void handleOffline(ServerMessage message) {
		MsnManager.getInstance().notifyStatus(message.getSender(), 6, message.getStatusCode());
	}

	/**
	 * Handles a contact coming online or changing status.
	 *
	 * @param message the server response
	 */
	private void handleStatusUpdate(ServerMessage message) {
		try {
			String email = message.getSender();
			String contactName = message.getFriendlyName();
			PresenceStatus presence = new PresenceStatus(message.getStatusCode());
			MsnManager.getInstance().notifyPresence(email, contactName, presence);
		} catch (Exception ex) {}
	}

	/**
	 * Processes a list entry during contact list synchronization.
	 * <p>
	 * Creates a Contact object, adds it to the local registry if it's in the FL,
	 * and for the pending list (PL) adds the contact to the RL and removes it from the PL.
	 *
	 * @param message the server response
	 */
	private void handleContactListEntry(ServerMessage message) {
		Hashtable attributes = message.getLists();
		String contactName = message.getSender();
		Contact contact = new Contact(contactName);
		contact.friendlyName = message.getFriendlyName();
		contact.attributes = attributes;

		// FL entries carry the group id and the server key; the key is stored in the contact
		// and later used by removeContact.
		if (attributes.containsKey(ContactRegistry.codeOf("FL"))) {
			contact.groupId = message.getGroupId();
			contact.key = message.getContactKey();
			contacts.addContact(contact);
			MsnManager.getInstance().notifyContactAdded(contact);
		} else if (attributes.size() == 1 && attributes.containsKey(ContactRegistry.codeOf("RL"))) {
			MsnManager.getInstance().notifyAddedBy(contact);
		}

		// Entries in PL are moved to RL: added to RL first, then removed from PL.
		if (attributes.containsKey(ContactRegistry.codeOf("PL"))) {
			MsnCommand al = new MsnCommand(2, nextTransactionId());
			al.addArgument("RL");
			al.addArgument("N=" + contactName);
			connection.send(al);

			MsnCommand rem = new MsnCommand(27, nextTransactionId());
			rem.addArgument("PL");
			rem.addArgument(contactName);
			connection.send(rem);
		}

		// Every entry counts, whatever its lists; sync is finished when the count from
		// handleListCount is reached. A count of zero never finishes sync this way.
		receivedContacts++;
		if (expectedContacts > 0 && receivedContacts == expectedContacts && !listSynced) {
			listSynced = true;
			MsnManager.getInstance().notifyReady();
		}
	}

	/**
	 * Handles a group of the contact list.
	 *
	 * @param message the server response
	 */
	private void handleGroupEntry(ServerMessage message) {
		String groupId = message.getGroupId();
		String groupName = message.getGroupName();
		MsnManager.getInstance().notifyGroup(groupId, groupName);
	}

	/**
	 * Handles the list count response, which tells how many contacts
	 * will be sent.
	 * <p>
	 * Also re-sends the current status via {@code changeStatus}.
	 *
	 * @param message the server response
	 */
	private void handleListCount(ServerMessage message) {
		// This must arrive before the entries for the count check in handleContactListEntry to
		// work.
		expectedContacts = message.getContactCount();
		changeStatus(handle);
		MsnManager.getInstance().notifyGroup("0", "Individuals");
	}

	/**
	 * Handles an incremental contact list update.
	 * <ul>
	 *   <li>FL: adds a new contact to the local registry and, for a pending add, assigns its group.</li>
	 *   <li>RL: reports a contact that is not in the local registry.</li>
	 *   <li>AL: marks a contact as allowed (removing BL).</li>
	 *   <li>BL: marks a contact as blocked (removing AL).</li>
	 * </ul>
	 *
	 * @param message the server response
	 */
	private void handleContactListUpdate(ServerMessage message) {
		String contactName = message.getSender();
		// A missing or empty name ends handling here, before any params lookup.
		if (contactName == null || contactName.length() == 0) {
			return;
		}
		Hashtable params = message.getLists();
		Integer alKey = ContactRegistry.codeOf("AL");
		Integer blKey = ContactRegistry.codeOf("BL");

		if (params.containsKey(ContactRegistry.codeOf("FL"))) {
			Contact existing = contacts.findByName(contactName);
			if (existing == null) {
				Contact newContact = new Contact(contactName);
				// New FL contacts start as allowed, matching the AL add that addContact sends
				// first.
				newContact.attributes.put(alKey, alKey);
				newContact.friendlyName = message.getFriendlyName();
				newContact.key = message.getContactKey();
				contacts.addContact(newContact);
				// A confirmation is paired with the pending add of the same address, so an add the
				// server refused does not hand its group to the next one.
				Contact pending = null;
				for (int i = 0; i < pendingAdds.size(); i++) {
					if (((Contact)pendingAdds.elementAt(i)).name.equalsIgnoreCase(contactName)) {
						pending = (Contact)pendingAdds.elementAt(i);
					}
				}
				if (pending != null) {
					pendingAdds.removeElement(pending);
					newContact.groupId = pending.groupId;
					MsnManager.getInstance().notifyAddConfirmed(newContact);
					// Group "0" needs no further command; any other group gets a second FL add
					// with the server key and the group id.
					if (!newContact.groupId.equals("0")) {
						MsnCommand cmd = new MsnCommand(2, nextTransactionId());
						cmd.addArgument("FL");
						cmd.addArgument("C=" + newContact.key);
						cmd.addArgument(newContact.groupId);
						connection.send(cmd);
					}
				}
			}
		} else if (params.containsKey(ContactRegistry.codeOf("RL"))) {
			Contact existing = contacts.findByName(contactName);
			if (existing == null) {
				Contact adder = new Contact(contactName);
				adder.friendlyName = message.getFriendlyName();
				MsnManager.getInstance().notifyAddedBy(adder);
			}
		} else if (params.containsKey(alKey)) {
			Contact existing = contacts.findByName(contactName);
			// Nothing happens if the contact is unknown or already has the flag, so repeated
			// notices send no duplicate status events.
			if (existing != null && !existing.attributes.containsKey(alKey)) {
				if (existing.attributes.containsKey(blKey)) {
					existing.attributes.remove(blKey);
				}
				existing.attributes.put(alKey, alKey);
				MsnManager.getInstance().notifyStatus(existing.name, 6, existing.presence.status);
			}
		} else if (params.containsKey(blKey)) {
			Contact existing = contacts.findByName(contactName);
			if (existing != null && !existing.attributes.containsKey(blKey)) {
				if (existing.attributes.containsKey(alKey)) {
					existing.attributes.remove(alKey);
				}
				existing.attributes.put(blKey, blKey);
				MsnManager.getInstance().notifyStatus(existing.name, 6, existing.presence.status);
			}
		}
	}

	/**
	 * Handles a contact removal notification.
	 * <p>
	 * Removes the contact from the appropriate local list based on the
	 * membership flag received.
	 *
	 * @param message the server response
	 */
	private void handleContactRemoval(ServerMessage message) {
		Hashtable flags = message.getLists();
		Integer alKey = ContactRegistry.codeOf("AL");
		Integer blKey = ContactRegistry.codeOf("BL");

		if (flags.containsKey(ContactRegistry.codeOf("FL"))) {
			// FL removals carry the server key, so the lookup is by key; AL and BL removals carry
			// the name.
			Contact contact = contacts.findByKey(message.getContactKey());
			if (contact != null) {
				contacts.removeContact(contact);
				MsnManager.getInstance().notifyContactRemoved(contact);
			}
		} else if (flags.containsKey(alKey)) {
			Contact contact = contacts.findByName(message.getSender());
			if (contact != null && contact.attributes.containsKey(alKey)) {
				contact.attributes.remove(alKey);
			}
		} else if (flags.containsKey(blKey)) {
			Contact contact = contacts.findByName(message.getSender());
			if (contact != null && contact.attributes.containsKey(blKey)) {
				contact.attributes.remove(blKey);
			}
		}
	}

	/**
	 * Processes an error reply from the server.
	 * <p>
	 * Stores the error code and passes the command text to the UI
	 * if it contains "FL" after its first character.
	 *
	 * @param message the server response
	 * @param command the text of the sent command this error answers
	 */
	private void handleErrorReply(ServerMessage message, String command) {
		try {
			errorCode = message.getErrorCode();
		} catch (Exception ex) {
			return;
		}
		// indexOf greater than zero skips a match at position 0, so only commands with "FL" after
		// the first character are shown.
		if (command != null && command.indexOf("FL") > 0) {
			MsnManager.getInstance().notifyAddFailed(command);
		}
	}

	/**
	 * Requests a switchboard session for a new chat.
	 */
	public final void requestSwitchboard() {
		MsnCommand command = new MsnCommand(33, nextTransactionId());
		command.addArgument("SB");
		connection.send(command);
	}

	/**
	 * Registers a chat session under a new key, removing the
	 * previous key mapping.
	 *
	 * @param newKey the new session identifier
	 * @param oldKey the old key (e.g. contact name) to remove
	 * @param chat   the ChatSession to associate
	 */
	public final void registerChat(String newKey, String oldKey, ChatSession chat) {
		// The old key is removed first; when newKey equals oldKey the entry is still present
		// afterwards.
		chatSessions.remove(oldKey);
		chatSessions.put(newKey, chat);
	}

	/**
	 * Removes a chat session from the active sessions table by key.
	 *
	 * @param key the chat session key to remove
	 */
	public final void unregisterChat(String key) {
		if (chatSessions.containsKey(key)) {
			chatSessions.remove(key);
		}
	}
}
