// Stand-in for the MSN dispatch, notification and switchboard servers, Passport and the licence server, for local runs and tests; not the real services.
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Run: java stubs/MsnStandIn.java stubs/accounts.txt
 * Listens on 127.0.0.1 only: dispatch 1863, notification server 1864, switchboard 1865,
 * HTTP 8090 (Passport /login2.srf and the licence server /servlets/AuthenS, reached as a proxy).
 * Speaks a subset of MSNP11. The data file is read once; all changes stay in memory.
 * Prints "MsnStandIn ready" once every port listens.
 */
public class MsnStandIn {
	static final String HOST = "127.0.0.1";
	static final int DISPATCH = 1863, NS = 1864, SB = 1865, HTTP = 8090;
	static final List<String> STATUSES = List.of("NLN", "BSY", "AWY", "BRB", "PHN", "LUN", "HDN", "IDL");
	static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8;
	static final Random RND = new Random();

	// All state below is guarded by LOCK.
	static final Object LOCK = new Object();
	static final Map<String, Account> accounts = new LinkedHashMap<>();
	static final Map<String, Ns> online = new HashMap<>();           // email -> signed-in NS connection
	static final Map<String, String> tickets = new HashMap<>();      // Passport ticket -> email
	static final Map<String, String> sbKeys = new HashMap<>();       // XFR SB key -> email
	static final Map<String, String[]> ringKeys = new HashMap<>();   // RNG key -> {callee email, session id}
	static final Map<String, List<Sb>> sessions = new HashMap<>();   // switchboard session id -> participants

	static class Account {
		String email, password, name;
		final Map<String, String> groups = new LinkedHashMap<>();    // group id -> name
		final Map<String, Entry> fl = new LinkedHashMap<>();         // contact email -> FL entry
		final Set<String> al = new LinkedHashSet<>(), bl = new LinkedHashSet<>();
	}

	static class Entry {
		final String key;
		String group;   // null: no group
		Entry(String key, String group) { this.key = key; this.group = group; }
	}

