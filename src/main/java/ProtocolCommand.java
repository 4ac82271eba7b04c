/*
 * Base for protocol commands, holding a numeric command code, a transaction number and a parameter
 * list, plus the static mapping between three-letter command names and those codes. commandCodeOf
 * turns received text into a code and commandNameOf turns a code back into text. The name table
 * and the switch list the same pairs, so the two must be changed together. hasPayload picks out
 * three codes by number.
 */
import java.util.Hashtable;
import java.util.Vector;

public abstract class ProtocolCommand {
	// Instance fields
	public int commandCode = 0;
	public Integer transactionNumber = new Integer(-1);
	public String transactionId;
	public Vector parameters;

	// Static fields
	public static Hashtable commandCodes = new Hashtable();

	// Instance methods
	public ProtocolCommand() {
		// Every command starts with an empty parameter list, so callers can append to it without a
		// null check.
		parameters = new Vector();
	}

	/**
	 * True only for MSG, UUX and UBX, which are codes 19, 38 and 39; every other code, including 0
	 * for an unset command, gives false.
	 */
	final public boolean hasPayload() {
		switch (commandCode) {
		case 19:
		case 38:
		case 39:
			return true;
		}
		return false;
	}

	//
	// Static initializer block
	//
	static {
		// Load command codes.
		commandCodes.put("ACK", new Integer(1));
		commandCodes.put("ADC", new Integer(2));
		commandCodes.put("ANS", new Integer(4));
		commandCodes.put("BLP", new Integer(5));
		commandCodes.put("BPR", new Integer(6));
		commandCodes.put("BYE", new Integer(7));
		commandCodes.put("CAL", new Integer(8));
		commandCodes.put("CHG", new Integer(9));
		commandCodes.put("CHL", new Integer(10));
		commandCodes.put("FLN", new Integer(11));
		commandCodes.put("GTC", new Integer(12));
		commandCodes.put("ILN", new Integer(13));
		commandCodes.put("TWN", new Integer(14));
		commandCodes.put("IRO", new Integer(15));
		commandCodes.put("JOI", new Integer(16));
		commandCodes.put("LSG", new Integer(17));
		commandCodes.put("LST", new Integer(18));
		commandCodes.put("MSG", new Integer(19));
		commandCodes.put("NAK", new Integer(20));
		commandCodes.put("NLN", new Integer(21));
		commandCodes.put("OUT", new Integer(22));
		commandCodes.put("PRP", new Integer(23));
		commandCodes.put("QRY", new Integer(24));
		commandCodes.put("PNG", new Integer(25));
		commandCodes.put("REM", new Integer(27));
		commandCodes.put("RNG", new Integer(29));
		commandCodes.put("SYN", new Integer(30));
		commandCodes.put("USR", new Integer(31));
		commandCodes.put("VER", new Integer(32));
		commandCodes.put("XFR", new Integer(33));
		commandCodes.put("CVR", new Integer(34));
		commandCodes.put("SDC", new Integer(35));
		commandCodes.put("SBS", new Integer(37));
		commandCodes.put("UUX", new Integer(38));
		commandCodes.put("UBX", new Integer(39));
		commandCodes.put("GCF", new Integer(40));
	}

	/**
	 * Surrounding spaces are trimmed first, so " MSG " gives 19. A name that is not in the table
	 * but parses as an integer, such as "911", gives 36, which no name maps to. Anything else,
	 * such as "FOO", throws MsnException.
	 */
	final public static int commandCodeOf(String s) throws MsnException {
		s = s.trim();
		if (commandCodes.containsKey(s)) {
			return ((Integer) commandCodes.get(s)).intValue();
		}
		try {
			// A numeric reply is an error code.
			Integer.parseInt(s);
			return 36;
		} catch (NumberFormatException e) {
			throw new MsnException();
		}
	}

	/**
	 * Inverse of the commandCodes table, with 36 named ERROR. Codes 3, 26 and 28, and any value
	 * outside the table, fall to NOT_A_COMMAND.
	 */
	final public static String commandNameOf(int i) {
		switch (i) {
		case 1:
			return "ACK";
		case 2:
			return "ADC";
		case 4:
			return "ANS";
		case 5:
			return "BLP";
		case 6:
			return "BPR";
		case 7:
			return "BYE";
		case 8:
			return "CAL";
		case 9:
			return "CHG";
		case 10:
			return "CHL";
		case 11:
			return "FLN";
		case 12:
			return "GTC";
		case 13:
			return "ILN";
		case 14:
			return "TWN";
		case 15:
			return "IRO";
		case 16:
			return "JOI";
		case 17:
			return "LSG";
		case 18:
			return "LST";
		case 19:
			return "MSG";
		case 20:
			return "NAK";
		case 21:
			return "NLN";
		case 22:
			return "OUT";
		case 23:
			return "PRP";
		case 24:
			return "QRY";
		case 25:
			return "PNG";
		case 27:
			return "REM";
		case 29:
			return "RNG";
		case 30:
			return "SYN";
		case 31:
			return "USR";
		case 32:
			return "VER";
		case 33:
			return "XFR";
		case 34:
			return "CVR";
		case 35:
			return "SDC";
		case 37:
			return "SBS";
		case 38:
			return "UUX";
		case 39:
			return "UBX";
		case 40:
			return "GCF";
		case 36:
			return "ERROR";
		default:
			return "NOT_A_COMMAND";
		}
	}
}
