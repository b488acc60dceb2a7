// Stands for the app's messaging server (HTTP API, media host, status page and push socket); a stand-in, not the real service.
package com.rennezo.android.ping.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;

import static java.nio.charset.StandardCharsets.*;

/**
 * The server side of ../shared/protocol.md, kept in memory. Clients reach it as their HTTP
 * proxy (absolute URLs in the request line; dispatch is on the path's last segment) and open the
 * push socket on the push port.
 * <pre>
 *   java stubs/host/com/rennezo/android/ping/host/PingServer.java [httpPort=8719] [pushPort=1974]
 *   PingServer s = PingServer.start(httpPort, pushPort);  ...  s.stop();
 * </pre>
 * Uploaded media is served back at http://HOST/get.php?handle=NAME, HOST being the host the
 * upload was addressed to (the client's media host), so it is reachable through the same proxy.
 */
public final class PingServer {
    public static final String PARAMS_PRIVATE_KEY = "<PARAMS_PRIVATE_KEY>", PUSH_KEY = "<PUSH_KEY>";
    public static final int DEFAULT_HTTP_PORT = 8719, DEFAULT_PUSH_PORT = 1974;
    static final ZoneId EASTERN = ZoneId.of("Canada/Eastern");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Value parameter of sendX.php and sendXGroup.php; message type = index + 1. */
    static final List<String> KINDS = List.of("msg", "photo", "video", "voice", "contact", "map");
    static final Set<String> API = Set.of("amNewUser.php", "checkName.php", "provision_android.php",
            "removeUser.php", "getGID.php", "getMetaData.php", "fetch.php", "clear.php");

    static final class Account { // bound to one device (udid); name / number "" when not registered
        final String gid, udid; String name = "", number = ""; final List<Row> rows = new ArrayList<>();
        Account(String gid, String udid) { this.gid = gid; this.udid = udid; }
    }

    record Row(String from, List<String> tos, String time, int type, String data) {}

    static final class Reply extends Exception { // a non-200 answer
        final int code;
        Reply(int code, String msg) { super(msg, null, false, false); this.code = code; }
    }

    private final Map<String, Account> byGid = new LinkedHashMap<>(), byUdid = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Socket> pushSockets = new HashMap<>();
    private int nextGid = 1001;
    private long fileSeq, lastSec; // upload counter; epoch second of the last server_time issued
    private String lastTime = "";  // the last server_time issued
    private volatile int minVersion = 0;
    private volatile String updateUrl = "market://details?id=com.rennezo.android.ping";
    private volatile String pushHost = "localhost";
    private volatile String expiry; // fetch.php's "expiry" (yyyy-MM-dd), none when null
    private volatile boolean log;
    private final ServerSocket push;
    private final HttpServer http;
    private final ExecutorService pool;

    /** Starts both listeners (port 0 = any free port; see httpPort()/pushPort()). */
    public static PingServer start(int httpPort, int pushPort) throws IOException { return new PingServer(httpPort, pushPort); }

    private PingServer(int httpPort, int pushPort) throws IOException {
        (push = new ServerSocket()).setReuseAddress(true);
        try {
            push.bind(new InetSocketAddress(pushPort));
            http = HttpServer.create(new InetSocketAddress(httpPort), 64);
        } catch (IOException e) { close(push); throw e; }
        pool = Executors.newFixedThreadPool(16, r -> daemon(r, "ping-http"));
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        // HttpServer's dispatcher thread inherits daemon status from the thread that starts it.
        Thread starter = daemon(http::start, "ping-start");
        starter.start();
        try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        daemon(this::acceptPush, "ping-push").start();
    }

    public int httpPort() { return http.getAddress().getPort(); }
    public int pushPort() { return push.getLocalPort(); }
    public void setMinVersion(int v) { minVersion = v; }
    public void setUpdateUrl(String url) { updateUrl = url; }
    public void setPushHost(String host) { pushHost = host; }
    public void setExpiry(String day) { expiry = day; }

