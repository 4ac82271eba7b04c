import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A second MSN user for the tests: it speaks the protocol to the stand-ins itself, on the
 * notification server or on a switchboard.
 */
public final class Peer
{
	final Socket socket;
	final OutputStream out;
	final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
	int trid;

	Peer(String host, int port) throws Exception
	{
		socket = new Socket(host, port);
		out = socket.getOutputStream();
		InputStream in = socket.getInputStream();
		// Queues each line; a MSG body is read by the byte count in its last field, so it is never
		// split into lines.
		Thread reader = new Thread(() -> {
			try
			{
				String line;
				while ((line = readLine(in)) != null)
				{
					String[] f = line.split(" ");
					if (f[0].equals("MSG"))
						line += "\n" + new String(in.readNBytes(Integer.parseInt(f[f.length - 1])), StandardCharsets.UTF_8);
					lines.add(line);
				}
			}
			catch (Exception e)
			{
			}
		});
		// A daemon, so a reader blocked on the socket does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Collects bytes and decodes them as UTF-8 only at the end, so multibyte characters stay
	 * whole; \r is dropped, and at end of stream a partial line is lost and null is returned.
	 */
	static String readLine(InputStream in) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n')
		{
			if (c == -1)
				return null;
			if (c != '\r')
				b.write(c);
		}
		return b.toString("UTF-8");
	}

	/** Signs in on the notification server through Passport and goes online. */
	public static Peer signIn(String email, String password) throws Exception
	{
		Phone.start();
		Peer p = new Peer("127.0.0.1", 1864);
		// The trid is pre-incremented, so the first command carries 1.
		p.send("VER " + ++p.trid + " MSNP11 CVR0");
		p.expect("VER");
		p.send("CVR " + ++p.trid + " 0x0409 winnt 5.1 i386 MSNMSGR 7.0.0816 MSMSGS " + email);
		p.expect("CVR");
		p.send("USR " + ++p.trid + " TWN I " + email);
		// Field 4 of the USR reply is the challenge passed to the login request.
		String challenge = p.expect("USR").split(" ")[4];
		HttpURLConnection http = (HttpURLConnection)new URL("http://127.0.0.1:8090/login2.srf").openConnection();
		http.setRequestProperty("Authorization", "Passport1.4 OrgVerb=GET,OrgURL=x,sign-in=" + email + ",pwd=" + password + "," + challenge);
		String info = http.getHeaderField("Authentication-Info");
		// The ticket lies between "from-PP='" (9 characters) and the last quote.
		String ticket = info.substring(info.indexOf("from-PP='") + 9, info.lastIndexOf('\''));
		p.send("USR " + ++p.trid + " TWN S " + ticket);
		// Matching the trid as well ties the OK to this USR.
		p.expect("USR " + p.trid + " OK");
		p.send("SYN " + ++p.trid + " 0 0");
		p.expect("SYN");
		p.send("CHG " + ++p.trid + " NLN 0");
		p.expect("CHG");
		return p;
	}

	public void send(String line) throws Exception
	{
		out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** Waits for the next line that starts with this text, skipping others. */
	public String expect(String start) throws Exception
	{
		// Lines that do not match are discarded, so a later expect cannot see them.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			String line = lines.poll(200, TimeUnit.MILLISECONDS);
			if (line != null && line.startsWith(start))
				return line;
		}
		throw new AssertionError("no line " + start);
	}

	/** Opens a switchboard and calls this contact; returns once he has joined. */
	public Peer call(String email, String myEmail) throws Exception
	{
		send("XFR " + ++trid + " SB");
		// Field 5 of the XFR reply is the string that authorises the switchboard.
		String[] xfr = expect("XFR").split(" ");
		Peer sb = new Peer("127.0.0.1", 1865);
		// Each switchboard connection counts its own trids from 1.
		sb.send("USR " + ++sb.trid + " " + myEmail + " " + xfr[5]);
		sb.expect("USR");
		sb.send("CAL " + ++sb.trid + " " + email);
		sb.expect("JOI");
		return sb;
	}

	/** Answers the next invitation; returns the switchboard once joined. */
	public Peer answer(String myEmail) throws Exception
	{
		String[] rng = expect("RNG").split(" ");
		Peer sb = new Peer("127.0.0.1", 1865);
		sb.send("ANS " + ++sb.trid + " " + myEmail + " " + rng[4] + " " + rng[1]);
		sb.expect("ANS");
		return sb;
	}

	/** Sends a text message on a switchboard. */
	public void say(String text) throws Exception
	{
		byte[] body = ("MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + text).getBytes(StandardCharsets.UTF_8);
		// The length is the body's UTF-8 byte count, not its character count.
		out.write(("MSG " + ++trid + " N " + body.length + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}

	/** Waits for a text message on a switchboard and returns its text. */
	public String hear() throws Exception
	{
		String msg = expect("MSG");
		// The text starts after the blank line that ends the headers.
		return msg.substring(msg.indexOf("\r\n\r\n") + 4);
	}

	public void close() throws Exception
	{
		send("OUT");
		socket.close();
	}
}
