import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.microedition.io.HttpConnection;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The rules the online screens rest on: the MIDN reply, the server's replies, Back during a transfer, cookies. */
public class OnlineRulesTest {
	static GameCore game;
	static String base;
	/** The server's reply to MIDN requests and to ac= requests; its replies carry no Content-Length. */
	static volatile String midn = "MIDN:abc", reply = "";
	static volatile long delay;
	static final List<String> asked = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("bw-online").toString());
		// Port 0 takes a free loopback port. Every request URI is recorded in asked.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", x -> {
			String uri = x.getRequestURI().toString();
			// A request with ac= is a leaderboard action; any other request is the MIDN request.
			String r = uri.contains("ac=") ? reply : midn;
			long d = delay;
			asked.add(uri);
			try {
				Thread.sleep(d);
			} catch (InterruptedException e) {
			}
			// Length 0 sends a chunked body with no Content-Length, so the client has to read to
			// the end of the stream.
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write(r.getBytes("UTF-8"));
			x.close();
		});
		// A thread pool lets a delayed reply and the next request run at the same time.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		Map<String, String> jad = new HashMap<String, String>();
		jad.put("Leaderboard-Enabled", "true");
		jad.put("Leaderboard-URL", base + "/lb");
		jad.put("MIDN-url", base + "/midn");
		jad.put("gameid", "bw");
		game = Host.start(jad);
		Host.toMainMenu(game, Host.SOFT_RIGHT);
	}

	@Test
	public void midnIsTheTrimmedTextAfterTheFirstColon() {
		// The MIDN is the trimmed text after the first colon. No colon, or nothing after it, means
		// no MIDN.
		String[][] cases = { { "MIDN:12345", "12345" }, { "msisdn: 44 7 : x", "44 7 : x" }, { "12345", null }, { "MIDN:", null } };
		for (String[] c : cases) {
			game.midn = c[0];
			game.parseMidn();
			assertEquals(c[0], c[1] != null, game.hasMidn);
			if (c[1] != null)
				assertEquals(c[1], game.midn);
		}
	}

	/** Goes to the online screen for a submit (0) or the board (1) and waits for where it leads. */
	static void online(int request, int expectedState) throws Exception {
		// selectedIndex picks submit (0) or board (1); currentState 20 is the online screen
		// itself.
		game.initialState = 2;
		game.selectedIndex = request;
		game.currentState = 20;
		Host.waitState(game, expectedState, 5000);
	}

	@Test
	public void repliesDecideTheOnlineScreen() throws Exception {
		// an empty board; nothing known yet: the MIDN request first, its value goes into the next request
		game.midn = null;
		game.hasMidn = false;
		reply = "NULL";
		game.playerProgress.names = null; // no table read yet
		online(1, 17);
		// The MIDN reply abc goes back as midn=, with gameid from the JAD.
		assertEquals("/lb?ac=ScoreBoard&midn=abc&gameid=bw", asked.get(asked.size() - 1));
		assertEquals("/midn", asked.get(asked.size() - 2));
		Host.key(Host.DOWN); // scrolling an empty board does nothing
		Host.key(Host.SOFT_RIGHT);
		Host.waitState(game, 2, 2000);

		game.playerProgress.playerName = "JM";
		game.playerProgress.currentScore = 42;
		// YES with or without '#' gives text 75, NO gives 76, and DOWN or an empty reply gives 77.
		Object[][] submits = { { "YES#", 75 }, { "YES", 75 }, { "NO#name taken", 76 }, { "DOWN#", 77 }, { "", 77 } };
		for (Object[] s : submits) {
			reply = (String) s[0];
			online(0, 22);
			assertEquals(reply, s[1], game.replyTextId);
			// Back to the main menu by hand before the next submit.
			game.currentState = 2;
		}
		assertEquals("/lb?ac=SubmitScore&midn=abc&gameid=bw&name=JM&score=42", asked.get(asked.size() - 1));

		// the server stopped: no reply at all is a failure
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		game.leaderboardUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/lb";
		try {
			online(1, 22);
			assertEquals(77, game.replyTextId);
			// a "yes" cut off by a reset before the rest of its announced length is a failure too
			ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			new Thread(() -> {
				try (Socket s = cut.accept()) {
					s.getInputStream().read(new byte[4096]);
					// Announces 50 bytes but sends 4, then a close with linger 0 resets the
					// connection.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 50\r\n\r\nYES#".getBytes("UTF-8"));
					Thread.sleep(300);
					s.setSoLinger(true, 0);
				} catch (Exception e) {
				}
			}).start();
			game.leaderboardUrl = "http://127.0.0.1:" + cut.getLocalPort() + "/lb";
			online(0, 22);
			assertEquals(77, game.replyTextId);
		} finally {
			game.leaderboardUrl = base + "/lb";
			game.currentState = 2;
		}
	}

	@Test
	public void backDuringATransferLeavesTheNextRequestToBeSent() throws Exception {
		game.midn = "abc";
		game.hasMidn = true;
		reply = "YES#";
		// The delay keeps the submit open long enough to press Back during it.
		delay = 1500;
		int before = asked.size();
		try {
			online(0, 20);
			// Back is pressed only once the server holds the request.
			Host.waitFor(() -> asked.size() == before + 1, 3000);
			Host.key(Host.SOFT_RIGHT);
			Host.waitState(game, 2, 2000);
			delay = 3000;
			reply = "#AD,7#";
			// a new request goes out, and the submit's "YES#" arriving meanwhile is not taken for the board
			online(1, 17);
			// Exactly one new request, the board, follows the submit.
			assertEquals(before + 2, asked.size());
			// The board shows the new reply's name, not the late YES# of the submit.
			assertArrayEquals(new String[] { "AD" }, game.playerProgress.names);
		} finally {
			delay = 0;
			game.currentState = 2;
		}
	}

	static void set(String url, String... setCookies) throws Exception {
		HttpConnection c = (HttpConnection) Proxy.newProxyInstance(HttpConnection.class.getClassLoader(),
				new Class[] { HttpConnection.class }, (p, m, a) -> {
					// Answers getHeaderFieldKey(i) with Set-Cookie and any other call with the
					// i-th cookie; null past the last one ends the headers.
					int i = (Integer) a[0];
					return i >= setCookies.length ? null : m.getName().equals("getHeaderFieldKey") ? "Set-Cookie" : setCookies[i];
				});
		CookieManager.storeResponseCookies(new Url(url), c);
	}

	static String sent(String url) {
		Vector<Object> headers = new Vector<Object>();
		CookieManager.addCookies(new Url(url), headers);
		// headers holds a header name and then its value; only the value is compared.
		return headers.isEmpty() ? null : (String) headers.elementAt(1);
	}

	@Test
	public void cookiesGoBackToTheirDomainAndPathAndAreKeptInStorage() throws Exception {
		set("http://shop.example.com/a/b", "sid=1; Path=/game", "flag; Domain=.example.com", "sec=2; Secure",
				"bad=1; Domain=other.org", "tld=1; Domain=.com", "Path=/x");
		set("http://example.org/", "Sess=a=b; Path=/");
		// The second round repeats every check after the jar has been read back from storage.
		for (int round = 0; round < 2; round++) {
			// sid=1 goes only to paths under /game, although it was set from /a/b.
			assertEquals("sid=1", sent("http://shop.example.com/game/play?x=1"));
			assertEquals("flag", sent("http://shop.example.com/other/page"));
			assertEquals("flag", sent("http://news.example.com/"));
			// On http the same host gets only flag, so sec=2 is sent only over https.
			assertEquals("sec=2", sent("https://shop.example.com/"));
			// A Domain that does not cover the setting host, or a bare top-level domain, is never
			// sent back.
			assertNull(sent("http://other.org/"));
			assertNull(sent("http://x.com/"));
			// a name as the server wrote it, a value with '=' in it, and a two-label host the same as its www form
			assertEquals("Sess=a=b", sent("http://www.example.org/"));
			// as after a restart: the jar read back from RMS (id -6)
			Field jar = CookieManager.class.getDeclaredField("cookieJar"), loaded = CookieManager.class.getDeclaredField("loaded");
			jar.setAccessible(true);
			loaded.setAccessible(true);
			((Hashtable<?, ?>) jar.get(null)).clear();
			// Clearing the jar and loaded makes load read the cookies back from storage.
			loaded.set(null, false);
			CookieManager.load();
		}
	}
}
