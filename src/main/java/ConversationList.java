import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ConversationList extends List implements CommandListener
, StateListener
{
	/**
	 * Screen shown before this list
	 */
	public Displayable parent;
	/** 
	 * 0 for open conversations, 1 for chat history
	 */
	public int mode;
	/**
	 * Index of the selected entry
	 */
	public int selectedPos;
	/** 
	 * Vector holding the conversations
	 */
	public Vector entries;
	/** 
	 * Vector holding the keys of the history records
	 */
	public Vector historyKeys;
	
	/** 
	 * Intialises a List for Conversations
	 * @param conversations Vector holding the Conversations
	 * @param previous Displayable last shown Screen
	 * @param records history records, key and text split by "\r\n"
	 * @param listMode mode of the list
	 */
	public ConversationList(Vector conversations, Displayable previous, String[] records, int listMode)
	{
		// The title starts empty because it depends on mode and is set once the commands are
		// added.
		super("", Choice.IMPLICIT);
		parent = previous;
		mode = listMode;
		entries = conversations;
		
		this.addCommand(UltraIM.openCommand);
		this.addCommand(UltraIM.backCommand);
		if (mode == 0)
		{
			this.addCommand(UltraIM.closeConversationCommand);
			this.setTitle("Conversations");
		}
		else if (mode == 1)
		{
			this.addCommand(UltraIM.deleteCommand);
			this.setTitle("Chat History");
		}
		this.setCommandListener(this);
		this.setSelectCommand(UltraIM.openCommand);
		this.setFitPolicy(Choice.TEXT_WRAP_OFF);
		
		// Rows are built in the same order as entries (mode 0) or records (mode 1), so a row
		// index can be used directly as an index into entries or historyKeys.
		if (mode == 0)
		{
			Conversation c;
			for (int i = 0; i < entries.size(); i++)
			{
				c = (Conversation)entries.elementAt(i);
				if (c.unreadCurrent)
					this.append(c.displayName, IconCache.newMessageIcon);
				else
					this.append(c.displayName, IconCache.sessionIcon);
			}
		}
		else if (mode == 1)
		{
			historyKeys = new Vector(3);
			int marker;
			for (int i = 0; i < records.length; i++)
			{
				// Each record must contain "\r\n"; without it marker is -1 and substring throws.
				// The key goes before the separator and the display text after it, so "k1\r\nBob"
				// shows "Bob" under key "k1".
				marker = records[i].indexOf("\r\n");
				historyKeys.addElement(records[i].substring(0, marker));
				this.append(records[i].substring(marker + 2), IconCache.sessionIcon);
			}
		}
	}

/**		
 * Marks the entry of a conversation as having a new message
 * @param c conversationt to be updated
 */
	public final void updateEntry(Conversation c)
	{
		//don't use this function if the chat histories is loaded
		if (entries == null)
			return;
		
		// The row index matches the conversation's index in entries. A conversation added to
		// entries after this list was built has an index at or past size(), so it gets a new row
		// at the end.
		int pos = entries.indexOf(c);
		if (pos >= this.size())
		{
			this.append(c.displayName, IconCache.newMessageIcon);
		}
		else if (this.getImage(pos) != IconCache.newMessageIcon)
		{
			// delete() can move the selection, so it is remembered here and put back after the row
			// is re-created.
			boolean selected = false;
			if (this.getSelectedIndex() == pos)
				selected = true;
			
			this.delete(pos);
			// After the delete, pos can equal size() when the last row was removed; that case uses
			// append().
			if (this.size() == pos)
				this.append(c.displayName, IconCache.newMessageIcon);
			else
				this.insert(pos, c.displayName, IconCache.newMessageIcon);
			
			if (selected == true)
				this.setSelectedIndex(pos, true);
		}
	}

/**
 * Handles commands for conversations
 * in different modes
 * @param c Command button for Conversations
 * @param d Conversations Items with properties
 */
	public final void commandAction(Command c, Displayable d) 
	{
		if (c == UltraIM.backCommand)
		{
			// In conversation mode the parent is always treated as a ContactList.
			if (mode == 0)//////Conversation mode
				((ContactList)parent).showMainList();
			else
				UltraIM.display.setCurrent(parent);
		}
		else if (c == UltraIM.openCommand)
		{
			// selectedPos is kept in a field because onFlagSet later deletes this same row once
			// the user confirms.
			selectedPos = this.getSelectedIndex();
			if (mode == 0)
			{
				if (selectedPos < 0)
					return;
				
				Conversation conv = (Conversation)entries.elementAt(selectedPos);
				// The unread flag is cleared before the chat is shown.
				conv.setUnreadCurrent(false);
				
				conv.showChat(true);
			}
			else if (mode == 1)
			{
				if (selectedPos >= 0)
					ChatScreen.getInstance().loadHistory(this, (String)historyKeys.elementAt(selectedPos)
																	, this.getString(selectedPos));
			}
		}
		else if (c == UltraIM.closeConversationCommand)
		{
			int pos = this.getSelectedIndex();            
			if (pos < 0)
				return;
			
			Conversation conv = (Conversation)entries.elementAt(pos);
			conv.leaveConversation(true);
		}
		else if (c == UltraIM.deleteCommand)
		{
			selectedPos = this.getSelectedIndex();
			
			// The confirmation form reports back through onFlagSet or onFlagCleared.
			if (selectedPos >= 0)
				UltraIM.display.setCurrent(new AboutForm(this, "Are you sure to DELETE this history record"
																				, 0));
		}
	}

	/**
	 * Deletes the selected history record after confirmation
	 * @see StateListener#onFlagSet(int, boolean)
	 */
	public final void onFlagSet(int kind, boolean dontShowAgain)
	{
		// This relies on selectedPos set by the delete command; the list row and historyKeys are only
		// changed when the store reports success.
		boolean removed = MainMenu.getInstance().removeHistoryEntry(selectedPos
																								, (String)historyKeys.elementAt(selectedPos));
		
		boolean hasEntries = true;
		
		if (removed)
		{
			this.delete(selectedPos);
			historyKeys.removeElementAt(selectedPos);
			
			// Once the last record is removed, the list is left and the parent screen is shown.
			if (this.size() <= 0)
				hasEntries = false;
		}
		
		if (hasEntries)
			UltraIM.display.setCurrent(this);
		else
			UltraIM.display.setCurrent(parent);
	}

	/**
	 * @see StateListener#onFlagCleared(int, boolean)
	 */
	public final void onFlagCleared(int kind, boolean dontShowAgain)
	{
		UltraIM.display.setCurrent(this);
	}
}
