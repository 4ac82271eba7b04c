/*
 * Parses single server lines, each with CRLF added as the connection would deliver it, and checks
 * what ServerMessage extracts from them. The tests pin the command code of each command word and
 * the transaction number, which is -1 when the line carries none. They also pin the
 * percent-decoding of friendly names, the host and port split from an address, and how the list
 * bits of LST and the list names of ADC and REM map to keys of getLists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Set;

import org.junit.Test;

public class ServerMessageTest
{
	static ServerMessage parse(String line) throws MsnException
	{
		// ServerMessage expects the CRLF line end, so tests write lines without it.
		return new ServerMessage(line + "\r\n");
	}

	/** Sign-in, redirect and challenge lines give their reason, address, key and transaction id. */
	@Test
	public void readsSignInAndRedirects() throws Exception
	{
		// For a sign-in challenge the text is everything after the "S" marker.
		ServerMessage m = parse("USR 3 TWN S lc=1033,id=507,ct=1");
		assertEquals(31, m.commandCode);
		assertEquals(3, m.transactionNumber.intValue());
		assertEquals("TWN", m.getMessageText());
		assertEquals("lc=1033,id=507,ct=1", m.getText());
		assertEquals("OK", parse("USR 4 OK alice@example.com Alice 1 0").getMessageText());
		// For XFR the "host:port" field is split into host and port, and the text is the cookie
		// after CKI.
		m = parse("XFR 9 SB 10.0.0.2:1865 CKI 1726.1050.323");
		assertEquals(33, m.commandCode);
		assertEquals("SB", m.getServerType());
		assertEquals("10.0.0.2", m.getHost());
		assertEquals(1865, m.getPort());
		assertEquals("1726.1050.323", m.getText());
		m = parse("XFR 2 NS 10.0.0.3:1864 0 127.0.0.1:1863");
		assertEquals("NS", m.getServerType());
		assertEquals("10.0.0.3", m.getHost());
		assertEquals(1864, m.getPort());
		m = parse("CHL 0 29409134351025259292");
		assertEquals(10, m.commandCode);
		assertEquals(0, m.transactionNumber.intValue());
		assertEquals("29409134351025259292", m.getText());
		// A line starting with a number is an error line: it gets its own command code, the number
		// as error code, and the next field as transaction number.
		m = parse("217 12");
		assertEquals(36, m.commandCode);
		assertEquals(217, m.getErrorCode());
		assertEquals(12, m.transactionNumber.intValue());
	}

	/** Presence and name lines give status, address and the decoded name, with or without a trid. */
	@Test
	public void readsPresenceAndNames() throws Exception
	{
		// %20 in a friendly name decodes to a space.
		ServerMessage m = parse("ILN 7 AWY bob@example.com Bob%20B 0");
		assertEquals(13, m.commandCode);
		assertEquals(7, m.transactionNumber.intValue());
		assertEquals("AWY", m.getStatusCode());
		assertEquals("bob@example.com", m.getSender());
		assertEquals("Bob B", m.getFriendlyName());
		// NLN has no transaction number, so status, sender and name start one field earlier than
		// in ILN; %25 decodes to a percent sign.
		m = parse("NLN BSY carol@example.com Carol%25C 0");
		assertEquals(21, m.commandCode);
		assertEquals("BSY", m.getStatusCode());
		assertEquals("carol@example.com", m.getSender());
		assertEquals("Carol%C", m.getFriendlyName());
		m = parse("FLN dave@example.com");
		assertEquals("FLN", m.getStatusCode());
		assertEquals("dave@example.com", m.getSender());
		m = parse("PRP 5 MFN Alice%20Liddell");
		assertEquals(5, m.transactionNumber.intValue());
		assertEquals("Alice Liddell", m.getFriendlyName());
		// The same PRP line without a trid still yields the name, with transactionNumber -1.
		m = parse("PRP MFN Alice%20Liddell");
		assertEquals(-1, m.transactionNumber.intValue());
		assertEquals("Alice Liddell", m.getFriendlyName());
	}

	/** List lines: ADC, REM, SYN, LSG and LST give lists, address, name, key, group and counts. */
	@Test
	public void readsListLines() throws Exception
	{
		ServerMessage m = parse("ADC 12 FL N=bob@example.com F=Bob%20B C=key-1");
		assertEquals(12, m.transactionNumber.intValue());
		// ADC FL maps to key 3; an ADC without a group gives "" as group id rather than null.
		assertEquals(Set.of(3), m.getLists().keySet());
		assertEquals("bob@example.com", m.getSender());
		assertEquals("Bob B", m.getFriendlyName());
		assertEquals("key-1", m.getContactKey());
		assertEquals("", m.getGroupId());
		m = parse("ADC 0 RL N=erin@example.com F=Erin");
		// RL maps to key 2; with no C= field the contact key is null.
		assertEquals(Set.of(2), m.getLists().keySet());
		assertEquals("erin@example.com", m.getSender());
		assertEquals("Erin", m.getFriendlyName());
		assertNull(m.getContactKey());
		// An ADC that puts an entry into a group carries only C= and the group id 2, with no N= or
		// F=.
		m = parse("ADC 13 FL C=key-1 2");
		assertEquals("key-1", m.getContactKey());
		assertEquals("2", m.getGroupId());
		m = parse("REM 14 FL key-1");
		assertEquals(Set.of(3), m.getLists().keySet());
		assertEquals("key-1", m.getContactKey());
		m = parse("REM 15 AL bob@example.com");
		// AL maps to key 0, and REM on AL takes an e-mail instead of a contact key.
		assertEquals(Set.of(0), m.getLists().keySet());
		assertEquals("bob@example.com", m.getSender());
		// getContactCount reads the fifth field: "SYN 6 2026 2026 4 2" gives 4 contacts, with 2
		// groups after them.
		assertEquals(4, parse("SYN 6 2026 2026 4 2").getContactCount());
		m = parse("LSG Best%20Friends 1");
		assertEquals("Best Friends", m.getGroupName());
		assertEquals("1", m.getGroupId());
		m = parse("LST N=bob@example.com F=Bob%20B C=key-1 11 1");
		assertEquals(-1, m.transactionNumber.intValue());
		assertEquals("bob@example.com", m.getSender());
		assertEquals("Bob B", m.getFriendlyName());
		assertEquals("key-1", m.getContactKey());
		// LST list bits: 11 = 1 + 2 + 8 maps to keys {3, 0, 2}, so bit 1 is FL (3), bit 2 is AL
		// (0) and bit 8 is RL (2); a trailing field after the bits is the group id.
		assertEquals(Set.of(0, 2, 3), m.getLists().keySet());
		assertEquals("1", m.getGroupId());
		m = parse("LST N=dave@example.com F=Dave C=key-2 9");
		// 9 = 1 + 8 gives {3, 2}, and with no trailing field the group id is "".
		assertEquals(Set.of(2, 3), m.getLists().keySet());
		assertEquals("", m.getGroupId());
		m = parse("LST N=carol@example.com F=Carol 8");
		assertEquals("carol@example.com", m.getSender());
		assertNull(m.getContactKey());
		// 8 alone gives only RL (2), and without C= the key is null.
		assertEquals(Set.of(2), m.getLists().keySet());
		assertEquals("", m.getGroupId());
	}

	/** Switchboard lines: RNG keeps its session id out of the trid; IRO, JOI, BYE, CAL and MSG give who and what. */
	@Test
	public void readsSwitchboardLines() throws Exception
	{
		ServerMessage m = parse("RNG 11752013 10.0.0.4:1865 CKI 8491.5204 bob@example.com Bob%20B");
		assertEquals(29, m.commandCode);
		// RNG puts the session id where other commands carry a trid; the parser must return it
		// from getSessionId and leave transactionNumber at -1.
		assertEquals(-1, m.transactionNumber.intValue());
		assertEquals("11752013", m.getSessionId());
		assertEquals("10.0.0.4", m.getHost());
		assertEquals(1865, m.getPort());
		assertEquals("8491.5204", m.getText());
		assertEquals("bob@example.com", m.getSender());
		assertEquals("Bob B", m.getFriendlyName());
		// IRO has the trid, the participant's place and the participant count before the e-mail
		// and name.
		m = parse("IRO 1 1 2 carol@example.com Carol%20C");
		assertEquals("carol@example.com", m.getSender());
		assertEquals("Carol C", m.getFriendlyName());
		m = parse("JOI bob@example.com Bob%20B");
		assertEquals("bob@example.com", m.getSender());
		assertEquals("Bob B", m.getFriendlyName());
		assertEquals("bob@example.com", parse("BYE bob@example.com").getSender());
		assertEquals("11752013", parse("CAL 2 RINGING 11752013").getText());
		// MSG announces a payload whose byte length is the last field, so hasPayload is true.
		m = parse("MSG bob@example.com Bob%20B 132");
		assertTrue(m.hasPayload());
		assertEquals("bob@example.com", m.getSender());
		assertEquals("Bob B", m.getFriendlyName());
	}

	/** A line with an unknown command, or no command at all, is refused. */
	@Test
	public void refusesUnknownCommands() throws Exception
	{
		// Both an unknown command word and a line of blanks must throw MsnException.
		for (String line : new String[]{"XYZ 1 foo", "  "})
			try
			{
				parse(line);
				fail(line);
			}
			catch (MsnException e)
			{
			}
	}
}
