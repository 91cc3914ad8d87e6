/*
 * Stand-in for the bot's web server, which can't be had here. It answers only what the player
 * calls: the /ytplayer page behind HTTP Basic login, dbquery reads of its tables, and PUT commands
 * that change them. The tables are read at start from bottables.properties beside this file and
 * then kept in memory. Every request is printed on stdout.
 *
 * Run with the JDK alone: java stubs/BotServer.java <port> <username> <password> <webauth>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class BotServer {

    private static final Map<String, TreeMap<String, String>> tables = new HashMap<>();
    private static String username, password, webAuth;

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.out.println("Usage: java stubs/BotServer.java <port> <username> <password> <webauth>");
            System.exit(2);
        }
        username = args[1];
        password = args[2];
        webAuth = args[3];
        Path data = Path.of(BotServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolveSibling("bottables.properties");
        Properties rows = new Properties();
        try (InputStream in = Files.newInputStream(data)) {
            rows.load(in);
        }
        for (String name : rows.stringPropertyNames()) {
            int dot = name.indexOf('.');
            tables.computeIfAbsent(name.substring(0, dot), t -> new TreeMap<>())
                    .put(name.substring(dot + 1), rows.getProperty(name));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/ytplayer", BotServer::player);
        server.createContext("/dbquery", BotServer::dbQuery);
        server.createContext("/", BotServer::command);
        server.start();
        System.out.println("Bot stand-in on http://localhost:" + args[0] + "/ytplayer, tables from " + data);
    }

    private static void player(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        boolean loggedIn = expected.equals(auth);
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + (loggedIn ? " (logged in as " + username + ")"
                : auth == null ? " (no credentials)" : " (wrong credentials)"));
        if (!loggedIn) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"bot\"");
            reply(ex, 401, "text/plain", "Login required");
            return;
        }
        boolean paused = ex.getRequestURI().getQuery() != null && ex.getRequestURI().getQuery().contains("start_paused");
        // This page is only a fixed box sized by a script, plus lines for the active playlist and
        // the play state. Unlike the bot's real player page, it loads and plays no videos.
        String page = "<!DOCTYPE html><html><head><title>YouTube Player</title><script>"
                + "var sizes = {'default': [640, 360], 'half': [320, 180], 'small': [240, 135], 'tiny': [160, 90]};"
                + "function setSize() {"
                + " var size = sizes[localStorage.getItem('phantombot_ytplayer_size')] || sizes['default'];"
                + " var box = document.getElementById('player');"
                + " box.style.width = size[0] + 'px'; box.style.height = size[1] + 'px'; }"
                + "</script></head><body style=\"background:#222;color:#eee;font-family:sans-serif\" onload=\"setSize()\">"
                + "<div id=\"player\" style=\"background:#000\"></div>"
                + "<p id=\"playlist\">Playlist: " + html(table("ytSettings").getOrDefault("activePlaylistname", "")) + "</p>"
                + "<p id=\"state\">" + (paused ? "Paused until play is pressed" : "Playing") + "</p></body></html>";
        reply(ex, 200, "text/html; charset=utf-8", page);
    }

    private static void dbQuery(HttpExchange ex) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        Map<String, String> query = new HashMap<>();
        for (String part : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            String[] pair = part.split("=", 2);
            query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        if (!webAuth.equals(query.get("webauth"))) {
            reply(ex, 401, "text/plain", "Bad webauth");
            return;
        }
        List<Map.Entry<String, String>> rows = new ArrayList<>(table(query.get("table")).entrySet());
        if (query.containsKey("getSortedRows") && "desc".equalsIgnoreCase(query.get("order"))) {
            Collections.reverse(rows);
        }
        StringBuilder json = new StringBuilder("{\"table\":{\"results\":[");
        for (Map.Entry<String, String> row : rows) {
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                    .append("{\"key\":\"").append(json(row.getKey())).append("\",\"value\":\"").append(json(row.getValue())).append("\"}");
        }
        reply(ex, 200, "application/json", json.append("]}}").toString());
    }

    private static void command(HttpExchange ex) throws IOException {
        String user = ex.getRequestHeaders().getFirst("user");
        String message = ex.getRequestHeaders().getFirst("message");
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " user=" + user + " message=" + message);
        if (!"PUT".equals(ex.getRequestMethod()) || !"/".equals(ex.getRequestURI().getPath())) {
            reply(ex, 404, "text/plain", "Not found");
            return;
        }
        if (!webAuth.equals(ex.getRequestHeaders().getFirst("webauth"))) {
            reply(ex, 401, "text/plain", "Bad webauth");
            return;
        }
        if (message == null) {
            reply(ex, 400, "text/plain", "No message");
            return;
        }
        TreeMap<String, String> settings = table("ytSettings");
        // Only these four commands change state here, and any other message is just printed as
        // chat. The bot itself would handle a command sent this way instead.
        if (message.startsWith("!playlist loadpl ")) {
            String name = message.substring("!playlist loadpl ".length()).trim();
            if (!table("ytPanelPlaylist").values().stream().anyMatch(v -> v.trim().equalsIgnoreCase(name))) {
                reply(ex, 200, "text/plain", "No playlist " + name);
                return;
            }
            settings.put("activePlaylistname", name);
            reply(ex, 200, "text/plain", "Loaded playlist " + name);
        } else if (message.equals("!ytp toggleannounce")) {
            reply(ex, 200, "text/plain", "announceInChat=" + flip(settings, "announceInChat"));
        } else if (message.equals("!ytp togglesr")) {
            reply(ex, 200, "text/plain", "songRequestsEnabled=" + flip(settings, "songRequestsEnabled"));
        } else if (message.equals("!ytp shuffle")) {
            reply(ex, 200, "text/plain", "randomizePlaylist=" + flip(settings, "randomizePlaylist"));
        } else {
            System.out.println(user + ": " + message);
            reply(ex, 200, "text/plain", "Said in chat");
        }
    }

    private static TreeMap<String, String> table(String name) {
        return tables.computeIfAbsent(String.valueOf(name), t -> new TreeMap<>());
    }

    private static String flip(Map<String, String> settings, String key) {
        String value = String.valueOf(!Boolean.parseBoolean(settings.get(key)));
        settings.put(key, value);
        return value;
    }

    private static String json(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.toString();
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
