/**
 * Builds a one-to-one Conversation with an empty session key on its own thread. run registers it
 * in the owner's chatsByKey under the address and in its chats, then clears ContactList's static
 * opening flag and key so waiting openers can go on. Finally it shows the chat under a heading
 * line.
 */
public final class ChatStarter extends Thread {
	public ContactList list;

	public String displayName;

	public String address;

	public String status;

	private final ContactList owner;

	public ChatStarter(final ContactList owner, final ContactList list,
			final String mail, final String friendlyName,
			final String initStatus) {
		this.owner = owner;
		this.list = list;
		this.displayName = friendlyName;
		this.address = mail;
		this.status = initStatus;
	}

	public final void run() {
		final Conversation chat = new Conversation("", this.address,
				this.displayName, this.status, this.list);
		this.owner.chatsByKey.put(this.address, chat);
		this.owner.chats.addElement(chat);
		ContactList.opening = false;
		ContactList.openingKey = "";
		chat.appendLine("Chat with: " + this.displayName, 3);
		chat.showChat(true);
	}
}
