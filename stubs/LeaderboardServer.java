/*
 * A local stand-in for the game's online leaderboard server, for trying the online score screens;
 * it is not the real service. It listens on 127.0.0.1 only and keeps the scores in memory.
 *
 *   java LeaderboardServer <port>
 *
 * Requests (the game sends GET; the path is not looked at):
 *   no ac= parameter (the JAD's MIDN-url)      -> "MIDN:<id>", id = the client's "uid" cookie
 *   ?ac=SubmitScore&midn=&gameid=&name=&score=  -> "YES#", the score stored
 *   ?ac=ScoreBoard&midn=&gameid=               -> "#name,score#name,score#", highest first, at most 10;
 *                                                 "NULL" (the game's word for an empty table) when none
 * A client that sends no uid cookie gets a new id in a Set-Cookie header. Each request line is
 * logged to stdout with the Cookie header it carried and the reply.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LeaderboardServer implements HttpHandler {
    public static final int BOARD_SIZE = 10;

    private final HttpServer server;
    private final List<Object[]> scores = new ArrayList<Object[]>();
    private final String idPrefix = Long.toString(System.currentTimeMillis() % 1000000L, 36);
    private int clients;

    /** Starts the server on 127.0.0.1 at the given port (0 = any free port). */
    public LeaderboardServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java LeaderboardServer <port>");
            System.exit(2);
        }
        LeaderboardServer s = new LeaderboardServer(Integer.parseInt(args[0]));
        System.out.println("Leaderboard stand-in on http://127.0.0.1:" + s.getPort() + "/");
    }

    public void handle(HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String id = cookieValue(cookie, "uid");
        if (id == null) {
            synchronized (this) {
                id = idPrefix + "x" + (++clients);
            }
            exchange.getResponseHeaders().add("Set-Cookie", "uid=" + id + "; Path=/");
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String action = query.get("ac");
        String reply;
        if (action == null) {
            reply = "MIDN:" + id;
        } else if (action.equals("SubmitScore")) {
            submit(query.get("name"), Integer.parseInt(query.get("score")));
            reply = "YES#";
        } else {
            reply = board();
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getProtocol()
                + " | Cookie: " + (cookie == null ? "-" : cookie) + " | 200 " + reply);
        byte[] body = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Keeps the score in its place, highest first. */
    synchronized void submit(String name, int score) {
        int at = 0;
        while (at < scores.size() && ((Integer) scores.get(at)[1]).intValue() >= score) {
            at++;
        }
        scores.add(at, new Object[] {name, Integer.valueOf(score)});
    }

    /** The best scores in the game's own table format, or "NULL" when there are none. */
    synchronized String board() {
        if (scores.isEmpty()) {
            return "NULL";
        }
        StringBuilder sb = new StringBuilder("#");
        for (int i = 0; i < scores.size() && i < BOARD_SIZE; i++) {
            sb.append(scores.get(i)[0]).append(',').append(scores.get(i)[1]).append('#');
        }
        return sb.toString();
    }

    private static String cookieValue(String header, String name) {
        if (header == null) {
            return null;
        }
        String[] parts = header.split(";");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.startsWith(name + "=") && part.length() > name.length() + 1) {
                return part.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null) {
            return map;
        }
        String[] pairs = raw.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
            } else if (pairs[i].length() > 0) {
                map.put(URLDecoder.decode(pairs[i], "UTF-8"), "");
            }
        }
        return map;
    }
}