	public static void main(String[] args) throws Exception {
		load(Path.of(args.length > 0 ? args[0] : "stubs/accounts.txt"));
		int[] ports = {DISPATCH, NS, SB, HTTP};
		for (int i = 0; i < ports.length; i++) {
			ServerSocket ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(InetAddress.getByName(HOST), ports[i]), 50);
			final int kind = i;
			Thread acceptor = new Thread(() -> accept(ss, kind), "accept-" + ports[i]);
			acceptor.start();
		}
		System.out.println("MsnStandIn ready");
		System.out.flush();
	}

	static void accept(ServerSocket ss, int kind) {
		while (true) {
			try {
				Socket s = ss.accept();
				new Thread(() -> {
					try {
						if (kind == 3) http(s);
						else if (kind == 2) new Sb(s).run();
						else new Ns(s, kind == 0).run();
					} catch (IOException e) {
						try { s.close(); } catch (IOException ignored) {}
					}
				}).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	// ---- data file ----

	static void load(Path file) throws IOException {
		List<String[]> rest = new ArrayList<>();
		for (String raw : Files.readAllLines(file, UTF8)) {
			String line = raw.strip();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\s+", 4);
			if (f[0].equals("account") && f.length >= 3) {
				Account a = new Account();
				a.email = f[1].toLowerCase();
				a.password = f[2];
				a.name = f.length > 3 ? f[3] : a.email;
				accounts.put(a.email, a);
			} else {
				rest.add(f);
			}
		}
		for (String[] f : rest) {
			String line = String.join(" ", f);
			Account owner = f.length >= 3 ? accounts.get(f[1].toLowerCase()) : null;
			if (owner == null) throw new IllegalArgumentException("bad line in data file: " + line);
			String other = f[2].toLowerCase();
			if (f[0].equals("group") && f.length == 4) {
				owner.groups.put(f[2], f[3]);
			} else if (f[0].equals("contact") && accounts.containsKey(other)) {
				String group = f.length > 3 && !f[3].equals("-") ? f[3] : null;
				if (group != null && !owner.groups.containsKey(group)) throw new IllegalArgumentException("unknown group: " + line);
				owner.fl.put(other, new Entry(key(owner.email, other), group));
				owner.al.add(other);
			} else if (f[0].equals("block") && accounts.containsKey(other)) {
				owner.bl.add(other);
			} else {
				throw new IllegalArgumentException("bad line in data file: " + line);
			}
		}
	}

	// ---- helpers ----

	/** Stable GUID-like key of an FL entry. */
	static String key(String owner, String contact) {
		return UUID.nameUUIDFromBytes((owner + " " + contact).getBytes(UTF8)).toString();
	}

	static String digits(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) b.append((char) ('0' + RND.nextInt(10)));
		return b.toString();
	}

	static String hex(int bytes) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < bytes; i++) b.append(String.format("%02x", RND.nextInt(256)));
		return b.toString();
	}

	/** Only what would break a line or a field is escaped: space, %, control characters. */
	static String enc(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == ' ' || c == '%' || c < 0x20) b.append(String.format("%%%02X", (int) c));
			else b.append(c);
		}
		return b.toString();
	}

	/** Percent-decoding (any hex case) into UTF-8; a malformed escape is kept as it is. */
	static String dec(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] in = s.getBytes(UTF8);
		for (int i = 0; i < in.length; i++) {
			if (in[i] == '%' && i + 2 < in.length) {
				int hi = Character.digit(in[i + 1], 16), lo = Character.digit(in[i + 2], 16);
				if (hi >= 0 && lo >= 0) {
					out.write(hi * 16 + lo);
					i += 2;
					continue;
				}
			}
			out.write(in[i]);
		}
		return out.toString(UTF8);
	}

	static String name(String email) {
		return accounts.get(email).name;
	}

	/** A line of bytes up to \n, without the line end and surrounding blanks; null at end of stream. */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				if (b.size() == 0) return null;
				break;
			}
			b.write(c);
		}
		return b.toString(UTF8).trim();
	}

	// ---- presence ----

	/** Whether watcher w (signed in) sees who as online: who is signed in, has a status, is not HDN and does not block w. */
	static boolean sees(String w, String who) {
		Ns s = online.get(who);
		return online.containsKey(w) && s != null && s.status != null && !s.status.equals("HDN")
				&& !accounts.get(who).bl.contains(w);
	}

	/** For every signed-in user with who on his FL: does he see who now? */
	static Map<String, Boolean> views(String who) {
		Map<String, Boolean> m = new HashMap<>();
		for (String w : online.keySet()) {
			if (!w.equals(who) && accounts.get(w).fl.containsKey(who)) m.put(w, sees(w, who));
		}
		return m;
	}

	/** Sends NLN/FLN for who to the watchers whose view changed since before (NLN to all who see him when all is set). */
	static void tell(String who, Map<String, Boolean> before, boolean all) {
		for (Map.Entry<String, Ns> e : online.entrySet()) {
			String w = e.getKey();
			if (w.equals(who) || !accounts.get(w).fl.containsKey(who)) continue;
			boolean was = before.getOrDefault(w, false), now = sees(w, who);
			if (now && (all || !was)) e.getValue().send(nln(who));
			else if (!now && was) e.getValue().send("FLN " + who);
		}
	}

	static String nln(String who) {
		Ns s = online.get(who);
		return "NLN " + s.status + " " + who + " " + enc(name(who)) + " " + s.caps;
	}

	// ---- connections ----

	static abstract class Conn {
		final Socket sock;
		final InputStream in;
		final OutputStream out;

		Conn(Socket s) throws IOException {
			sock = s;
			in = new BufferedInputStream(s.getInputStream());
			out = new BufferedOutputStream(s.getOutputStream());
		}

		synchronized void sendRaw(byte[] b) {
			try {
				out.write(b);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void send(String line) {
			sendRaw((line + "\r\n").getBytes(UTF8));
		}

		void close() {
			try { sock.close(); } catch (IOException ignored) {}
		}

		/** Reads commands (and their payloads) and handles each under LOCK until the handler or the peer ends it. */
		void run() {
			try {
				String line;
				while ((line = readLine(in)) != null) {
					if (line.isEmpty()) continue;
					String[] a = line.split(" +");
					String t = a.length > 1 ? a[1] : "0";
					byte[] body = null;
					try {
						if (a[0].equals("MSG") || a[0].equals("QRY")) body = payload(Integer.parseInt(a[3]), a[0].equals("QRY"));
						else if (a[0].equals("UUX")) body = payload(Integer.parseInt(a[2]), false);
					} catch (RuntimeException e) {
						send("201 " + t);
						continue;
					}
					boolean go;
					synchronized (LOCK) {
						try {
							go = handle(a, t, body);
						} catch (RuntimeException e) {   // missing or bad arguments
							send("201 " + t);
							go = true;
						}
					}
					if (!go) break;
				}
			} catch (IOException ignored) {
			}
			close();
			synchronized (LOCK) {
				gone();
			}
		}

		/** Exactly n bytes; for QRY, blanks before the value are skipped (its value never holds one). */
		byte[] payload(int n, boolean skipBlanks) throws IOException {
			if (n < 0 || n > 1 << 20) throw new IllegalArgumentException();
			if (skipBlanks) {
				in.mark(1);
				while (in.read() == ' ') in.mark(1);
				in.reset();
			}
			byte[] b = in.readNBytes(n);
			if (b.length < n) throw new EOFException();
			return b;
		}

		/** Returns false to close the connection. */
		abstract boolean handle(String[] a, String t, byte[] body);

		abstract void gone();
	}

	/** Dispatch server (dispatch = true) or notification server connection. */
	static class Ns extends Conn {
		final boolean dispatch;
		String pending, email, status, caps = "0";
		boolean chgDone;

		Ns(Socket s, boolean dispatch) throws IOException {
			super(s);
			this.dispatch = dispatch;
		}

		Account acc() {
			return accounts.get(email);
		}

		boolean handle(String[] a, String t, byte[] body) {
			if (email != null && online.get(email) != this) return false;   // taken over by a newer sign-in
			switch (a[0]) {
			case "VER":
				send("VER " + t + " MSNP11 CVR0");
				return true;
			case "CVR":
				send("CVR " + t + " 7.0.0816 7.0.0816 7.0.0816 http://example.invalid http://example.invalid");
				return true;
			case "PNG":
				send("QNG 50");
				return true;
			case "OUT":
				return false;
			case "USR":
				return usr(a, t);
			}
			if (dispatch) {
				send("200 " + t);
				return true;
			}
			if (email == null) {
				send("201 " + t);
				return true;
			}
			switch (a[0]) {
			case "SYN": syn(t); break;
			case "CHG": chg(a, t); break;
			case "PRP": prp(a, t); break;
			case "ADC": adc(a, t); break;
			case "REM": rem(a, t); break;
			case "QRY": send("QRY " + t); break;
			// The UUX payload is read and then dropped, so contacts receive no UBX; the real
			// notification server passes the personal message on to contacts.
			case "UUX": send("UUX " + t + " 0"); break;
			case "XFR":
				if (!a[2].equals("SB")) {
					send("201 " + t);
					break;
				}
				String k = digits(9) + "." + digits(9) + "." + digits(4);
				sbKeys.put(k, email);
				send("XFR " + t + " SB " + HOST + ":" + SB + " CKI " + k);
				break;
			default:
				// Any other command, including BLP and GTC, gets error 200 here; the real server
				// accepts BLP and GTC and echoes them.
				send("200 " + t);
			}
			return true;
		}

		boolean usr(String[] a, String t) {
			if (!a[2].equals("TWN")) {
				send("201 " + t);
				return true;
			}
			if (a[3].equals("I")) {
				String e = a[4].toLowerCase();
				if (dispatch) {
					send("XFR " + t + " NS " + HOST + ":" + NS + " 0 " + HOST + ":" + DISPATCH);
					return true;
				}
				if (!accounts.containsKey(e) || email != null) {
					send("911 " + t);
					return false;
				}
				pending = e;
				send("USR " + t + " TWN S lc=1033,id=507,tw=40,fs=1,ru=http%3A%2F%2Fmessenger%2Emsn%2Ecom,ct="
						+ System.currentTimeMillis() / 1000 + ",kpp=1,kv=5,ver=2.1.0173.1,tpf=" + hex(16));
				return true;
			}
			if (a[3].equals("S") && !dispatch && email == null && pending != null && pending.equals(tickets.get(a[4]))) {
				email = pending;
				Ns old = online.put(email, this);
				if (old != null) {   // the new session takes over; watchers keep seeing the old status
					status = old.status;
					caps = old.caps;
					old.send("OUT OTH");
					old.close();
				}
				send("USR " + t + " OK " + email + " " + enc(acc().name) + " 1 0");
				return true;
			}
			send("911 " + t);
			return false;
		}

		void syn(String t) {
			Account me = acc();
			Set<String> known = new LinkedHashSet<>(me.fl.keySet());
			known.addAll(me.al);
			known.addAll(me.bl);
			for (Account x : accounts.values()) if (x.fl.containsKey(email)) known.add(x.email);
			List<String> lst = new ArrayList<>();
			for (String p : known) {
				Entry en = me.fl.get(p);
				int lists = (en != null ? 1 : 0) | (me.al.contains(p) ? 2 : 0) | (me.bl.contains(p) ? 4 : 0)
						| (accounts.get(p).fl.containsKey(email) ? 8 : 0);
				lst.add("LST N=" + p + " F=" + enc(name(p)) + (en != null ? " C=" + en.key : "") + " " + lists
						+ (en != null && en.group != null ? " " + en.group : ""));
			}
			send("SYN " + t + " 2026 2026 " + lst.size() + " " + me.groups.size());
			// GTC and BLP are always sent with these fixed values, whatever the client set
			// earlier; the real server sends the user's stored settings.
			send("GTC A");
			send("BLP AL");
			send("PRP MFN " + enc(me.name));
			for (Map.Entry<String, String> g : me.groups.entrySet()) send("LSG " + enc(g.getValue()) + " " + g.getKey());
			for (String l : lst) send(l);
		}

		void chg(String[] a, String t) {
			if (!STATUSES.contains(a[2])) {
				send("201 " + t);
				return;
			}
			Map<String, Boolean> before = views(email);
			status = a[2];
			caps = a.length > 3 ? a[3] : "0";
			send("CHG " + t + " " + status + " " + caps);
			if (!chgDone) {
				chgDone = true;
				for (String c : acc().fl.keySet()) {
					if (sees(email, c)) {
						Ns o = online.get(c);
						send("ILN " + t + " " + o.status + " " + c + " " + enc(name(c)) + " " + o.caps);
					}
				}
				send("CHL 0 " + digits(20));
			}
			tell(email, before, true);
		}

		void prp(String[] a, String t) {
			if (!a[2].equals("MFN") || a.length < 4) {
				send("201 " + t);
				return;
			}
			acc().name = dec(a[3]);
			send("PRP " + t + " MFN " + enc(acc().name));
			tell(email, views(email), true);
		}

		void adc(String[] a, String t) {
			Account me = acc();
			String list = a[2], n = null, c = null, g = null;
			for (int i = 3; i < a.length; i++) {
				if (a[i].startsWith("N=")) n = a[i].substring(2).toLowerCase();
				else if (a[i].startsWith("C=")) c = a[i].substring(2);
				else if (!a[i].startsWith("F=")) g = a[i];
			}
			if (list.equals("FL") && c != null) {   // put an FL entry into a group
				Entry en = byKey(me, c) == null ? null : me.fl.get(byKey(me, c));
				if (en == null) send("216 " + t);
				else if (g == null) send("201 " + t);
				else if (!me.groups.containsKey(g)) send("224 " + t);
				else {
					en.group = g;
					send("ADC " + t + " FL C=" + c + " " + g);
				}
				return;
			}
			if (n == null || n.equals(email)) {
				send("201 " + t);
				return;
			}
			Account x = accounts.get(n);
			if (x == null) {
				send("205 " + t);
				return;
			}
			if (list.equals("FL")) {
				if (me.fl.containsKey(n)) {
					send("215 " + t);
				} else if (g != null && !me.groups.containsKey(g)) {
					send("224 " + t);
				} else {
					Map<String, Boolean> before = views(n);
					Entry en = new Entry(key(email, n), g);
					me.fl.put(n, en);
					send("ADC " + t + " FL N=" + n + " F=" + enc(x.name) + " C=" + en.key + (g != null ? " " + g : ""));
					Ns other = online.get(n);
					if (other != null) other.send("ADC 0 RL N=" + email + " F=" + enc(me.name));
					tell(n, before, false);   // the adder now sees him if he is online and does not block the adder
				}
			} else if (list.equals("AL") || list.equals("BL")) {
				Set<String> s = list.equals("AL") ? me.al : me.bl;
				if (s.contains(n)) {
					send("215 " + t);
				} else {
					Map<String, Boolean> before = views(email);
					s.add(n);
					send("ADC " + t + " " + list + " N=" + n);
					tell(email, before, false);   // a blocked watcher gets FLN
				}
			} else if (list.equals("RL")) {   // RL is derived from the other's FL; acknowledged, nothing stored
				send("ADC " + t + " RL N=" + n);
			} else {
				send("201 " + t);
			}
		}

		/** The FL contact whose key (or e-mail) is k, or null. */
		static String byKey(Account me, String k) {
			for (Map.Entry<String, Entry> e : me.fl.entrySet()) {
				if (e.getValue().key.equals(k) || e.getKey().equals(k.toLowerCase())) return e.getKey();
			}
			return null;
		}

		void rem(String[] a, String t) {
			Account me = acc();
			String list = a[2], arg = a[3];
			if (list.equals("FL")) {
				String who = byKey(me, arg);
				if (who == null) {
					send("216 " + t);
				} else if (a.length > 4) {   // REM t FL <key> <groupId>: take the entry out of that group only
					Entry en = me.fl.get(who);
					if (!me.groups.containsKey(a[4])) send("224 " + t);
					else if (!a[4].equals(en.group)) send("225 " + t);
					else {
						en.group = null;
						send("REM " + t + " FL " + arg + " " + a[4]);
					}
				} else {
					me.fl.remove(who);
					send("REM " + t + " FL " + arg);
				}
			} else if (list.equals("AL") || list.equals("BL")) {
				Set<String> s = list.equals("AL") ? me.al : me.bl;
				String who = arg.toLowerCase();
				if (!s.contains(who)) {
					send("216 " + t);
				} else {
					Map<String, Boolean> before = views(email);
					s.remove(who);
					send("REM " + t + " " + list + " " + arg);
					tell(email, before, false);   // an unblocked watcher gets NLN
				}
			} else if (list.equals("PL")) {
				send("216 " + t);   // the pending list is always empty here
			} else {
				send("201 " + t);
			}
		}

		void gone() {
			if (email != null && online.get(email) == this) {
				Map<String, Boolean> before = views(email);
				online.remove(email);
				tell(email, before, false);
			}
		}
	}

	/** Switchboard connection: one participant of one session. */
	static class Sb extends Conn {
		String email, sid;

		Sb(Socket s) throws IOException {
			super(s);
		}

		boolean handle(String[] a, String t, byte[] body) {
			if (a[0].equals("OUT")) return false;
			if (a[0].equals("USR")) {
				String e = a[2].toLowerCase();
				if (sid != null || !e.equals(sbKeys.remove(a[3]))) {
					send("911 " + t);
					return false;
				}
				email = e;
				do sid = String.valueOf(10000000 + RND.nextInt(90000000)); while (sessions.containsKey(sid));
				sessions.put(sid, new ArrayList<>(List.of(this)));
				send("USR " + t + " OK " + e + " " + enc(name(e)));
				return true;
			}
			if (a[0].equals("ANS")) {
				String e = a[2].toLowerCase();
				String[] ring = ringKeys.remove(a[3]);
				List<Sb> ps = sessions.get(a[4]);
				if (sid != null || ring == null || !ring[0].equals(e) || !ring[1].equals(a[4]) || ps == null) {
					send("911 " + t);
					return false;
				}
				email = e;
				sid = a[4];
				for (int i = 0; i < ps.size(); i++) {
					Sb p = ps.get(i);
					send("IRO " + t + " " + (i + 1) + " " + ps.size() + " " + p.email + " " + enc(name(p.email)));
				}
				send("ANS " + t + " OK");
				for (Sb p : ps) p.send("JOI " + e + " " + enc(name(e)));
				ps.add(this);
				return true;
			}
			if (sid == null) {
				send("201 " + t);
				return true;
			}
			List<Sb> ps = sessions.get(sid);
			if (a[0].equals("CAL")) {
				String e = a[2].toLowerCase();
				Ns callee = online.get(e);
				if (!accounts.containsKey(e)) send("205 " + t);
				else if (ps.stream().anyMatch(p -> p.email.equals(e))) send("215 " + t);
				else if (callee == null || callee.status == null || callee.status.equals("HDN") || accounts.get(e).bl.contains(email)) send("217 " + t);
				else {
					String k = digits(9) + "." + digits(9) + "." + digits(4);
					ringKeys.put(k, new String[] {e, sid});
					send("CAL " + t + " RINGING " + sid);
					callee.send("RNG " + sid + " " + HOST + ":" + SB + " CKI " + k + " " + email + " " + enc(name(email)));
				}
			} else if (a[0].equals("MSG")) {
				byte[] head = ("MSG " + email + " " + enc(name(email)) + " " + body.length + "\r\n").getBytes(UTF8);
				byte[] all = Arrays.copyOf(head, head.length + body.length);
				System.arraycopy(body, 0, all, head.length, body.length);
				int got = 0;
				for (Sb p : ps) {
					if (p != this) {
						p.sendRaw(all);
						got++;
					}
				}
				if (a[2].equals("A") || a[2].equals("D")) send((got > 0 ? "ACK " : "NAK ") + t);
			} else {
				send("200 " + t);
			}
			return true;
		}

		void gone() {
			List<Sb> ps = sid == null ? null : sessions.get(sid);
			if (ps == null || !ps.remove(this)) return;
			for (Sb p : ps) p.send("BYE " + email);
			if (ps.isEmpty()) sessions.remove(sid);
		}
	}

	// ---- HTTP: Passport and the licence server, one request per connection ----

	static void http(Socket s) throws IOException {
		try (s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String request = readLine(in);
			if (request == null) return;
			Map<String, String> headers = new HashMap<>();
			String line;
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				int i = line.indexOf(':');
				if (i > 0) headers.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
			}
			if (headers.containsKey("content-length")) in.readNBytes(Integer.parseInt(headers.get("content-length")));
			String[] r = request.split(" +");
			String path = r.length > 1 ? r[1] : "/";
			if (path.startsWith("http://") || path.startsWith("https://")) {   // proxy form: absolute URL
				int i = path.indexOf('/', path.indexOf("//") + 2);
				path = i < 0 ? "/" : path.substring(i);
			}
			if (path.indexOf('?') >= 0) path = path.substring(0, path.indexOf('?'));
			String status, extra = "", body;
			if (path.equals("/login2.srf")) {
				String user = null, pwd = null;
				String auth = headers.getOrDefault("authorization", "").replaceFirst("^Passport1\\.4\\s*", "");
				for (String f : auth.split(",")) {
					f = f.trim();
					if (f.startsWith("sign-in=")) user = dec(f.substring(8)).toLowerCase();
					else if (f.startsWith("pwd=")) pwd = dec(f.substring(4));
				}
				synchronized (LOCK) {
					Account acc = user == null ? null : accounts.get(user);
					if (acc != null && acc.password.equals(pwd)) {
						String ticket = "t=" + hex(24) + "&p=" + hex(12);
						tickets.put(ticket, acc.email);
						status = "200 OK";
						extra = "Authentication-Info: Passport1.4 da-status=success,tname=MSPAuth,tname=MSPProf,tname=MSPSec,from-PP='"
								+ ticket + "',ru=http://messenger.msn.com\r\n";
						body = "OK";
					} else {
						status = "401 Unauthorized";
						extra = "WWW-Authenticate: Passport1.4 da-status=failed\r\n";
						body = "Unauthorized";
					}
				}
			} else if (path.equals("/servlets/AuthenS")) {
				status = "403 Forbidden";   // the licence server refuses every request
				body = "Forbidden";
			} else {
				status = "404 Not Found";
				body = "Not Found";
			}
			byte[] b = body.getBytes(UTF8);
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 " + status + "\r\n" + extra + "Content-Type: text/plain\r\nContent-Length: " + b.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(UTF8));
			out.write(b);
			out.flush();
		}
	}
}
