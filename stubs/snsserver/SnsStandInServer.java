// Stand-in for the community (portal/sns) and payment servers that app.sns talks to: not the real servers.
// A plain Java SE HTTP server on loopback speaking the request/reply formats SnsCanvas and PayForm read.
// It keeps what it is sent (accounts, sign-ins, ratings, comments, scores) in memory and answers from that,
// on top of a little sample data (three games rated once each, six comments).
// Every payment it is asked about ends unpaid, and a paid download is refused.
// Run: java -cp <classes> snsserver.SnsStandInServer [port]   (default 18765, the port the sns ini files point at)
package snsserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SnsStandInServer {
	public static final int DEFAULT_PORT = 18765;
	private static final String[][] GAMES = { { "g1001", "Example game" }, { "g1002", "Second game" }, { "g1003", "Third game" } };

	/** Content-Type of the binary replies the client checks; a test may change it to try the client's wrong-type path. */
	public volatile String replyType = "audio/midi";

	private final HttpServer server;
	private final int port;
	private final Map<String, String> accounts = new LinkedHashMap<String, String>(); // user -> password
	private final Map<String, String> sessions = new HashMap<String, String>(); // community key -> user
	private final Map<String, String> uids = new HashMap<String, String>(); // payment uid -> login key
	private final Map<String, Integer> ratings = new LinkedHashMap<String, Integer>(); // game:user -> stars
	private final List<String[]> comments = new ArrayList<String[]>(); // {id, game, parent id or "", user, text}
	private final Map<String, List<String>> logs = new HashMap<String, List<String>>(); // user -> play log
	private final List<String> scores = new ArrayList<String>();
	private int serial;

	public SnsStandInServer(int port) throws IOException {
		this.port = port;
		for (String[] g : GAMES)
			ratings.put(g[0] + ":sample", 3);
		for (int i = 1; i <= 6; i++)
			comments.add(new String[] { "" + ++serial, "g1001", "", "sample", "Sample comment " + i });
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		new SnsStandInServer(port);
		System.out.println("SNS stand-in server on http://127.0.0.1:" + port + "/");
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> params = readParams(ex);
		byte[] reply;
		String type = replyType;
		if (path.endsWith("/portal/sns"))
			reply = community(params);
		else if (path.endsWith("/gs/getliveinfo.do"))
			reply = binary(2, "", ""); // no phone number known
		else if (path.endsWith("/gs/reg.do")) {
			String user = "player" + (accounts.size() + 1), pass = "" + (100000 + ++serial * 7919 % 900000);
			accounts.put(user, pass);
			reply = text("0," + user + "," + pass);
			type = "text/plain";
		} else if (path.endsWith("/gs/login.do")) { // the request names no user: this source sends its fields under blank names
			String key = "k" + ++serial, uid = "u" + serial;
			uids.put(uid, key);
			reply = text("0," + key + "," + uid);
			type = "text/plain";
		} else if (path.endsWith("/gs/getinfo.do"))
			reply = binary(0, "status", "-1", "msg", "Not paid: this server takes no payment.", "");
		else if (path.endsWith("/gs/down.do"))
			reply = binary(-1, "Refused: not paid."); // content starts with four zero bytes only when paid
		else if (path.endsWith("/passport/achieve.do")) {
			boolean known = uids.containsKey(params.get("uid"));
			if (known)
				scores.add(params.get("uid") + ":" + params.get("score") + ":" + params.get("msg"));
			reply = text("{\"code\":\"" + (known ? "1" : "-1") + "\"}");
			type = "text/plain";
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, reply.length);
		ex.getResponseBody().write(reply);
		ex.close();
	}

	// Body (or query) split on & and the first =; each value URL-decoded (UTF-8), as the community screen encodes what the user types.
	private static Map<String, String> readParams(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) > 0;)
			bos.write(buf, 0, n);
		String body = new String(bos.toByteArray(), "UTF-8");
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			body += "&" + query;
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	// One reply to POST portal/sns: a header array with one item per keytext code, then one payload per item.
	private byte[] community(Map<String, String> params) throws IOException {
		String game = params.containsKey("gameCode") ? params.get("gameCode") : "";
		String user = sessions.get(params.get("key"));
		String u = params.get("u");
		if (user == null && u != null && params.get("p") != null && params.get("p").equals(accounts.get(u)))
			user = u;
		StringBuilder header = new StringBuilder("[");
		List<String> payloads = new ArrayList<String>();
		String keytext = params.containsKey("keytext") ? params.get("keytext") : "";
		for (String code : keytext.split(":")) {
			if (code.isEmpty())
				continue;
			String error = null, payload = null;
			if (code.equals("userinfo")) {
				if (user == null)
					error = "Wrong user name or password.";
				else {
					String key = "s" + ++serial;
					sessions.put(key, user);
					payload = "[{\"key\":" + quote(key) + ",\"uid\":" + quote(user) + "}]";
				}
			} else if (code.equals("doscore")) {
				int stars = parseInt(params.get("score"));
				if (user == null)
					error = "Sign in first.";
				else if (stars < 1 || stars > 5)
					error = "Rate 1 to 5 stars.";
				else {
					ratings.put(game + ":" + user, stars);
					log(user, "Rated " + game + " " + stars + " stars");
					payload = rating(game);
				}
			} else if (code.equals("loadscore"))
				payload = rating(game);
			else if (code.equals("gc")) {
				String t = params.containsKey("t") ? params.get("t") : "v", cnt = params.get("cnt");
				if ((t.equals("s") || t.equals("r")) && (cnt == null || cnt.trim().isEmpty()))
					error = "Write something first.";
				else if (t.equals("s") || t.equals("r")) {
					comments.add(new String[] { "" + ++serial, game, t.equals("r") ? params.get("oid") : "", user == null ? "" : user, cnt });
					if (user != null)
						log(user, "Commented on " + game);
					payload = commentPage(game, 0);
				} else if (t.equals("d"))
					payload = thread(params.get("oid"));
				else
					payload = commentPage(game, parseInt(params.get("pn")));
			} else if (code.equals("hotgame")) {
				StringBuilder sb = new StringBuilder("[");
				for (String[] g : GAMES)
					sb.append(sb.length() > 1 ? "," : "").append("{\"title\":" + quote(g[1]) + ",\"code\":" + quote(g[0]) + "}");
				payload = sb.append("]").toString();
			} else if (code.equals("qgi")) {
				for (String[] g : GAMES)
					if (g[0].equals(game))
						payload = "[{\"size\":\"0\",\"title\":" + quote(g[1]) + ",\"context\":" + quote(g[1] + ": average " + average(game) + " stars.") + ",\"url\":" + quote("http://127.0.0.1:" + port + "/games/" + game) + "}]";
				if (payload == null)
					error = "No such game.";
			} else if (code.equals("plog")) {
				if (user == null)
					error = "Sign in first.";
				else {
					StringBuilder sb = new StringBuilder("[");
					List<String> log = logs.containsKey(user) ? logs.get(user) : new ArrayList<String>();
					for (int i = log.size() - 1; i >= 0; i--)
						sb.append(sb.length() > 1 ? "," : "").append("{\"title\":" + quote(log.get(i)) + "}");
					payload = sb.length() > 1 ? sb.append("]").toString() : "[{\"title\":\"Nothing yet\"}]";
				}
			} else
				error = "Not served here.";
			header.append(header.length() > 1 ? "," : "").append("{\"q\":" + quote(code) + ",\"d\":" + quote(error == null ? "" : error) + ",\"r\":\"" + (error == null ? 0 : -1) + "\"}");
			payloads.add(error == null ? payload : "null");
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeUTF(header.append("]").toString());
		for (String s : payloads)
			out.writeUTF(s);
		return bos.toByteArray();
	}

	private String average(String game) {
		int sum = 0, n = 0;
		for (Map.Entry<String, Integer> e : ratings.entrySet())
			if (e.getKey().startsWith(game + ":")) {
				sum += e.getValue();
				n++;
			}
		return n == 0 ? "0" : (sum / n) + "." + (sum * 10 / n) % 10;
	}

	private String rating(String game) {
		int n = 0;
		for (String k : ratings.keySet())
			if (k.startsWith(game + ":"))
				n++;
		return "[{\"score\":" + quote(average(game)) + ",\"count\":\"" + n + "\"}]";
	}

	// Five topics a page, newest first; item 0 carries the total.
	private String commentPage(String game, int first) {
		List<String[]> topics = new ArrayList<String[]>();
		for (String[] c : comments)
			if (c[1].equals(game) && c[2].isEmpty())
				topics.add(0, c);
		StringBuilder sb = new StringBuilder("[");
		for (int i = Math.max(first, 0); i < topics.size() && i < first + 5; i++)
			sb.append(sb.length() > 1 ? "," : "").append("{\"id\":" + quote(topics.get(i)[0]) + ",\"content\":" + quote(topics.get(i)[4]) + ",\"total\":\"" + topics.size() + "\"}");
		return sb.append("]").toString();
	}

	// The topic, then its replies with their floor numbers.
	private String thread(String id) {
		StringBuilder sb = new StringBuilder("[");
		int floor = 0;
		for (String[] c : comments)
			if (c[0].equals(id) || c[2].equals(id))
				sb.append(sb.length() > 1 ? "," : "").append("{\"uname\":" + quote(c[3]) + ",\"content\":" + quote(c[4]) + ",\"floorNum\":\"" + floor++ + "\"}");
		return sb.length() > 1 ? sb.append("]").toString() : "null";
	}

	private void log(String user, String what) {
		if (!logs.containsKey(user))
			logs.put(user, new ArrayList<String>());
		logs.get(user).add(what);
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : "" + c);
		return sb.append('"').toString();
	}

	// INT code followed by UTF strings, as PayForm reads them.
	private static byte[] binary(int code, String... utf) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeInt(code);
		for (String s : utf)
			out.writeUTF(s);
		return bos.toByteArray();
	}

	private static byte[] text(String s) throws IOException {
		return s.getBytes("UTF-8");
	}
}
