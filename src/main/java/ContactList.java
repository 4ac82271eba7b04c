/*
 * Main contact screen and the listener for session events. run signs in on a background thread
 * through MsnManager and AuthClient and sets this list as the session's listener. The other public
 * methods update rows and chats as contacts, groups and conversation events are passed in. Each
 * list row has a key at the same index in entryKeys: a group id string for a header row or an
 * address for a contact row, and the two are kept in step. Row-changing methods wait while the
 * static busy flag is set and hold ready false until they finish, and opening with openingKey
 * stops two threads from creating the same one-to-one chat.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ContactList extends List implements Runnable, CommandListener,
		StateListener {
	/**
	 * Set in run from MsnManager.getInstance. It is null before that, and disconnect skips the
	 * session teardown while it is null.
	 */
	public MsnManager session = null;

	/**
	 * Connecting screen shown during sign-in. It is cancelled once signIn returns or fails, and
	 * initView and showError drop it.
	 */
	public ConnectingForm controller;

	/**
	 * Header text built by updateTitle from the status label and personal message. showMainList
	 * restores it after a new-message notice has replaced it.
	 */
	public String title;

	public String email;

	public String password;

	public String edition;

	public String proxyAddr;

	/**
	 * Own presence code; "HDN" keeps chats from being opened from the list.
	 */
	public String statusCode;

	public String proxyPort;

	/**
	 * Server port. A value below 10 is replaced by the port the session reports, and that port is
	 * saved through MainMenu.
	 */
	public int port;

	/**
	 * 0 shows contacts under their own groups, 1 shows them under the fixed Online and Offline
	 * headers.
	 */
	public int viewMode;

	/**
	 * Cleared when OK is pressed on the error form, which stops a pending scheduled reconnect.
	 */
	public boolean active;

	/**
	 * True until the first group arrives in addGroup, which then puts this list on screen.
	 */
	public boolean firstShow;

	/**
	 * Set while the title reads "Has new message"; showMainList and the conversations command
	 * clear it.
	 */
	public boolean hasNewMessage;

	/**
	 * Static and shared by all threads: false while a method changes the rows, true again
	 * afterwards. run and showError poll it before showing their screens.
	 */
	public static boolean ready;

	/**
	 * While true, the row-changing methods sleep in 200 ms steps before taking over the list; set
	 * through setBusy.
	 */
	public static boolean busy;

	/**
	 * Last reply from AuthClient.sendAuthRequest. A reply longer than 32 characters starts with
	 * four digits that run reads and strips.
	 */
	public String serverResponse;

	public ContactRegistry contacts;

	/**
	 * Groups by server gid, and groups after the first also by their counter string. The first
	 * group is stored only under its gid, so the key "0" finds it only when that gid is "0".
	 */
	public Hashtable groupsByKey;

	/**
	 * Fixed headers of view mode 1, with ids 0 and 1. In every view mode they also collect member
	 * addresses as contacts come online or go offline.
	 */
	public ContactGroup onlineGroup;

	public ContactGroup offlineGroup;

	/**
	 * Each new group takes the current value as its id, so ids run 0, 1, 2 and so on, and a
	 * group's rows end at the header keyed by id + 1.
	 */
	public int groupCounter;

	/**
	 * Key of each list row at the same index: String.valueOf of a group id for a header row, a
	 * contact address for a contact row. commandAction treats a key that findByName cannot resolve
	 * as a group header.
	 */
	public Vector entryKeys;

	/** The contact that the remove, block or unblock confirmation on screen is about. */
	public String pendingId;

	/**
	 * Own personal message, shown in the title and cut to 50 characters there.
	 */
	public String personalMessage;

	/**
	 * Chats by session id; one-to-one chats are also stored under the contact's address, so one
	 * chat can sit under two keys.
	 */
	public Hashtable chatsByKey;

	/**
	 * Each open conversation once, in the order opened; showChatList builds ConversationList from
	 * it.
	 */
	public Vector chats;

	/**
	 * Saved by showError so the OK command can choose where to go next.
	 */
	public int errorCode = 0;

	public int errorDetail = 0;

	public static PrefixTree emotionProperties = new PrefixTree(
			"/emotions/emotions.prop");

	/**
	 * Set while one thread creates a one-to-one chat for openingKey, and other openers of that
	 * address sleep until it clears. ChatStarter.run or openConversation clears both.
	 */
	public static boolean opening;

	public static String openingKey;

	public ContactList(final String email, final String password,
			final String edition, final String proxyAddr, final String proxyPort,
			final int port, final String statusCode, final int viewMode,
			final ConnectingForm controller) {
		super("", List.IMPLICIT);
		this.email = email;
		this.personalMessage = "";
		this.password = password;
		this.edition = edition;
		this.proxyAddr = proxyAddr;
		this.port = port;
		this.proxyPort = proxyPort;
		this.statusCode = statusCode;
		this.viewMode = viewMode;
		this.controller = controller;
		this.active = true;
		this.firstShow = true;
		// These flags are static, so each new instance resets whatever an earlier instance left in
		// them.
		ContactList.ready = false;
		ContactList.busy = false;
		ContactList.opening = false;
		ContactList.openingKey = "";
	}

	public final void start() {
		// run signs in over the network and may sleep while waiting on flags, so it runs on its
		// own thread.
		new Thread(this).start();
	}

	public final boolean isReady() {
		return ContactList.ready;
	}

	public final void setBusy(final boolean busyFlag) {
		ContactList.busy = busyFlag;
	}

	public final void run() {
		String lastMail = null;
		MainMenu.getInstance();
		// A missing or empty saved address marks the first run. The address is saved below only
		// after a long enough auth reply.
		lastMail = MainMenu.loadSetting(2);
		boolean isFirst = false;
		if (lastMail == null || lastMail.length() == 0) {
			isFirst = true;
		}
		try {
			// The trial edition checks with the auth server before signing in; other editions do
			// so after sign-in returns.
			if (this.edition.equals("trial")) {
				this.serverResponse = AuthClient.sendAuthRequest(this.email,
						null, this.edition, "1.33.1001", isFirst);
				if (isFirst) {
					int phoneInfo = 0;
					try {
						// screen width, height and colour depth in bits, joined as digits
						final int scrWidth = this.getWidth();
						final int scrHeight = this.getHeight();
						int bitColors = UltraIM.display.numColors();
						int bitLength = 0;
						// Counts how many halvings bring numColors down to 1 or less. 65536
						// colours gives 16, so a 240 by 320 screen yields "24032016", parsed as
						// 24032016.
						do {
							bitColors >>= 1;
							bitLength++;
						} while (bitColors > 1);
						phoneInfo = Integer.parseInt(new StringBuffer()
								.append("").append(scrWidth).append(scrHeight)
								.append(bitLength).toString());
					} catch (Exception e) {
					}
					// If parsing fails, phoneInfo stays 0 and nothing is sent. The example value
					// is sent as (24032016 - 90000) * 11 = 263362176.
					if (phoneInfo > 0) {
						AuthClient.reportNumber((phoneInfo - 90000) * 11,
								this.edition, this.email);
					}
					// Saving the address here makes later runs count as not the first.
					if (this.serverResponse != null
							&& this.serverResponse.length() > 10) {
						MainMenu.getInstance();
						MainMenu.saveSetting(2, this.email);
					}
				}
			}
			this.session = MsnManager.getInstance();
			// The listener is set before signIn, so it is in place for the whole sign-in.
			this.session.listener = this;
			this.session.signIn(this.email, this.password, this.proxyAddr,
					this.proxyPort, this.statusCode, this.port);
			// signIn has returned, so the connecting screen is cancelled.
			if (this.controller != null) {
				this.controller.cancel();
			}
			// A port below 10 gets its value replaced by whatever the session ended up using, and
			// that value is persisted. Ports of 10 or more are left unchanged.
			final int newPort = this.session.getServerPort();
			if (this.port < 10 && this.port != newPort) {
				this.port = newPort;
				MainMenu.getInstance().setPort(this.port);
			}
			if (!this.edition.equals("trial")) {
				this.serverResponse = AuthClient.sendAuthRequest(this.email,
						null, this.edition, "1.33.1001", isFirst);
				if (this.serverResponse != null
						&& this.serverResponse.length() > 10) {
					MainMenu.getInstance();
					MainMenu.saveSetting(2, this.email);
				}
				// A reply starting "1103" gives 1103 - 1100 = 3 and the message "3 times left for
				// changing MSN account"; "1100" gives 0 and the other message. The four digits are
				// then cut off serverResponse.
				if (this.serverResponse.length() > 32) {
					final int freeChangeAccount = Integer.parseInt(this.serverResponse
							.substring(0, 4)) - 1100;
					this.serverResponse = this.serverResponse.substring(4);
					String msg = null;
					if (freeChangeAccount == 0) {
						msg = "You can't change MSN account anymore";
					} else {
						msg = new StringBuffer().append(freeChangeAccount)
								.append(" times left for changing MSN account")
								.toString();
					}
					try {
						// Polls every 100 ms until ready turns true, which unlock and the
						// row-changing methods set, and only then puts the alert up.
						while (!ContactList.ready) {
							Thread.sleep(100L);
						}
						final Alert promptAlert = new Alert("", msg, null,
								AlertType.INFO);
						// -2 is Alert.FOREVER, so the alert stays until it is dismissed.
						promptAlert.setTimeout(-2);
						UltraIM.display.setCurrent(promptAlert);
					} catch (Exception e2) {
					}
				}
			}
		} catch (MsnException e3) {
			// Even a failed sign-in can have switched ports, so the negotiated port is persisted
			// here too.
			if (this.session != null) {
				final int newPort = this.session.getServerPort();
				if (this.port < 10 && this.port != newPort) {
					this.port = newPort;
					MainMenu.getInstance().setPort(this.port);
				}
			}
			// Only error code 3 has its server code sent on to the auth server.
			if (e3.errorCode == 3) {
				AuthClient.reportError(e3.serverCode, this.edition, this.email);
			}
			if (this.controller != null) {
				this.controller.cancel();
			}
			MainMenu.playSound(1);
			this.showError(e3.errorCode, e3.serverCode, e3.getMessage());
		}
	}

	/**
	 * Prepares a fresh view after sign-in by replacing the registry, group tables and chat tables.
	 * It must run before addGroup, refreshContact or any chat method touches them. A wait form
	 * stays on screen until addGroup shows the list.
	 */
	public final void initView() {
		this.session.refreshContacts();
		this.contacts = this.session.getContactList();
		this.groupsByKey = new Hashtable();
		// Online starts expanded and Offline collapsed.
		this.onlineGroup = new ContactGroup(0, "Online", String.valueOf(0));
		this.onlineGroup.expanded = true;
		this.offlineGroup = new ContactGroup(1, "Offline", String.valueOf(1));
		this.entryKeys = new Vector();
		this.chatsByKey = new Hashtable();
		this.chats = new Vector();
		this.addCommand(UltraIM.chatFoldCommand);
		this.addCommand(UltraIM.conversationsCommand);
		this.addCommand(UltraIM.mySettingsCommand);
		this.addCommand(UltraIM.blockCommand);
		this.addCommand(UltraIM.configCommand);
		this.addCommand(UltraIM.chatHistoryCommand);
		this.addCommand(UltraIM.addContactCommand);
		this.addCommand(UltraIM.removeContactCommand);
		this.addCommand(UltraIM.friendInfoCommand);
		this.addCommand(UltraIM.keyLockCommand);
		this.addCommand(UltraIM.signOutCommand);
		this.setCommandListener(this);
		// Selecting a row sends chatFoldCommand, which opens a chat or folds a group.
		this.setSelectCommand(UltraIM.chatFoldCommand);
		this.setFitPolicy(Choice.TEXT_WRAP_OFF);
		this.hasNewMessage = false;
		Conversation.useAltInput = MainMenu.getInstance().composeMode;
		final Form form = new Form(this.title);
		form.append("Receiving data, please wait");
		UltraIM.display.setCurrent(form);
		if (this.controller != null) {
			this.controller = null;
		}
	}

	/**
	 * Stores the text as the personal message and rebuilds the title from it.
	 */
	public final void setNickname(final String nickname) {
		this.personalMessage = nickname;
		this.updateTitle();
		// Your label in the chats is laid out once for all of them.
		if (this.chats != null && this.chats.size() > 0) {
			((Conversation) this.chats.firstElement()).rebuildUserLabel(nickname);
		}
	}

	/**
	 * Adds a contact to its group and to the Online or Offline set, then adds its row when the
	 * matching header is expanded. refreshContact holds the ready guard around it.
	 */
	public final void updateContact(final Contact contact) {
		final String gid = contact.groupId;
		ContactGroup group = (ContactGroup) this.groupsByKey.get(gid);
		final String userName = contact.name;
		// An unknown gid falls back to group "0", and the contact's groupId is rewritten to match.
		if (group == null) {
			contact.groupId = "0";
			group = (ContactGroup) this.groupsByKey.get("0");
		}
		group.addMember(userName);
		int statusFlag = 0;
		if (contact.presence.status.equals("FLN")) {
			statusFlag = 1;
			this.offlineGroup.addMember(userName);
		} else {
			statusFlag = 0;
			this.onlineGroup.addMember(userName);
		}
		// In view mode 1, statusFlag also serves as the header id: 0 for Online, 1 for Offline.
		if (this.viewMode == 0) {
			if (group.expanded) {
				this.insertContact(contact, group.id);
			}
		} else if ((statusFlag == 0 && this.onlineGroup.expanded)
				|| (statusFlag == 1 && this.offlineGroup.expanded)) {
			this.insertContact(contact, statusFlag);
		}
	}

	/**
	 * Removes a contact from its group, from the Online or Offline set and from the rows; ready is
	 * restored on both exits.
	 */
	public final void dropContact(final Contact contact) {
		while (ContactList.busy) {
			try {
				Thread.sleep(200L);
			} catch (Exception ex) {
			}
		}
		ContactList.ready = false;
		final String userName = contact.name;
		final String gid = contact.groupId;
		final ContactGroup group = (ContactGroup) this.groupsByKey.get(gid);
		group.removeMember(userName);
		if (contact.presence.status.equals("FLN")) {
			this.offlineGroup.removeMember(userName);
		} else {
			this.onlineGroup.removeMember(userName);
		}
		final int entryIndex = this.entryKeys.indexOf(userName);
		// A contact in a collapsed group has no row, so only its memberships change.
		if (entryIndex == -1) {
			ContactList.ready = true;
			return;
		}
		// The row and its key are removed at the same index, which keeps entryKeys aligned with
		// the list.
		this.delete(entryIndex);
		this.entryKeys.removeElementAt(entryIndex);
		ContactList.ready = true;
	}

	/**
	 * Applies a new name and status. Nothing happens when both match the stored values, and the
	 * busy wait is skipped too.
	 */
	public final void changeContactStatus(final String mail,
			final String newName, final PresenceStatus presenceStatus) {
		final Contact contact = this.contacts.findByName(mail);
		final String oldStatus = contact.presence.status;
		final String oldName = contact.friendlyName;
		final String newStatus = presenceStatus.status;
		if (oldName.equals(newName) && oldStatus.equals(newStatus)) {
			return;
		}
		while (ContactList.busy) {
			try {
				Thread.sleep(200L);
			} catch (Exception ex) {
			}
		}
		ContactList.ready = false;
		final String gid = contact.groupId;
		boolean isBlocked = false;
		// Blocked contacts carry the "BL" attribute code, and moveContact uses it to pick the
		// blocked icons.
		if (contact.attributes
				.containsKey(ContactRegistry.codeOf("BL"))) {
			isBlocked = true;
		}
		contact.friendlyName = newName;
		contact.setPresence(newStatus);
		this.moveContact(mail, newName, oldStatus, newStatus, gid, isBlocked);
		// ready is restored before the chat is updated, so only the row change is guarded.
		ContactList.ready = true;
		final Conversation chat = (Conversation) this.chatsByKey.get(mail);
		if (chat != null) {
			if (!newName.equals(oldName)) {
				chat.setDisplayName(newName);
			}
			if (!newStatus.equals(oldStatus)) {
				// "FLN" marks the chat offline; any other status marks it online again.
				if (newStatus.equals("FLN")) {
					chat.online = false;
				} else if (!chat.online) {
					chat.online = true;
				}
				chat.setStatus(newStatus);
			}
		}
	}

	/**
	 * value holds a new status string for role 6 and a new nickname for role 7.
	 */
	public final void handleContactEvent(final String mail, final int role,
			final Object value) {
		while (ContactList.busy) {
			try {
				Thread.sleep(200L);
			} catch (Exception ex) {
			}
		}
		ContactList.ready = false;
		final Contact contact = this.contacts.findByName(mail);
		// -1 when the contact has no row, as in a collapsed group.
		final int entryIndex = this.entryKeys.indexOf(mail);
		final Conversation chat = (Conversation) this.chatsByKey.get(mail);
		switch (role) {
		case 6: {
			final String oldStatus = contact.presence.status;
			final String newStatus = (String) value;
			contact.setPresence(newStatus);
			final String newName = contact.friendlyName;
			final String gid = contact.groupId;
			boolean isBlocked = false;
			if (contact.attributes
					.containsKey(ContactRegistry.codeOf("BL"))) {
				isBlocked = true;
			}
			this.moveContact(mail, newName, oldStatus, newStatus, gid,
					isBlocked);
			ContactList.ready = true;
			// When the status changed and a chat exists, the chat's online flag and status follow.
			// When the status is unchanged, an existing chat only has its blocked state refreshed.
			if (!newStatus.equals(oldStatus) && chat != null) {
				if (newStatus.equals("FLN")) {
					chat.online = false;
				} else if (!chat.online) {
					chat.online = true;
				}
				chat.setStatus(newStatus);
				break;
			} else if (!newStatus.equals(oldStatus)) {
				break;
			} else if (chat != null) {
				chat.setBlocked(isBlocked);
				break;
			} else {
				break;
			}
		}
		case 7: {
			final String newNickname = (String) value;
			contact.friendlyName = newNickname;
			if (entryIndex >= 0) {
				// Only the text changes; the row keeps its icon and its key.
				this.set(entryIndex, newNickname, this.getImage(entryIndex));
			}
			ContactList.ready = true;
			if (chat != null) {
				chat.setDisplayName(newNickname);
				break;
			} else {
				break;
			}
		}
		}
	}

	/**
	 * Finds the chat by session id. Failing that, a one-to-one session reuses the chat for that
	 * address or creates one, and a multi-party session gets a new "Multiway" chat. The message is
	 * then added, and the chat is either shown or flagged as unread on the current screen.
	 */
	public final void openConversation(final String sessionID,
			final Vector members, final String friendlyName,
			final String message) {
		Conversation chat = (Conversation) this.chatsByKey.get(sessionID);
		if (chat == null) {
			// members holds String[] pairs of {address, name}. One entry means a one-to-one
			// chat, and more than one means a multi-party chat keyed only by session.
			final String[] infoPair = (String[]) members.firstElement();
			final String mail = infoPair[0];
			final String peerName = infoPair[1];
			if (members.size() == 1) {
				while (ContactList.opening && ContactList.openingKey.equals(mail)) {
					try {
						Thread.sleep(100L);
					} catch (Exception ex2) {
					}
				}
				ContactList.opening = true;
				ContactList.openingKey = mail;
				// Checked again under the opening flag, since another thread may have created the
				// chat while this one waited.
				chat = (Conversation) this.chatsByKey.get(mail);
				if (chat == null) {
					Contact contact;
					// A sender missing from the registry is added with group "0".
					if ((contact = this.contacts.findByName(mail)) == null) {
						contact = new Contact(mail);
						contact.groupId = "0";
						MsnManager.getInstance().addContact(contact);
					}
					final String status2 = contact.presence.status;
					chat = new Conversation(sessionID, mail, peerName,
							status2, this);
					// Stored under both keys, so later messages find it by session and list
					// actions find it by address.
					this.chatsByKey.put(sessionID, chat);
					this.chatsByKey.put(mail, chat);
					this.chats.addElement(chat);
					chat.appendLine("Chat with: " + friendlyName, 3);
					ContactList.opening = false;
					ContactList.openingKey = "";
				} else {
					ContactList.opening = false;
					ContactList.openingKey = "";
					// contactId holds the session the chat was last keyed by. That old key is
					// dropped before the chat is re-keyed to the new session.
					final String oldSession = chat.contactId;
					if (!oldSession.equals("")) {
						this.chatsByKey.remove(oldSession);
					}
					chat.contactId = sessionID;
					this.chatsByKey.put(sessionID, chat);
				}
			} else {
				chat = new Conversation(sessionID, "Multiway", "Multiway",
						"", this);
				chat.setMembers(members);
				this.chatsByKey.put(sessionID, chat);
				this.chats.addElement(chat);
			}
		}
		chat.registerTrialUser();
		chat.addMessage(friendlyName, message);
		MainMenu.playSound(0);
		// A conversation closed while the sound played is not shown again.
		if (!this.chats.contains(chat)) {
			return;
		}
		if (chat.chatOpen) {
			final ChatScreen chatScreen = ChatScreen.getInstance();
			// When the chat screen is visible in mode 0, only the body is redrawn. Otherwise
			// showChat(false) puts the chat up and it is marked unread.
			if (chatScreen.mode == 0 && chatScreen.isShown()) {
				chat.repaintBody();
			} else {
				chat.showChat(false);
				if (!chat.unreadCurrent) {
					chat.setUnreadCurrent(true);
				}
			}
		} else {
			chat.setUnreadCurrent(true);
			try {
				// flag the new message on whichever screen is currently shown
				final Displayable disp = UltraIM.display.getCurrent();
				// Class.forName with these class names serves as an instanceof test. Any
				// exception, such as a missing class, is ignored, leaving only the unread flag set
				// above.
				if (Class.forName("ChatScreen").isInstance(disp)) {
					final ChatScreen fromUI = (ChatScreen) disp;
					if (fromUI.mode == 0) {
						final Conversation targetUI = fromUI.conversation;
						if (!targetUI.unreadOther) {
							targetUI.setUnreadOther(true);
						}
					}
				} else if (Class.forName("ChatTextBox").isInstance(disp)) {
					final ChatTextBox fromUI2 = (ChatTextBox) disp;
					final Conversation targetUI2 = fromUI2.listener;
					if (!targetUI2.unreadOther) {
						targetUI2.setUnreadOther(true);
					}
				} else if (Class.forName("ComposeForm").isInstance(disp)) {
					final ComposeForm fromUI3 = (ComposeForm) disp;
					final Conversation targetUI3 = fromUI3.listener;
					if (!targetUI3.unreadOther) {
						targetUI3.setUnreadOther(true);
					}
				} else if (Class.forName("ContactList").isInstance(disp)) {
					// On this list the title changes only once; showMainList or the conversations
					// command restores it.
					if (!this.hasNewMessage) {
						this.hasNewMessage = true;
						this.setTitle("Has new message");
					}
				} else if (Class.forName("KeyLockScreen").isInstance(disp)) {
					final KeyLockScreen fromUI4 = (KeyLockScreen) disp;
					if (!fromUI4.hasNewMessage) {
						fromUI4.setHasNewMessage(true);
					}
				} else if (Class.forName("ConversationList").isInstance(disp)) {
					// The chat list refreshes this chat's entry instead of setting a flag.
					final ConversationList fromUI5 = (ConversationList) disp;
					fromUI5.updateEntry(chat);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Both send-failure methods ignore unknown sessions and redraw an open chat the same way
	 * openConversation does.
	 */
	public final void showSendFailureNobody(final String sessionId) {
		Conversation chat;
		if ((chat = (Conversation) this.chatsByKey.get(sessionId)) == null) {
			return;
		}
		chat.appendLine(
				"Unable to send message because nobody in the conversation!"
						+ " Please close it.", 3);
		if (chat.chatOpen) {
			final ChatScreen chatScreen = ChatScreen.getInstance();
			if (chatScreen.mode == 0 && chatScreen.isShown()) {
				chat.repaintBody();
			} else {
				chat.showChat(false);
			}
		}
	}

	public final void showSendFailure(final String sessionId) {
		Conversation chat;
		if ((chat = (Conversation) this.chatsByKey.get(sessionId)) == null) {
			return;
		}
		chat.appendLine("Unable to send message to the recipient!", 3);
		if (chat.chatOpen) {
			final ChatScreen chatScreen = ChatScreen.getInstance();
			if (chatScreen.mode == 0 && chatScreen.isShown()) {
				chat.repaintBody();
			} else {
				chat.showChat(false);
			}
		}
	}

	/**
	 * Code 0 with detail 0 passes the auto-reconnect check in showError.
	 */
	public final void onConnectionLost() {
		MainMenu.playSound(1);
		this.showError(0, 0,
				"Lost server connection or you have signed in to MSN elsewhere.");
	}

	/**
	 * Adds one group header. The first call also shows this list and resets the reconnect count,
	 * and in view mode 1 it adds the Online and Offline headers.
	 */
	public final void addGroup(final String gid, final String name) {
		if (this.firstShow) {
			MainMenu.reconnectAttempts = 0;
			UltraIM.display.setCurrent(this);
			this.firstShow = false;
			this.groupCounter = 0;
			if (this.viewMode == 1) {
				this.addGroupItem(this.onlineGroup);
				this.addGroupItem(this.offlineGroup);
			}
		}
		final ContactGroup group = new ContactGroup(this.groupCounter, name, gid);
		// The first group starts expanded and is stored only under its gid. Later groups are also
		// stored under their counter string, which rebuildList uses to walk them in order.
		if (this.groupCounter == 0) {
			group.expanded = true;
		} else {
			this.groupsByKey.put(String.valueOf(this.groupCounter), group);
		}
		this.groupsByKey.put(gid, group);
		++this.groupCounter;
		// In view mode 1 the groups get no rows of their own.
		if (this.viewMode == 0) {
			this.addGroupItem(group);
		}
	}

	/**
	 * Guarded wrapper around updateContact: it waits while busy and keeps ready false during the
	 * change.
	 */
	public final void refreshContact(final Contact contact) {
		while (ContactList.busy) {
			try {
				Thread.sleep(200L);
			} catch (Exception ex) {
			}
		}
		ContactList.ready = false;
		this.updateContact(contact);
		ContactList.ready = true;
	}

	public final void showAddFailure(final String reason) {
		final int pos1 = reason.indexOf("N=");
		if ((pos1 > 0)) {
			final String mail = reason.substring(pos1 + "N=".length(), reason
					.indexOf(' ', pos1));
			final Alert alertAddFailure = new Alert("", "Unable to add " + mail, null,
					AlertType.WARNING);
			alertAddFailure.setTimeout(Alert.FOREVER);
			UltraIM.display.setCurrent(alertAddFailure);
		}
	}

	/**
	 * An unknown session whose one member already has a one-to-one chat is re-keyed to that chat;
	 * one with more members gets its own chat with its first message. Once a known chat has more
	 * than one member, it becomes a multi-party chat and loses its address key.
	 */
	public final void joinConversation(final String sessionId,
			final Vector members) {
		final Conversation chat = (Conversation) this.chatsByKey.get(sessionId);
		// The last member is taken as the one who joined.
		final String[] infoPair = (String[]) members.lastElement();
		if (chat == null) {
			final Conversation tmpchat = (Conversation) this.chatsByKey
					.get(infoPair[0]);
			// Only a one-member session whose address already has a chat is re-keyed; any other
			// unknown session is ignored.
			if (tmpchat == null || members.size() > 1) {
				return;
			}
			final String oldSession = tmpchat.contactId;
			if (!oldSession.equals("")) {
				this.chatsByKey.remove(oldSession);
			}
			tmpchat.contactId = sessionId;
			this.chatsByKey.put(sessionId, tmpchat);
			return;
		}
		final String oldType = chat.contactType;
		// Dropping the address key lets a new one-to-one session with that contact get its own
		// chat in openConversation.
		if (members.size() > 1 && !oldType.equals("Multiway")) {
			chat.refreshEnabled = false;
			chat.contactType = "Multiway";
			chat.setDisplayName("Multiway");
			this.chatsByKey.remove(oldType);
		}
		chat.setMembers(members);
		chat.appendLine(infoPair[1] + " joined!", 3);
		if (chat.chatOpen) {
			final ChatScreen chatScreen = ChatScreen.getInstance();
			if (chatScreen.mode == 0 && chatScreen.isShown()) {
				chat.showChat(true);
			} else {
				chat.showChat(false);
			}
		}
	}

	/**
	 * Only multi-party chats react to a member leaving; any other chat is left unchanged.
	 */
	public final void leaveConversation(final String sessionId,
			final String trailer, final Vector members) {
		final Conversation chat = (Conversation) this.chatsByKey.get(sessionId);
		if (chat == null) {
			return;
		}
		if (!chat.contactType.equals("Multiway")) {
			return;
		}
		// With one member left and no other chat for that address, the chat turns back into a
		// one-to-one chat, named after that member and keyed by their address.
		if (members.size() == 1) {
			final String[] infoPair = (String[]) members.firstElement();
			final Conversation tmpchat = (Conversation) this.chatsByKey
					.get(infoPair[0]);
			if (tmpchat == null) {
				chat.refreshEnabled = false;
				chat.contactType = infoPair[0];
				chat.setDisplayName(infoPair[1]);
				this.chatsByKey.put(infoPair[0], chat);
			}
		}
		chat.setMembers(members);
		chat.appendLine(trailer + " left!", 3);
		if (chat.chatOpen) {
			final ChatScreen chatScreen = ChatScreen.getInstance();
			if (chatScreen.mode == 0 && chatScreen.isShown()) {
				chat.showChat(true);
			} else {
				chat.showChat(false);
			}
		}
	}

	/**
	 * Opens the add-contact form filled with the contact's address and name, unless the address is
	 * already in the registry.
	 */
	public final void showAddContact(final Contact contact) {
		if (this.contacts.findByName(contact.name) != null) {
			return;
		}
		final ContactForm contactForm = new ContactForm(this, "", 2,
				contact.name, contact.friendlyName);
		UltraIM.display.setCurrent(contactForm);
	}

	/**
	 * Setting ready true releases the waits in run's alert and in showError for error 7.
	 */
	public final void unlock() {
		MainMenu.playSound(0);
		ContactList.ready = true;
	}

	/**
	 * Leaves every chat, then empties both the map and the vector.
	 */
	public final void closeAllChats() {
		if (this.chats == null || this.chats.size() == 0) {
			return;
		}
		for (int i = 0; i < this.chats.size(); ++i) {
			final Conversation chat = (Conversation) this.chats.elementAt(i);
			chat.leaveConversation(false);
		}
		if (this.chatsByKey != null) {
			this.chatsByKey.clear();
		}
		this.chats.removeAllElements();
	}

	/**
	 * Removes the chat's session key and, unless it is multi-party, its address key, then shows
	 * the remaining chats.
	 */
	public final void removeChat(final Conversation conversation) {
		final String mail = conversation.contactId;
		if (!mail.equals("")) {
			this.chatsByKey.remove(mail);
		}
		final String type = conversation.contactType;
		if (!type.equals("Multiway")) {
			this.chatsByKey.remove(type);
		}
		this.chats.removeElement(conversation);
		this.showChatList();
	}

	/**
	 * With no chats left, an alert appears if this list is on screen; otherwise this list is
	 * shown.
	 */
	public final void showChatList() {
		if (this.chats.size() > 0) {
			final ConversationList chatList = new ConversationList(this.chats, this, null, 0);
			UltraIM.display.setCurrent(chatList);
		} else if (this.isShown()) {
			final Alert alertListView = new Alert("",
					"There is no conversation alive!", null, AlertType.INFO);
			alertListView.setTimeout(Alert.FOREVER);
			UltraIM.display.setCurrent(alertListView);
		} else {
			this.showMainList();
		}
	}

	/**
	 * index is a row; a group row finds no contact and nothing is shown. The form uses kind 6,
	 * which onFlagSet answers by returning here.
	 */
	public final void showContactInfo(final int index) {
		String detail = null;
		final Contact contact = this.contacts.findByName((String) this.entryKeys
				.elementAt(index));
		if (contact != null) {
			detail = "Status : " + PresenceStatus.toLabel(contact.presence.status) + "\n";
			detail = detail + "Display Name : " + contact.friendlyName + "\n";
			detail = detail + "E-mail : " + contact.name;
			UltraIM.display.setCurrent(new AboutForm(this, detail, 6));
		}
	}

	/**
	 * Folds or unfolds the group whose header is row index. In view mode 1, gid "0" means Online
	 * and any other value means Offline.
	 */
	public final void toggleGroup(final String gid, final int index) {
		ContactGroup group = null;
		if (this.viewMode == 0) {
			if ((group = (ContactGroup) this.groupsByKey.get(gid)) == null) {
				return;
			}
		} else if (Integer.parseInt(gid) == 0) {
			group = this.onlineGroup;
		} else {
			group = this.offlineGroup;
		}
		if (group.expanded) {
			group.expanded = false;
			// The header is deleted and re-added at the same index to change its icon; its key
			// stays where it is.
			final String lastLabel = this.getString(index);
			this.delete(index);
			if (this.size() == index) {
				this.append(lastLabel, IconCache.groupClosedIcon);
			} else {
				this.insert(index, lastLabel, IconCache.groupClosedIcon);
			}
			this.setSelectedIndex(index, true);
			// A group's rows end at the next header (key id + 1) or at the end. With the header at
			// row 5 and the next header at row 9, rows 6 to 8 are deleted, each time at index 6 as
			// later rows move up.
			int nextIndex = this.entryKeys.indexOf(String
					.valueOf(group.id + 1));
			if (nextIndex == -1) {
				nextIndex = this.entryKeys.size();
			}
			for (int i = index + 1; i < nextIndex; ++i) {
				this.entryKeys.removeElementAt(index + 1);
				this.delete(index + 1);
			}
		} else {
			group.expanded = true;
			final String lastLabel = this.getString(index);
			this.delete(index);
			if (this.size() == index) {
				this.append(lastLabel, IconCache.groupOpenIcon);
			} else {
				this.insert(index, lastLabel, IconCache.groupOpenIcon);
			}
			this.setSelectedIndex(index, true);
			final Vector tmpMembers = group.members;
			for (int i = 0; i < tmpMembers.size(); ++i) {
				final String mail = (String) tmpMembers.elementAt(i);
				// insertContact places each member by its status, so online members go right under
				// the header and offline ones at the bottom of the group.
				this.insertContact(this.contacts.findByName(mail), group.id);
			}
		}
	}

	/**
	 * Adds one contact row with its key. Online contacts go right after their header and offline
	 * ones just before the next header, so online rows come first; blocked contacts get the
	 * blocked icons.
	 */
	public final void insertContact(final Contact contact, final int groupId) {
		int s = 0;
		final String status = contact.presence.status;
		final String showName = contact.friendlyName;
		final String mail = contact.name;
		final Hashtable attrlist = contact.attributes;
		if (this.viewMode == 1) {
			// The Online header is row 0, so an online contact is inserted at row 1, or appended
			// when the header is the only row.
			if (groupId == 0) {
				if (this.entryKeys.size() > 1) {
					this.entryKeys.insertElementAt(mail, 1);
					if (attrlist.containsKey(ContactRegistry.codeOf("BL"))) {
						this.insert(1, showName, IconCache.blockedIcon);
					} else {
						this.insert(1, showName,
								(Image) IconCache.iconsByStatus.get(status));
					}
				} else {
					this.entryKeys.addElement(mail);
					if (attrlist.containsKey(ContactRegistry.codeOf("BL"))) {
						this.append(showName, IconCache.blockedIcon);
					} else {
						this.append(showName,
								(Image) IconCache.iconsByStatus.get(status));
					}
				}
			} else {
				// Offline contacts are appended, since the Offline header is the last row header.
				this.entryKeys.addElement(mail);
				if (attrlist.containsKey(ContactRegistry.codeOf("BL"))) {
					this.append(showName, IconCache.blockedOfflineIcon);
				} else {
					this.append(showName,
							(Image) IconCache.iconsByStatus.get(status));
				}
			}
		} else {
			// s is the group's header row; noff is the next group's header row, or -1 for the last
			// group.
			s = this.entryKeys.indexOf(String.valueOf(groupId));
			final int noff = this.entryKeys.indexOf(String
					.valueOf(groupId + 1));
			if (!status.equals("FLN")) {
				// When the header is the last row, the contact is appended there.
				if (this.entryKeys.size() == s + 1) {
					this.entryKeys.addElement(mail);
					if (attrlist.containsKey(ContactRegistry.codeOf("BL"))) {
						this.append(showName, IconCache.blockedIcon);
					} else {
						this.append(showName, (Image) IconCache.iconsByStatus
								.get(status));
					}
				} else {
					this.entryKeys.insertElementAt(mail, s + 1);
					if (attrlist.containsKey(ContactRegistry.codeOf("BL"))) {
						this.insert(s + 1, showName, IconCache.blockedIcon);
					} else {
						this.insert(s + 1, showName,
								(Image) IconCache.iconsByStatus.get(status));
					}
				}
			} else if (noff == -1) {
				this.entryKeys.addElement(mail);
				if (attrlist.containsKey(ContactRegistry.codeOf("BL"))) {
					this.append(showName, IconCache.blockedOfflineIcon);
				} else {
					this.append(showName,
							(Image) IconCache.iconsByStatus.get("FLN"));
				}
			} else {
				this.entryKeys.insertElementAt(mail, noff);
				if (attrlist.containsKey(ContactRegistry.codeOf("BL"))) {
					this.insert(noff, showName, IconCache.blockedOfflineIcon);
				} else {
					this.insert(noff, showName,
							(Image) IconCache.iconsByStatus.get("FLN"));
				}
			}
		}
	}

	/**
	 * Rebuilds all rows and keys from the memberships, adding members only under expanded headers.
	 */
	public final void rebuildList() {
		this.deleteAll();
		this.entryKeys.removeAllElements();
		if (this.viewMode == 1) {
			this.addGroupItem(this.onlineGroup);
			if (this.onlineGroup.expanded) {
				final Enumeration li = this.onlineGroup.members.elements();
				while (li.hasMoreElements()) {
					final String curentry = (String) li.nextElement();
					this.insertContact(this.contacts.findByName(curentry),
							this.onlineGroup.id);
				}
			}
			this.addGroupItem(this.offlineGroup);
			if (this.offlineGroup.expanded) {
				final Enumeration li = this.offlineGroup.members.elements();
				while (li.hasMoreElements()) {
					final String curentry = (String) li.nextElement();
					this.insertContact(this.contacts.findByName(curentry),
							this.offlineGroup.id);
				}
			}
		} else {
			// Groups are fetched by counter strings 0 to groupCounter - 1, so they appear in the
			// order they were added.
			for (int i = 0; i < this.groupCounter; ++i) {
				final ContactGroup group = (ContactGroup) this.groupsByKey.get(String
						.valueOf(i));
				this.addGroupItem(group);
				if (group.expanded) {
					final Enumeration li = group.members.elements();
					while (li.hasMoreElements()) {
						final String curentry2 = (String) li.nextElement();
						this.insertContact(
								this.contacts.findByName(curentry2), group.id);
					}
				}
			}
		}
	}

	/**
	 * Headers are always appended, so callers must add them in display order.
	 */
	public final void addGroupItem(final ContactGroup group) {
		this.entryKeys.addElement(String.valueOf(group.id));
		if (group.expanded) {
			this.append(group.name, IconCache.groupOpenIcon);
		} else {
			this.append(group.name, IconCache.groupClosedIcon);
		}
	}

	public final void showMainList() {
		this.hasNewMessage = false;
		this.setTitle(this.title);
		UltraIM.display.setCurrent(this);
	}

	/**
	 * A 60-character message shows as its first 50 characters plus "...", after the status label
	 * and ": ".
	 */
	public final void updateTitle() {
		if (this.personalMessage.length() > 50) {
			this.title = PresenceStatus.toLabel(this.statusCode) + ": "
					+ this.personalMessage.substring(0, 50) + "...";
		} else {
			this.title = PresenceStatus.toLabel(this.statusCode) + ": " + this.personalMessage;
		}
		this.setTitle(this.title);
	}

	public final void showError(final int errorCode, final int errorDetail,
			final String message) {
		this.errorCode = errorCode;
		this.errorDetail = errorDetail;
		// For error 7, the form is shown only once ready is true.
		if (this.errorCode == 7) {
			try {
				while (!ContactList.ready) {
					Thread.sleep(100L);
				}
			} catch (Exception ex) {
			}
		}
		final Form form = new Form("Error");
		form.append(message);
		form.addCommand(UltraIM.okCommand);
		form.setCommandListener(this);
		UltraIM.display.setCurrent(form);
		if (this.controller != null) {
			this.controller = null;
		}
		// Automatic reconnect happens only while auto reconnect is on, for fewer than 3 attempts,
		// and only for error 0, for error 9 unless the detail is -3, or for error 3 unless the
		// detail is -200 or -101.
		if (MainMenu.getInstance().reconnectMode == 0
				&& MainMenu.reconnectAttempts < 3
				&& (errorCode == 0
						|| (errorCode == 9 && errorDetail != -3) || (errorCode == 3
						&& errorDetail != -200 && errorDetail != -101))) {
			form.append("\r\nPress 'OK' or reconnect automatically after 30 seconds");
			this.scheduleReconnect();
		}
	}

	/**
	 * After 30 seconds the app reconnects unless OK was pressed first, since OK clears active.
	 * Each attempt raises reconnectAttempts, which limits retries.
	 */
	public final void scheduleReconnect() {
		new Thread(new Runnable(){

			public void run() {
				try {
					Thread.sleep(30000L);
				} catch (Exception ex) {
				}
				if (ContactList.this.active) {
					MainMenu.reconnectAttempts += 1;
					// The old session is torn down without returning to the menu, and then
					// MainMenu starts a new connection.
					ContactList.this.disconnect(false);
					MainMenu.getInstance().connect();
				}
			}
		}).start();
	}

	/**
	 * Chats are left first, then the listener is cleared and the connection is closed; backToMenu
	 * then shows the main menu.
	 */
	public final void disconnect(final boolean backToMenu) {
		if (this.session != null) {
			this.closeAllChats();
			this.session.clearListener();
			if (this.session.isConnected()) {
				this.session.disconnect();
			}
			this.session.clearSession();
		}
		if (backToMenu) {
			MainMenu.getInstance().showMenu();
		}
	}

	/**
	 * Remove, block and unblock act on pendingId from the last confirmation. An id that is not a
	 * contact, such as a group key, does nothing.
	 */
	public final void removeSelectedContact() {
		final String id = this.pendingId;
		final Contact contact = this.contacts.findByName(id);
		if (contact == null) {
			return;
		}
		this.session.removeContact(contact);
	}

	public final void blockSelectedContact() {
		final String id = this.pendingId;
		final Contact contact = this.contacts.findByName(id);
		if (contact == null) {
			return;
		}
		this.session.blockContact(contact);
	}

	public final void unblockSelectedContact() {
		final String id = this.pendingId;
		final Contact contact = this.contacts.findByName(id);
		if (contact == null) {
			return;
		}
		this.session.unblockContact(contact);
	}

	/**
	 * kind is the number given to AboutForm: 4 remove, 5 sign out, 6 contact info, 9 block, 10
	 * unblock. Every kind except 5 returns to this list.
	 */
	public final void onFlagSet(final int kind, final boolean dontShowAgain) {
		switch (kind) {
		case 5: {
			this.disconnect(true);
			break;
		}
		case 9: {
			this.blockSelectedContact();
			UltraIM.display.setCurrent(this);
			break;
		}
		case 10: {
			this.unblockSelectedContact();
			UltraIM.display.setCurrent(this);
			break;
		}
		case 4: {
			this.removeSelectedContact();
			UltraIM.display.setCurrent(this);
			break;
		}
		case 6: {
			UltraIM.display.setCurrent(this);
			break;
		}
		}
	}

	/**
	 * Declining any confirmation returns to this list.
	 */
	public final void onFlagCleared(final int kind, final boolean dontShowAgain) {
		UltraIM.display.setCurrent(this);
	}

	/**
	 * Moves or redraws a contact's row after a status or name change. Online and Offline
	 * memberships change only when the contact moves into or out of "FLN".
	 */
	public final void moveContact(final String mail, final String name,
			final String oldStatus, final String newStatus,
			final String groupid, final boolean isBlocked) {
		ContactGroup group = null;
		int at = 0;
		int noff = 0;
		// In view mode 0, at is the group's header row and noff the next header row, or -1.
		if (this.viewMode == 0) {
			group = (ContactGroup) this.groupsByKey.get(groupid);
			at = this.entryKeys.indexOf(String.valueOf(group.id));
			noff = this.entryKeys.indexOf(String
					.valueOf(group.id + 1));
		}
		final int entryIndex = this.entryKeys.indexOf(mail);
		if (!oldStatus.equals(newStatus)
				&& (oldStatus.equals("FLN") || newStatus.equals("FLN"))) {
			if (oldStatus.equals("FLN")) {
				this.offlineGroup.removeMember(mail);
				this.onlineGroup.addMember(mail);
				// The old row is removed before the checks below, so the contact leaves its old
				// place even when it is not shown again.
				if (entryIndex >= 0) {
					this.entryKeys.removeElementAt(entryIndex);
					this.delete(entryIndex);
				}
				if (this.viewMode == 1) {
					at = 0;
					if (!this.onlineGroup.expanded) {
						return;
					}
				} else if (group == null || !group.expanded) {
					return;
				}
				// Online rows go right under the header; view mode 1 sets at to 0, the Online
				// header row.
				this.entryKeys.insertElementAt(mail, at + 1);
				if (isBlocked) {
					this.insert(at + 1, name, IconCache.blockedIcon);
				} else {
					this.insert(at + 1, name,
							(Image) IconCache.iconsByStatus.get(newStatus));
				}
			} else if (newStatus.equals("FLN")) {
				this.onlineGroup.removeMember(mail);
				this.offlineGroup.addMember(mail);
				if (this.viewMode == 1) {
					// -1 sends the row to the end, under the Offline header.
					noff = -1;
					if (!this.offlineGroup.expanded) {
						if (entryIndex >= 0) {
							this.entryKeys.removeElementAt(entryIndex);
							this.delete(entryIndex);
						}
						return;
					}
				} else if (group == null || !group.expanded) {
					return;
				}
				// The new row is added before the old one is deleted. The old row lies above the
				// insertion point, so its index stays valid.
				if (noff == -1) {
					this.entryKeys.addElement(mail);
					if (isBlocked) {
						this.append(name, IconCache.blockedOfflineIcon);
					} else {
						this.append(name,
								(Image) IconCache.iconsByStatus.get(newStatus));
					}
				} else {
					this.entryKeys.insertElementAt(mail, noff);
					if (isBlocked) {
						this.insert(noff, name, IconCache.blockedOfflineIcon);
					} else {
						this.insert(noff, name,
								(Image) IconCache.iconsByStatus.get(newStatus));
					}
				}
				if (entryIndex >= 0) {
					this.entryKeys.removeElementAt(entryIndex);
					this.delete(entryIndex);
				}
			}
		} else {
			// Within the same online or offline class, the row is replaced in place with the new
			// name and icon, and its selection is kept. A contact without a row is left alone.
			if (entryIndex == -1) {
				return;
			}
			boolean sl = false;
			if (this.getSelectedIndex() == entryIndex) {
				sl = true;
			}
			this.delete(entryIndex);
			if (this.size() == entryIndex) {
				if (isBlocked) {
					if (newStatus.equals("FLN")) {
						this.append(name, IconCache.blockedOfflineIcon);
					} else {
						this.append(name, IconCache.blockedIcon);
					}
				} else {
					this.append(name,
							(Image) IconCache.iconsByStatus.get(newStatus));
				}
			} else if (isBlocked) {
				if (newStatus.equals("FLN")) {
					this.insert(entryIndex, name, IconCache.blockedOfflineIcon);
				} else {
					this.insert(entryIndex, name, IconCache.blockedIcon);
				}
			} else {
				this.insert(entryIndex, name,
						(Image) IconCache.iconsByStatus.get(newStatus));
			}
			if (sl) {
				this.setSelectedIndex(entryIndex, true);
			}
		}
	}

	public final void commandAction(final Command command,
			final Displayable currentDisplay) {
		if (command == UltraIM.chatFoldCommand) {
			String id = null;
			final int index = this.getSelectedIndex();
			// No selection gives -1, which is ignored.
			if (index < 0) {
				return;
			}
			id = (String) this.entryKeys.elementAt(index);
			final Contact contact;
			// A key that is not a contact belongs to a group header, so the group is folded or
			// unfolded.
			if ((contact = this.contacts.findByName(id)) == null) {
				this.toggleGroup(id, index);
				return;
			}
			// While the own status is "HDN", no chat is opened.
			if (this.statusCode.equals("HDN")) {
				final Alert alertListView = new Alert("",
						"Can't send/receive messages because your status"
								+ " is 'Appear offline'.", null, AlertType.INFO);
				alertListView.setTimeout(Alert.FOREVER);
				UltraIM.display.setCurrent(alertListView);
				return;
			}
			if (contact.presence.status.equals("FLN")
					|| contact.attributes.containsKey(ContactRegistry
							.codeOf("BL"))) {
				final Alert alertListView = new Alert("",
						"Can't send a message because he/she is "
								+ "offline or blocked.",
						null, AlertType.INFO);
				alertListView.setTimeout(Alert.FOREVER);
				UltraIM.display.setCurrent(alertListView);
				return;
			}
			final String friendlyName = contact.friendlyName;
			// Waits for any other thread opening a chat with the same address, then claims the
			// opening flag.
			while (ContactList.opening && ContactList.openingKey.equals(id)) {
				try {
					Thread.sleep(100L);
				} catch (Exception ex2) {
				}
			}
			ContactList.opening = true;
			ContactList.openingKey = id;
			Conversation chat;
			// Without a chat, ChatStarter creates one on its own thread and clears the flag; with
			// one, the flag is cleared here.
			if ((chat = (Conversation) this.chatsByKey.get(id)) == null) {
				final Form intFrm = new Form("");
				intFrm.append("Initializing, please wait");
				UltraIM.display.setCurrent(intFrm);
				final ChatStarter t = new ChatStarter(this, this, id,
						friendlyName, contact.presence.status);
				t.start();
				return;
			}
			ContactList.opening = false;
			ContactList.openingKey = "";
			chat.showChat(true);
		} else if (command == UltraIM.conversationsCommand) {
			this.hasNewMessage = false;
			this.showChatList();
		} else if (command == UltraIM.signOutCommand) {
			final String details = "Are you sure to sign out MSN?";
			UltraIM.display.setCurrent(new AboutForm(this, details, 5));
		} else if (command == UltraIM.mySettingsCommand) {
			final ContactForm contactForm = new ContactForm(this,
					"My Settings", 1, this.email, this.personalMessage);
			UltraIM.display.setCurrent(contactForm);
		} else if (command == UltraIM.blockCommand) {
			String id = null;
			// pendingId is set before the lookup, so it can hold a group key when a header is
			// selected; the confirmed action then does nothing.
			id = (String) this.entryKeys.elementAt(this.getSelectedIndex());
			this.pendingId = id;
			Contact contact;
			if ((contact = this.contacts.findByName(id)) == null) {
				return;
			}
			// A contact with the "AL" attribute code is offered blocking; any other is offered
			// unblocking.
			if (contact.attributes.containsKey(ContactRegistry
					.codeOf("AL"))) {
				final String details = "Are you sure to BLOCK this contact : " + id;
				UltraIM.display.setCurrent(new AboutForm(this, details, 9));
				return;
			}
			final String details = "Are you sure to UNBLOCK this contact : " + id;
			UltraIM.display.setCurrent(new AboutForm(this, details, 10));
		} else if (command == UltraIM.configCommand) {
			UltraIM.display.setCurrent(new ConfigMenu(this, 1));
		} else if (command == UltraIM.chatHistoryCommand) {
			MainMenu.getInstance().showChatHistory(this);
		} else if (command == UltraIM.removeContactCommand) {
			String id = null;
			id = (String) this.entryKeys.elementAt(this.getSelectedIndex());
			this.pendingId = id;
			Contact contact;
			if ((contact = this.contacts.findByName(id)) == null) {
				return;
			}
			final String details = "Are you sure to REMOVE this contact : " + id;
			UltraIM.display.setCurrent(new AboutForm(this, details, 4));
		} else if (command == UltraIM.addContactCommand) {
			final ContactForm contactForm = new ContactForm(this,
					"Add a Contact", 0, null, null);
			UltraIM.display.setCurrent(contactForm);
		} else if (command == UltraIM.friendInfoCommand) {
			this.showContactInfo(this.getSelectedIndex());
		} else if (command == UltraIM.okCommand) {
			// Clearing active stops a pending scheduled reconnect.
			this.active = false;
			// Error 7 returns to the menu without the checks below.
			if (this.errorCode == 7) {
				this.disconnect(true);
				return;
			}
			this.disconnect(false);
			// Errors 5 and 6 open the registration form. The details -200, -101 and -3, which are also
			// excluded from auto-reconnect, close the app.
			if (this.errorCode == 6 || this.errorCode == 5) {
				MainMenu.getInstance().showRegistration(null);
			} else if (this.errorDetail == -200 || this.errorDetail == -101
					|| this.errorDetail == -3) {
				UltraIM.instance.notifyDestroyed();
			} else {
				MainMenu.getInstance().showMenu();
			}
		} else if (command == UltraIM.keyLockCommand) {
			UltraIM.display.setCurrent(new KeyLockScreen(this));
		}
	}
}
