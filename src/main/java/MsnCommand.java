/**
 * A command sent to a server: "NAME trid arg arg...\r\n". An argument equal to "\r\n" ends the
 * line, and the arguments after it are sent as they are (a signed challenge, a message body).
 */
public final class MsnCommand extends ProtocolCommand
{
	/**
	 * A transactionId of -1 keeps the id out of the line.
	 */
	public MsnCommand(int commandCode, int transactionId)
	{
		this.commandCode = commandCode;
		transactionNumber = new Integer(transactionId);
	}

	public final void addArgument(String argument)
	{
		parameters.addElement(argument);
	}

	public final String toString()
	{
		StringBuffer line = new StringBuffer(commandNameOf(commandCode));
		// OUT and other commands without a transaction carry -1.
		if (transactionNumber.intValue() != -1)
			line.append(' ').append(transactionNumber.intValue());
		// After the first "\r\n" argument, raw is set and the arguments follow with no space
		// between them. For example, "5", "\r\n", "hi" end the line in " 5\r\nhi".
		boolean raw = false;
		for (int i = 0; i < parameters.size(); i++)
		{
			String argument = (String)parameters.elementAt(i);
			if (!raw && argument.equals("\r\n"))
			{
				line.append("\r\n");
				raw = true;
			}
			else if (raw)
				line.append(argument);
			else
				line.append(' ').append(argument);
		}
		// Only a line with no raw part gets its closing "\r\n" here.
		if (!raw)
			line.append("\r\n");
		return line.toString();
	}
}
