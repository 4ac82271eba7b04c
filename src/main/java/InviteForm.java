/*
 * Builds a form listing contacts who can be invited into a conversation, and on OK starts a
 * background thread to send the invite before going back to the chat. For a chat whose contactType
 * is not "Multiway", every contact is listed except the first whose name equals that type. For
 * "Multiway" chats, contacts already in the member list are left out. userIds is filled in step
 * with inviteList, so a choice index is also a userIds index. filterContacts keeps contacts not
 * shown as "FLN" or "UNKNOWN", and toStringArray turns a Vector of String arrays into a 2-D array.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class InviteForm extends Form implements CommandListener
{	
	public Conversation conversation;
	
	public Vector userIds;
	
	public ChoiceGroup inviteList;

/**
 * Sets up a Form fot Inviting 
 * a Contact for Conversation
 * @param conv conversation of the present invitation
 * @param cons contacts to add to Form
 */
	public InviteForm(Conversation conv, Contact[] cons)
	{
		super("");
		
		// With null contacts the constructor returns here, leaving conversation, userIds and
		// inviteList null and adding no commands.
		if (cons == null)
			return;
		
		conversation = conv;
		
		String conversationType = conv.contactType;
		userIds = new Vector();
		int length = cons.length;
		inviteList = new ChoiceGroup("Invite Someone:", Choice.EXCLUSIVE);
		inviteList.setFitPolicy(Choice.TEXT_WRAP_OFF);
		
		if (!conversationType.equals("Multiway"))
		{
			int i;
			for (i = 0; i < length; ++i)
			{
				if (cons[i].name.equals(conversationType))
				{
					// Steps past the matched contact, because break skips the loop's own
					// increment; the second loop then resumes after it. For names a, b, c and type
					// b, a is listed, i becomes 2, and c is listed.
					++i;
					break;
				}
				
				inviteList.append(cons[i].friendlyName, null);
				userIds.addElement(cons[i].name);
			}
			for (; i < length; ++i)
			{
				inviteList.append(cons[i].friendlyName, null);
				userIds.addElement(cons[i].name);
			}
		}
		else
		{
			//in multiway invite only users that are not in the members list
			String[][] members = conv.members;
			Vector memberIds = new Vector();
			for (int i = 0; members != null && i < members.length; ++i) // none once everyone left
			{
				memberIds.addElement(members[i][0]);
			}
			
			boolean found;
			for (int i = 0; i < length; ++i)
			{
				found = false;
				for (int j = 0; j < memberIds.size(); ++j)
				{
					if (cons[i].name.equals((String)memberIds.elementAt(j)))
					{
						// Removing the matched id shortens later searches, and each member id can
						// exclude only one contact.
						memberIds.removeElementAt(j);
						found = true;
						break;
					}
				}
				
				if (!found)
				{
					inviteList.append(cons[i].friendlyName, null);
					userIds.addElement(cons[i].name);
				}
			}
		}
		
		this.append(inviteList);
		this.addCommand(UltraIM.okCommand);
		this.addCommand(UltraIM.cancelCommand);
		this.setCommandListener(this);
	}
	
	/* getInviteCount
	 */
	public final int getInviteCount()
	{
		return inviteList.size();
	}
	
	/* toStringArray
	 */
	public static final String[][] toStringArray(Vector vec)
	{
		// Returns null for a null or empty Vector; each element must be a String[] or the cast
		// throws.
		if (vec == null || vec.size() <= 0)
			return (String[][])null;
		
		int len = vec.size();
		String[][] retVal = new String[len][2];
		for (int i = 0; i < len; ++i)
		{
			// Each preallocated row of two is replaced by the element array itself, whatever its
			// length.
			retVal[i] = (String[])vec.elementAt(i);
		}
		
		return retVal;
	}

	public static final Contact[] filterContacts(Enumeration contactEnum)
	{
		//Check parameters
		if ( contactEnum == null || !contactEnum.hasMoreElements() )
			return null;
		
		Vector contacts = new Vector();
		
		Contact con;
		String status;
		while (contactEnum.hasMoreElements())
		{
			con = (Contact)contactEnum.nextElement();
			
			status = con.presence.status;
			if (!status.equals("FLN") && !status.equals("UNKNOWN"))
				contacts.addElement(con);
		}
		
		Contact[] retVal = new Contact[contacts.size()];
		contacts.copyInto(retVal);
		
		return retVal;
	}
	
	//-----------------------------------------------
	//Event Handlers
	//-----------------------------------------------
	
	/**
	 * Handles button events for command
	 * @param c Command button for invitation
	 * @param d Displayable Screen
	 */
	public final void commandAction(Command c, Displayable d) 
	{
		if (c == UltraIM.cancelCommand)
		{	
			closeForm();
		}
		else if (c == UltraIM.okCommand)
		{
			// The selected index is used directly on userIds, which holds the same order as
			// inviteList.
			new InviteThread(this, (String)userIds.elementAt(inviteList.getSelectedIndex())).start();
			
			closeForm();
		}
	}

	/** 
	 * Close this form and
	 * shows the Conversation
	 * page
	 */
	public final void closeForm()
	{
		conversation.showChat(true);
	}
}
