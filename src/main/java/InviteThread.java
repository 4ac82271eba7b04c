/**
 * Sends one chat invitation off the UI thread, passing the form's conversation id and type plus
 * the chosen user id to MsnManager.
 */
public final class InviteThread extends Thread
{
	public String userId;
	
	private final InviteForm form;
	
	/**
	 * @param form
	 * @param userId
	 */
	public InviteThread(InviteForm form, String userId)
	{
		this.form = form;
		this.userId = userId;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public final void run()
	{
		MsnManager.getInstance().inviteToChat(form.conversation.contactId, form.conversation.contactType, userId);
	}
}
