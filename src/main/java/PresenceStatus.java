/*
 * Holds presence status codes and their display labels, falling back to offline for any unknown
 * code or label.
 */
import java.util.Hashtable;

public final class PresenceStatus
{
	//Class members
	public String status;
	/**
	 * Maps each known code to itself, so a lookup works as a membership test.
	 */
	public static Hashtable codes = new Hashtable();
	public static Hashtable labels;
	
	static
	{
		codes.put("NLN", "NLN");
		codes.put("FLN", "FLN");
		codes.put("HDN", "HDN");
		codes.put("IDL", "IDL");
		codes.put("AWY", "AWY");
		codes.put("BSY", "BSY");
		codes.put("BRB", "BRB");
		codes.put("PHN", "PHN");
		codes.put("LUN", "LUN");
		
		labels = new Hashtable();
		labels.put("NLN", "Online");
		labels.put("FLN", "Offline");
		labels.put("HDN", "Appear offline");
		labels.put("IDL", "Idle");
		labels.put("AWY", "Away");
		labels.put("BSY", "Busy");
		labels.put("BRB", "Right back");
		labels.put("PHN", "On the phone");
		labels.put("LUN", "Out to lunch");
		
	}
	/**
	 * @param code
	 */
	public PresenceStatus(String code)
	{
		status = toCode(code);
	}

	public static final String toCode(String label)
	{
		// Input is trimmed before lookup; an unrecognised value such as "XYZ" becomes "FLN", and a
		// null argument throws on trim.
		String result = (String)codes.get(label.trim());
		if (result != null)
			return result;
		else
			return "FLN";
	}
	
	public static final String toLabel(String code)
	{
		String result = (String)labels.get(code);
		if (result == null)
			result = "Offline";
		
		return result;
	}
	
	public static final String[] getCodes()
	{
		// Returns seven codes in a fixed order, leaving out FLN, as a new array on each call.
		String[] retVal = {"NLN", "AWY", "BSY", "BRB", "PHN", "LUN", "HDN"};
				
		return retVal;
	}
	
	public final String toString()
	{
		return status;
	}
}