    public void stop() {
        http.stop(0);
        close(push);
        synchronized (this) { pushSockets.values().forEach(PingServer::close); pushSockets.clear(); }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        PingServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_HTTP_PORT,
                args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PUSH_PORT);
        System.out.println("PingServer stand-in: HTTP (use as http proxy) on port " + s.httpPort() + ", push on " + s.pushPort());
        s.log = true;
        new CountDownLatch(1).await();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            URI uri = ex.getRequestURI();
            String path = Objects.requireNonNullElse(uri.getPath(), "");
            String name = path.substring(path.lastIndexOf('/') + 1);
            int code = 200;
            byte[] out;
            Set<String> wake = new LinkedHashSet<>();
            try {
                out = switch (name) {
                    case "upload.php" -> upload(ex, body).getBytes(US_ASCII);
                    case "get.php" -> media(uri, body);
                    default -> api(name, new String(body, ISO_8859_1), wake).getBytes(US_ASCII);
                };
            } catch (Reply r) {
                out = r.getMessage().getBytes(US_ASCII);
                code = r.code;
            } catch (IllegalArgumentException | IndexOutOfBoundsException | DateTimeException e) { // bad escape, number, date
                out = ("bad request: " + e).getBytes(US_ASCII);
                code = 400;
            }
            for (String udid : wake) wake(udid);
            if (log) System.out.println(ex.getRequestMethod() + " " + uri + " -> " + code + " " + out.length + "B");
            ex.getResponseHeaders().set("Content-Type", name.equals("upload.php") ? "text/xml"
                    : name.equals("get.php") && code == 200 ? "application/octet-stream" : "text/plain");
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            if (out.length > 0) ex.getResponseBody().write(out);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** The API host's endpoints and the status page; udids of accounts that got rows go to wake. */
    private String api(String name, String body, Set<String> wake) throws Reply {
        if (name.equals("version.php"))
            return "{\"min_version\":" + minVersion + ",\"update_url\":" + q(updateUrl) + "}";
        if (name.equals("status.html")) return "OK";
        if (!API.contains(name) && sendType(name) == 0) throw new Reply(404, "no such endpoint: " + name);
        Map<String, String> p = signed(body);
        synchronized (this) {
            switch (name) {
                case "amNewUser.php": {
                    Account a = byUdid.get(req(p, "udid"));
                    return a == null ? "" : info(a, true);
                }
                case "checkName.php": {
                    String n = req(p, "name");
                    return n.isEmpty() || owner(n) != null ? "1" : "";
                }
                case "provision_android.php": return provision(req(p, "id"), req(p, "number"), req(p, "udid"));
                case "removeUser.php": {
                    Account a = byGid.remove(req(p, "gid"));
                    if (a != null) byUdid.remove(a.udid);
                    return "";
                }
                case "getGID.php", "getMetaData.php": { // tokens are names/numbers, resp. gids
                    StringJoiner j = new StringJoiner(",", "[", "]");
                    for (String t : strings(req(p, "search"))) {
                        Account a = name.equals("getGID.php") ? owner(t) : byGid.get(t);
                        if (a != null) j.add(info(a, false));
                    }
                    return j.toString();
                }
                case "fetch.php": {
                    StringJoiner j = new StringJoiner(",", "{" + (expiry == null ? "" : "\"expiry\":" + q(expiry) + ",") + "\"messages\":[", "]}");
                    for (Row r : account(req(p, "ownerGID")).rows)
                        j.add("[" + q(r.from) + "," + (r.tos == null ? "null" : array(r.tos)) + ","
                                + q(r.time) + "," + r.type + "," + q(r.data) + "]");
                    return j.toString();
                }
                case "clear.php": return clear(account(req(p, "ownerGID")), req(p, "date"), wake);
                default: return send(name, sendType(name), p, wake);
            }
        }
    }

    private String provision(String id, String number, String udid) throws Reply {
        if (udid.isEmpty()) throw new Reply(400, "no udid");
        Account a = byUdid.get(udid);
        for (String t : List.of(id, number)) {
            Account o = t.isEmpty() ? null : owner(t);
            if (o != null && o != a) throw new Reply(409, "taken: " + t);
        }
        if (a == null) { a = new Account("u" + nextGid++, udid); byGid.put(a.gid, a); byUdid.put(udid, a); }
        a.name = id; // "" drops the username,
        a.number = number; // "" the number; the gid stays
        return info(a, true);
    }

    private String clear(Account owner, String date, Set<String> wake) throws Reply {
        long upTo = date.matches("\\d+") ? Long.parseLong(date) : epoch(date); // epoch seconds, or a server_time
        for (Iterator<Row> it = owner.rows.iterator(); it.hasNext(); ) {
            Row r = it.next();
            if (epoch(r.time) > upTo) continue;
            it.remove();
            Account author = byGid.get(r.from);
            if (r.type >= 1 && r.type <= 6 && r.tos == null && author != null) {
                author.rows.add(new Row(owner.gid, null, newTime(), 20, r.time));
                wake.add(author.udid);
            }
        }
        return "";
    }

