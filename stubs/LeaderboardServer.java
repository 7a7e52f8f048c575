/*
 * A local stand-in for the game's online leaderboard server, for trying the online score screens;
 * it is not the real service. It listens on 127.0.0.1 only and keeps the scores in memory.
 *
 *   java LeaderboardServer <port>
 *
 * Requests (the game sends GET; the path is not looked at):
 *   no ac= parameter (the JAD's MIDN-url)      -> "MIDN:<id>", id = the client's "uid" cookie
 *   ?ac=SubmitScore&midn=&gameid=&name=&score=  -> "YES#" stored, "NO#" name or score missing/invalid
 *                                                 (name empty, over 20 chars, or with ',' '#'; score not an int >= 0)
 *   ?ac=ScoreBoard&midn=&gameid=               -> "#name,score#name,score#" of that gameid, highest first, at most 10;
 *                                                 "NULL" (the game's word for an empty table) when none
 * Any other ac= value -> 400 "NO#".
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
    /** Longest name kept: a full board then stays within the 1024 bytes of reply the game reads. */
    public static final int MAX_NAME = 20;

    private final HttpServer server;
    private final Map<String, List<Object[]>> scores = new HashMap<String, List<Object[]>>();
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
        int status = 200;
        String reply;
        if (action == null) {
            reply = "MIDN:" + id;
        } else if (action.equals("SubmitScore")) {
            reply = submit(query.get("gameid"), query.get("name"), query.get("score")) ? "YES#" : "NO#";
        } else if (action.equals("ScoreBoard")) {
            reply = board(query.get("gameid"));
        } else {
            status = 400;
            reply = "NO#";
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getProtocol()
                + " | Cookie: " + (cookie == null ? "-" : cookie) + " | " + status + " " + reply);
        byte[] body = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Keeps the score; false when the name or the score is missing or cannot go into the board format. */
    synchronized boolean submit(String gameId, String name, String score) {
        if (name == null || score == null) {
            return false;
        }
        name = name.trim();
        if (name.length() == 0 || name.length() > MAX_NAME || name.indexOf(',') >= 0 || name.indexOf('#') >= 0) {
            return false;
        }
        int value;
        try {
            value = Integer.parseInt(score.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        if (value < 0) {
            return false;
        }
        String key = gameId == null ? "" : gameId;
        List<Object[]> list = scores.get(key);
        if (list == null) {
            list = new ArrayList<Object[]>();
            scores.put(key, list);
        }
        int at = 0;
        while (at < list.size() && ((Integer) list.get(at)[1]).intValue() >= value) {
            at++;
        }
        list.add(at, new Object[] {name, Integer.valueOf(value)});
        return true;
    }

    /** The best scores of a game in the game's own table format, or "NULL" when it has none. */
    synchronized String board(String gameId) {
        List<Object[]> list = scores.get(gameId == null ? "" : gameId);
        if (list == null || list.isEmpty()) {
            return "NULL";
        }
        StringBuilder sb = new StringBuilder("#");
        for (int i = 0; i < list.size() && i < BOARD_SIZE; i++) {
            sb.append(list.get(i)[0]).append(',').append(list.get(i)[1]).append('#');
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
