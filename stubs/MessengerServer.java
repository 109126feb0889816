/*
 * Stand-in for the messenger server at http://messenger.example/im/*.php, which can't be had.
 * Written from PaPla's callers alone (see shared/PROTOCOL.md): accounts given at start, sessions with
 * 32-character ids that expire when unused longer than a timeout, presence, and stored messages.
 * The app's URLs stay as they are: point the JVM's http.proxyHost/http.proxyPort at this server.
 *
 * Start: java stubs/MessengerServer.java [--port 8080] [--timeout SECONDS] name:password [name:password ...]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessengerServer {

    static class Session {
        final String user;
        long lastUsed = System.currentTimeMillis();
        Session(String user) { this.user = user; }
    }

    static class Message {
        final String sender, recipient, sent, text;
        boolean read;
        Message(String sender, String recipient, String sent, String text) {
            this.sender = sender; this.recipient = recipient; this.sent = sent; this.text = text;
        }
    }

    private final Map<String, String> accounts;
    private final long timeoutMillis;
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public MessengerServer(int port, long timeoutMillis, Map<String, String> accounts) throws IOException {
        this.accounts = accounts;
        this.timeoutMillis = timeoutMillis;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/im/", this::handle);
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String answer;
        synchronized (this) {
            answer = answer(call, query);
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = answer.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        }
        exchange.close();
    }

    private String answer(String call, Map<String, String> query) {
        String id = query.getOrDefault("session", "");
        Session session = liveSession(id);
        switch (call) {
            case "login.php": {
                String user = query.getOrDefault("user", "");
                String pass = accounts.get(user);
                if (pass == null || !pass.equals(query.get("pass"))) return "0";
                String newId = newSessionId();
                sessions.put(newId, new Session(user));
                return newId;
            }
            case "logout.php":
                if (session == null) return "0";
                sessions.remove(id);
                return id;
            case "session.php":
                if (session == null) return "-1";
                int unread = 0;
                for (Message m : messages) {
                    if (!m.read && m.recipient.equals(session.user)) unread++;
                }
                return Integer.toString(unread);
            case "rcpt.php": {
                if (session == null) return "";
                StringBuilder list = new StringBuilder();
                for (String name : accounts.keySet()) {
                    if (name.equals(session.user)) continue;
                    list.append(isPresent(name) ? "1 " : "0 ").append(name).append('\n');
                }
                return list.toString();
            }
            case "receive.php": {
                if (session == null) return "";
                Message first = null;
                boolean more = false;
                for (Message m : messages) {
                    if (m.read || !m.recipient.equals(session.user)) continue;
                    if (first == null) first = m;
                    else { more = true; break; }
                }
                if (first == null) return "";
                first.read = true;
                return first.sender + "\t" + first.sent + "\t" + first.text + "\t" + (more ? "0" : "1");
            }
            case "sendmsg.php": {
                if (session == null) return "0";
                String recipient = null;
                for (String name : accounts.keySet()) {
                    if (name.equalsIgnoreCase(query.getOrDefault("rcpt", ""))) recipient = name;
                }
                if (recipient == null) return "0";
                String sent = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                messages.add(new Message(session.user, recipient, sent, query.getOrDefault("msg", "")));
                return "1";
            }
            default:
                return null;
        }
    }

    /** The session of that id, its use noted; null when unknown, and dropped when it has expired. */
    private Session liveSession(String id) {
        Session session = sessions.get(id);
        if (session == null) return null;
        long now = System.currentTimeMillis();
        if (now - session.lastUsed > timeoutMillis) {
            sessions.remove(id);
            return null;
        }
        session.lastUsed = now;
        return session;
    }

    private boolean isPresent(String user) {
        long now = System.currentTimeMillis();
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            Session s = it.next();
            if (now - s.lastUsed > timeoutMillis) it.remove();
            else if (s.user.equals(user)) return true;
        }
        return false;
    }

    private String newSessionId() {
        StringBuilder id = new StringBuilder();
        while (id.length() < 32) id.append(Integer.toHexString(random.nextInt(16)));
        return id.toString();
    }

    /** Splits a raw query and decodes each name and value as PHP does: '+' is a space, %XX a byte. */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) query.put(decode(pair), "");
            else query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return query;
    }

    static String decode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                bytes.write(' ');
            } else if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        long timeoutSeconds = 300;
        Map<String, String> accounts = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--timeout")) timeoutSeconds = Long.parseLong(args[++i]);
            else accounts.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
        }
        new MessengerServer(port, timeoutSeconds * 1000, accounts).start();
        System.out.println("Messenger stand-in on 127.0.0.1:" + port + ", accounts " + accounts.keySet()
                + ", sessions expire after " + timeoutSeconds + " s unused");
    }
}