    /** The type sent by sendX.php / sendXGroup.php (1..6), 0 for other names. */
    static int sendType(String name) {
        String kind = name.replaceFirst("^send(\\w+?)(Group)?\\.php$", "$1");
        return kind.equals(name) ? 0 : KINDS.indexOf(kind.toLowerCase(Locale.ROOT)) + 1;
    }

    /** sendMsg.php ... sendMap.php and their Group forms. */
    private String send(String name, int type, Map<String, String> p, Set<String> wake) throws Reply {
        String value = req(p, KINDS.get(type - 1));
        Account author = account(req(p, "authorGID"));
        if (!name.endsWith("Group.php")) {
            String to = req(p, "toGID");
            Account r = byGid.get(to);
            if (r == null) return "{\"unknown_gid\":" + array(List.of(to)) + "}";
            String time = newTime();
            r.rows.add(new Row(author.gid, null, time, type, value));
            wake.add(r.udid);
            return "{\"date\":" + q(time) + "}";
        }
        Set<String> to = new LinkedHashSet<>(strings(req(p, "to")));
        to.remove(author.gid);
        List<String> unknown = to.stream().filter(g -> !byGid.containsKey(g)).toList();
        if (!unknown.isEmpty()) return "{\"unknown_gid\":" + array(unknown) + "}";
        if (to.isEmpty()) throw new Reply(400, "no recipients");
        String time = newTime();
        for (String gid : to) {
            Account r = byGid.get(gid);
            r.rows.add(new Row(author.gid, to.stream().filter(g -> !g.equals(gid)).toList(), time, type, value));
            wake.add(r.udid);
        }
        return "";
    }

    /** upload.php: multipart/form-data, the part named "media" is stored under a new handle. */
    private String upload(HttpExchange ex, byte[] body) throws Reply {
        String ct = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
        int b = ct.indexOf("boundary=");
        if (b < 0) throw new Reply(400, "not multipart");
        String delim = "--" + ct.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String s = new String(body, ISO_8859_1);
        byte[] data = null;
        for (int at = s.indexOf(delim); at >= 0 && data == null; ) {
            int next = s.indexOf("\r\n" + delim, at + delim.length());
            if (next < 0) break;
            int start = at + delim.length(), head = s.indexOf("\r\n\r\n", start);
            if (head >= 0 && head < next && s.substring(start, head).matches("(?is).*[;\\s]name=\"?media\"?(;|\\s|$).*"))
                data = Arrays.copyOfRange(body, head + 4, next);
            at = next + 2;
        }
        if (data == null) throw new Reply(400, "no media part");
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getRawAuthority()
                : Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Host"), "localhost:" + httpPort());
        String handle;
        synchronized (this) { files.put(handle = "m" + System.currentTimeMillis() + "-" + ++fileSeq, data); }
        String url = ("http://" + host + "/get.php?handle=" + handle).replace("&", "&amp;").replace("<", "&lt;");
        return "<rsp><yfrog_link>" + url + "</yfrog_link></rsp>";
    }

    /** get.php?handle=NAME: the uploaded bytes. */
    private byte[] media(URI uri, byte[] body) throws Reply {
        String handle = form(Objects.requireNonNullElse(uri.getRawQuery(), "") + "&" + new String(body, ISO_8859_1), UTF_8).get("handle");
        synchronized (this) {
            if (handle != null && files.containsKey(handle)) return files.get(handle);
        }
        throw new Reply(404, "no such handle");
    }

    private void acceptPush() {
        while (!push.isClosed()) {
            try {
                Socket s = push.accept();
                daemon(() -> pushClient(s), "ping-push-client").start();
            } catch (IOException e) { // e.g. out of file descriptors: back off rather than spin
                try { Thread.sleep(200); } catch (InterruptedException ie) { return; }
            }
        }
    }

