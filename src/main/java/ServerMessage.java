import java.util.Hashtable;
import java.util.Vector;

/**
 * One line received from a server, split into its fields. parameters holds the fields after the
 * command name; a MSG, UBX or UUX line also carries the body that follows it.
 */
public final class ServerMessage extends ProtocolCommand
{
	public String[] fields;
	public byte[] body;

	public ServerMessage(String line) throws MsnException
	{
		Vector parts = new Vector();
		int start = 0;
		// Trimming drops the line ends. Empty fields from repeated spaces are skipped, so "NLN
		// NLN a@b" gives three fields.
		line = line.trim();
		while (start < line.length())
		{
			int end = line.indexOf(' ', start);
			if (end == -1)
				end = line.length();
			if (end > start)
				parts.addElement(line.substring(start, end));
			start = end + 1;
		}
		// A blank line throws, and the reader skips it.
		if (parts.size() == 0)
			throw new MsnException();
		fields = new String[parts.size()];
		parts.copyInto(fields);
		commandCode = commandCodeOf(fields[0]);
		for (int i = 1; i < fields.length; i++)
			parameters.addElement(fields[i]);
		// A numeric second field is the transaction id, except in RNG where it is the session id.
		if (fields.length > 1 && commandCode != 29)
		{
			try
			{
				transactionNumber = new Integer(Integer.parseInt(fields[1]));
				transactionId = fields[1];
			}
			catch (NumberFormatException e)
			{
			}
		}
	}

	/**
	 * A field past the end reads as "", never throws.
	 */
	private String field(int index)
	{
		if (index < fields.length)
			return fields[index];
		return "";
	}

	/** The value of a "N=", "F=" or "C=" field, or null. */
	private String named(String prefix)
	{
		// The first match after the command name wins.
		for (int i = 1; i < fields.length; i++)
			if (fields[i].startsWith(prefix))
				return fields[i].substring(prefix.length());
		return null;
	}

	/** The fields after index "from" that are not named fields, the first one at 0. */
	private String plain(int from, int n)
	{
		// A field is named when its second character is '='. In "LST N=a F=b C=k 11 g1",
		// plain(1,0) is "11" and plain(1,1) is "g1".
		for (int i = from; i < fields.length; i++)
			if (fields[i].length() < 2 || fields[i].charAt(1) != '=')
				if (n-- == 0)
					return fields[i];
		return "";
	}

	public final String getMessageText()
	{
		return field(2);
	}

	public final String getServerType()
	{
		return field(2);
	}

	public final String getText()
	{
		switch (commandCode)
		{
			case 31: // USR t TWN S <challenge>
				return field(4);
			case 33: // XFR t SB <host:port> CKI <key>
				return field(5);
			case 29: // RNG <session> <host:port> CKI <key> <email> <name>
				return field(4);
			default: // CHL 0 <challenge>, CAL t RINGING <session>
				return fields[fields.length - 1];
		}
	}

	private String address()
	{
		if (commandCode == 29)
			return field(2);
		return field(3);
	}

	public final String getHost()
	{
		String address = address();
		// The host ends at the first ':'. An address with no ':' throws
		// StringIndexOutOfBoundsException.
		return address.substring(0, address.indexOf(':'));
	}

	public final int getPort()
	{
		String address = address();
		return Integer.parseInt(address.substring(address.indexOf(':') + 1));
	}

	public final String getSessionId()
	{
		return field(1);
	}

	public final String getStatusCode()
	{
		switch (commandCode)
		{
			case 13: // ILN t <status> <email> <name> <caps>
				return field(2);
			case 11: // FLN <email>
				return "FLN";
			default: // NLN <status> <email> <name> <caps>
				return field(1);
		}
	}

	public final String getSender()
	{
		switch (commandCode)
		{
			case 13:
				return field(3);
			case 21:
				return field(2);
			case 2:
			case 18:
				return named("N=");
			case 27: // REM t <list> <key or email>
				return fields[fields.length - 1];
			case 29:
				return field(5);
			case 15: // IRO t i n <email> <name>
				return field(4);
			default: // FLN, JOI, BYE, MSG: the address follows the command
				return field(1);
		}
	}

	public final String getFriendlyName()
	{
		String name;
		switch (commandCode)
		{
			case 23: // PRP [t] MFN <name>
				name = fields[fields.length - 1];
				break;
			case 13:
				name = field(4);
				break;
			case 21:
				name = field(3);
				break;
			case 2:
			case 18:
				name = named("F=");
				break;
			case 29:
				name = field(6);
				break;
			case 15:
				name = field(5);
				break;
			default: // JOI <email> <name>, MSG <email> <name> <len>
				name = field(2);
				break;
		}
		// named() gives null when the line has no "F=" field.
		if (name == null)
			return null;
		return UrlCodec.decode(name);
	}

	public final Hashtable getLists()
	{
		if (commandCode == 18)
			return ContactRegistry.parseFlags(plain(1, 0));
		return ContactRegistry.parseFlags(field(2));
	}

	public final String getContactKey()
	{
		if (commandCode == 27)
			return fields[fields.length - 1];
		return named("C=");
	}

	public final String getGroupId()
	{
		switch (commandCode)
		{
			case 17: // LSG <name> <groupId>
				return field(2);
			case 18: // LST ... <lists> <groupId>
				return plain(1, 1);
			default: // ADC t FL C=<key> <groupId>
				return plain(3, 0);
		}
	}

	public final int getContactCount()
	{
		// A missing field is "", and parsing it throws NumberFormatException.
		return Integer.parseInt(field(4));
	}

	public final String getGroupName()
	{
		return UrlCodec.decode(field(1));
	}

	public final int getErrorCode()
	{
		// An error reply has a number as its command name, so the first field parses.
		return Integer.parseInt(fields[0]);
	}
}