    /** PUSH_KEY + udid + "\n" registers; afterwards acks (1) and heartbeats (0) are read and ignored. */
    private void pushClient(Socket s) {
        String udid = null;
        try (s) {
            s.setSoTimeout(30_000);
            InputStream in = s.getInputStream();
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) != '\n'; line.append((char) c))
                if (c < 0 || line.length() > 1024) return;
            String l = line.toString().replace("\r", "");
            if (!l.startsWith(PUSH_KEY)) return;
            s.setSoTimeout(0);
            boolean waiting;
            synchronized (this) {
                udid = l.substring(PUSH_KEY.length());
                close(pushSockets.put(udid, s));
                Account a = byUdid.get(udid);
                waiting = a != null && !a.rows.isEmpty();
            }
            if (waiting) signal(s);
            while (in.read() >= 0) { /* ack or heartbeat */ }
        } catch (IOException ignored) { // the client went away
        } finally {
            if (udid != null) synchronized (this) { pushSockets.remove(udid, s); }
        }
    }

    private void wake(String udid) {
        Socket s;
        synchronized (this) { s = pushSockets.get(udid); }
        if (s != null) signal(s);
    }

    private static void signal(Socket s) {
        synchronized (s) {
            try { s.getOutputStream().write(200); } catch (IOException e) { close(s); }
        }
    }

    /** Form fields of a keyed call, after checking key = md5(raw values in order + private key). */
    static Map<String, String> signed(String body) throws Reply {
        for (Charset cs : List.of(UTF_8, ISO_8859_1)) { // UTF-8 as Android encodes; Latin-1 as a fallback
            Map<String, String> p = form(body, cs);
            StringBuilder raw = new StringBuilder();
            p.forEach((k, v) -> { if (!Set.of("key", "epoch", "author").contains(k)) raw.append(v); });
            if (md5(raw + PARAMS_PRIVATE_KEY).equalsIgnoreCase(p.getOrDefault("key", ""))) return p;
        }
        throw new Reply(403, "bad key");
    }

    static Map<String, String> form(String body, Charset cs) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : body.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), cs), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), cs));
        }
        return m;
    }

    static String md5(String s) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    static String req(Map<String, String> p, String k) throws Reply {
        if (p.get(k) == null) throw new Reply(400, "missing " + k);
        return p.get(k);
    }

    private Account account(String gid) throws Reply {
        if (!byGid.containsKey(gid)) throw new Reply(404, "no account " + gid);
        return byGid.get(gid);
    }

    /** The account whose username (any case) or number is token. */
    private Account owner(String token) {
        for (Account a : byGid.values())
            if (!a.name.isEmpty() && a.name.equalsIgnoreCase(token) || !a.number.isEmpty() && a.number.equals(token)) return a;
        return null;
    }

    private String info(Account a, boolean withPush) {
        return "{\"gid\":" + q(a.gid) + ",\"number\":" + q(a.number) + ",\"name\":" + q(a.name)
                + (withPush ? ",\"push\":" + q(pushHost) : "") + "}";
    }

    /** A server_time later than every one issued before, so unique even over the DST fall-back hour. */
    private String newTime() {
        long s = Math.max(System.currentTimeMillis() / 1000, lastSec + 1);
        String t;
        while ((t = TIME.format(Instant.ofEpochSecond(s).atZone(EASTERN))).compareTo(lastTime) <= 0) s++;
        lastSec = s;
        lastTime = t;
        return t;
    }

    static long epoch(String serverTime) {
        return LocalDateTime.parse(serverTime, TIME).atZone(EASTERN).toEpochSecond();
    }

    /** JSON string, ASCII only. */
    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static String array(Collection<String> items) {
        StringJoiner j = new StringJoiner(",", "[", "]");
        items.forEach(i -> j.add(q(i)));
        return j.toString();
    }

    /** Parses a JSON array of strings. */
    static List<String> strings(String s) throws Reply {
        List<String> out = new ArrayList<>();
        int i = skip(s, 0);
        if (at(s, i) != '[') throw new Reply(400, "not a JSON array");
        for (i = skip(s, i + 1); at(s, i) != ']'; i = skip(s, i)) {
            if (!out.isEmpty() && at(s, i) == ',') i = skip(s, i + 1);
            if (at(s, i++) != '"') throw new Reply(400, "expected a JSON string");
            StringBuilder b = new StringBuilder();
            for (char ch; (ch = at(s, i++)) != '"'; ) {
                if (ch != '\\') { b.append(ch); continue; }
                char e = at(s, i++);
                int k = "\"\\/bfnrt".indexOf(e);
                if (k >= 0) b.append("\"\\/\b\f\n\r\t".charAt(k));
                else if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else throw new Reply(400, "bad escape");
            }
            out.add(b.toString());
            if (at(s, i = skip(s, i)) != ',' && at(s, i) != ']') throw new Reply(400, "expected , or ]");
        }
        if (skip(s, i + 1) != s.length()) throw new Reply(400, "trailing characters");
        return out;
    }

    private static int skip(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private static char at(String s, int i) throws Reply {
        if (i < s.length()) return s.charAt(i);
        throw new Reply(400, "truncated JSON");
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name); t.setDaemon(true); return t;
    }

    private static void close(Closeable c) {
        try { if (c != null) c.close(); } catch (IOException ignored) { }
    }
}
