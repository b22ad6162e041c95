// Stand-in for the app's backend servers (GitHub issue #3): one HTTPS server that answers for every
// host the app calls, keeping real state in memory, seeded from seed.json.
//
// Run: java Server.java <server.p12> [port=443] [password=changeit] [seed=seed.json] [address=127.0.0.1]   (see start.sh)
// It tells hosts apart by the Host header and collapses "//" in paths. TLS ends in a small front (see front) that hands
// each request to a plain HttpServer on a free port of the same address.
//
//   api.travel-portal.example  GET  /main/login/{email}/{%-encoded password}
//   app.example                GET  /main/autoLogin/{auth_token}           (unknown/revoked token: HTTP 401)
//   mobile.bookingsystem.example POST /main/registerNotificationToken/fcm/{token}, GET /main/logout/  (Cookie PHPSESSID)
//   www.agencyportal.example   POST /scripts/chat.php  action=agentChatLoad|MarkMessagesSeen|SetMobileDnd|SendMessage|
//                                   AcceptRequest|ClearAlert|SendRequest|End   (phpSessId in the body)
//   crm.agencyportal.example   POST /ClientLeadForms/mobileGetForms|mobileProcess, /TasksMobile/{allTasks,getTaskFilters,
//                                   getTaskFormData,assignedAgents,syncEntities,createTask,updateTask,deleteTask,pinTask,
//                                   unpinTask,completeTask,incompleteTask,createorUpdateTaskComment,deleteTaskComment,
//                                   getTaskAttachment}   (agent_id + session_id [+ form_data JSON] in the body)
//   api.example                POST /main/receiveCalendarEvents/, GET /clients/getClientList/, /reservations/getReservationList/,
//                                   /main/getCalendar/, /main/updateSyncDate   (Cookie PHPSESSID; bad session: HTTP 401)
//   portal.example             GET  /main/mobileLoginAs/{session}/erez/{%-encoded path} (sets the cookie, redirects), /main/mobileIndex/,
//                                   /clients/add/, /clients/view/{id}, /reservations/view/{id}, /findacruise/, /cphub/, /additional/
//   www.portal.example, app.portal.example  GET any *.png (a generated one-colour image)
//   {agent website_url}        GET  /ClientLeadForms/offline/{formId}, /assets/leadform.css, /assets/leadform.js
// Logout ends the session and revokes the agent's auth token until the next password login.
// Business failures answer HTTP 200 with the field the app checks (result / success / status+error); only calls whose
// error listener reports back get a 401 (autoLogin, the api.example GETs, getTaskFormData, assignedAgents, syncEntities).
//
// Test hooks (not used by the app; form-encoded POST bodies, JSON answers):
//   any host  POST /stub/reset                 restore the seed and drop all sessions
//             POST /stub/agent  agent_id       -> {success, fcm_token, dnd}: what the server holds for the agent
//   www.agencyportal.example (the visitor's side of chat):
//     POST /visitor/arrive       agent_id, name, location, source   -> {success, sessionId}
//     POST /visitor/requestChat  sessionId  -> chat in status "request" + a "request" alert for the agent -> {success, chatId}
//     POST /visitor/accept       sessionId  -> accepts the agent's invitation (agentChatSendRequest): chat becomes "active"
//     POST /visitor/message      sessionId, message -> a "client" message in the visitor's active chat
//     POST /visitor/leave        sessionId  -> visitor gone, its open chat "ended" (a pending invitation: a "chatRequestFailure" alert)
// Status lines in a chat are messages of type "system"; accepting a request the visitor has left gives a
// "chatRequestAcceptFailure" alert.
import com.sun.net.httpserver.*;
import javax.net.ssl.*;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Server {
    static final ZoneId EASTERN = ZoneId.of("US/Eastern");
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final SecureRandom RANDOM = new SecureRandom();
    static final Object LOCK = new Object();
    // classification code -> [id key in a task, entity list, field(s) shown as the task's reference]
    static final Map<String, String[]> CLASSES = Map.of(
            "client", new String[]{"client_id", "clients", "first_name", "last_name"},
            "reservation", new String[]{"reservation_id", "reservations", "confirmation_number"},
            "group", new String[]{"group_id", "groups", "group_number"},
            "sales_op", new String[]{"sales_op_id", "sales_opportunities", "name"},
            "marketing_effort", new String[]{"marketing_effort_id", "marketing_efforts", "name"},
            "vendor_coop", new String[]{"vendor_coop_id", "vendor_coops", "vendor_name"});

    static Path seedFile;
    static Map<String, Object> st;                       // the store: seed lists, mutated by requests
    static final Map<String, Long> sessions = new HashMap<>();   // session id -> agent id
    static final Set<Long> revoked = new HashSet<>();            // agents whose auth token is revoked by logout
    static long nextId;

    public static void main(String[] a) throws Exception {
        String ks = a.length > 0 ? a[0] : "tls/server.p12";
        int port = a.length > 1 ? Integer.parseInt(a[1]) : 443;
        char[] pw = (a.length > 2 ? a[2] : "changeit").toCharArray();
        seedFile = Paths.get(a.length > 3 ? a[3] : "seed.json");
        String ip = a.length > 4 ? a[4] : "127.0.0.1";
        reset();
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { k.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(k, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpServer s = HttpServer.create(new InetSocketAddress(ip, 0), 0);
        s.createContext("/", Server::handle);
        s.setExecutor(Executors.newFixedThreadPool(8));
        s.start();
        ServerSocket tls = ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(ip));
        new Thread(() -> front(tls, s.getAddress())).start();
        System.out.println("LISTENING https://" + ip + ":" + port + " pid=" + ProcessHandle.current().pid());
    }

    // ---------------------------------------------------------------- plumbing

    /**
     * Ends TLS and passes each request on to the plain server. The JDK's HttpServer (17.0.21 on) refuses a request
     * target that starts with "//", and the app sends some (https://api.example//main/...), so the front collapses
     * those slashes. Each request goes on a connection of its own, with its Content-Length body.
     */
    static void front(ServerSocket tls, InetSocketAddress inner) {
        while (true) {
            try {
                Socket client = tls.accept();
                new Thread(() -> relay(client, inner)).start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static void relay(Socket client, InetSocketAddress inner) {
        try (client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            String line;
            while ((line = headLine(in)) != null && !line.isEmpty()) {
                StringBuilder head = new StringBuilder(line.replaceFirst(" /{2,}", " /")).append("\r\n");
                int length = 0;
                while (!(line = headLine(in)).isEmpty()) {
                    String name = line.toLowerCase();
                    if (name.startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                    if (!name.startsWith("connection:")) head.append(line).append("\r\n");
                }
                head.append("Connection: close\r\n\r\n");
                try (Socket server = new Socket(inner.getAddress(), inner.getPort())) {
                    server.getOutputStream().write(head.toString().getBytes(ISO_8859_1));
                    server.getOutputStream().write(in.readNBytes(length));
                    server.getInputStream().transferTo(client.getOutputStream());
                }
            }
        } catch (Exception ignored) {
            // the client went away
        }
    }

    /** One line of a request head without its line end, or null at the end of the stream. */
    static String headLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') line.write(c);
        return c == -1 && line.size() == 0 ? null : line.toString(ISO_8859_1);
    }

    record Req(HttpExchange ex, String host, String path, String body, Map<String, String> form) {
        String cookie(String name) {
            for (String c : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String part : c.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) return kv[1];
                }
            return "";
        }
    }

    static void handle(HttpExchange ex) {
        try (ex) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().toString().replaceAll("[?#].*", "").replaceAll("/{2,}", "/");   // not getRawPath: "//main/x" would parse as authority "main"
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            Req r = new Req(ex, host, path, body, form(body));
            synchronized (LOCK) { route(r); }
            System.out.println(ex.getRequestMethod() + " " + host + path + " -> " + ex.getResponseCode());
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8)); } catch (Exception ignored) { }
        }
    }

    static void route(Req r) throws IOException {
        String p = r.path;
        if (p.equals("/stub/reset")) { reset(); json(r, 200, obj("result", "success")); return; }
        if (p.equals("/stub/agent")) {
            Map<String, Object> a = agent(num(r.form.get("agent_id")));
            json(r, 200, a == null ? obj("success", false) : obj("success", true, "fcm_token", str(a.get("fcm_token")), "dnd", truthy(a.get("dnd"))));
            return;
        }
        switch (r.host) {
            case "api.travel-portal.example" -> { if (p.startsWith("/main/login/")) { login(r); return; } }
            case "app.example" -> { if (p.startsWith("/main/autoLogin/")) { autoLogin(r, seg(p, 2)); return; } }
            case "mobile.bookingsystem.example" -> {
                if (p.startsWith("/main/registerNotificationToken/fcm/")) { registerToken(r, seg(p, 3)); return; }
                if (p.matches("/main/logout/?")) { logout(r); return; }
            }
            case "www.agencyportal.example" -> {
                if (p.equals("/scripts/chat.php")) { chat(r); return; }
                if (p.startsWith("/visitor/")) { visitor(r, seg(p, 1)); return; }
            }
            case "crm.agencyportal.example" -> {
                if (p.startsWith("/TasksMobile/")) { tasks(r, seg(p, 1)); return; }
                if (p.startsWith("/ClientLeadForms/")) { leadForms(r, seg(p, 1)); return; }
            }
            case "api.example" -> { if (api(r, p)) return; }
            case "portal.example" -> { if (portal(r, p)) return; }
            case "www.portal.example", "app.portal.example" -> {
                if (p.endsWith(".png")) { send(r.ex, 200, "image/png", png(p.hashCode() & 0xFFFFFF)); return; }
            }
            default -> { if (website(r, p)) return; }
        }
        json(r, 404, obj("error", "Not found"));
    }

    /** The path segment at index i (0 = first segment), "" when absent. */
    static String seg(String path, int i) {
        String[] s = path.substring(1).split("/");
        return i < s.length ? s[i] : "";
    }

    static Map<String, String> form(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String part : body.split("&")) {      // Volley ends the body with '&'; chat.php bodies come unencoded
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            m.put(decode(i < 0 ? part : part.substring(0, i)), decode(i < 0 ? "" : part.substring(i + 1)));
        }
        return m;
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    static void json(Req r, int status, Object o) throws IOException {
        send(r.ex, status, "application/json; charset=utf-8", Json.write(o).getBytes(UTF_8));
    }

    static void html(Req r, String page) throws IOException {
        send(r.ex, 200, "text/html; charset=utf-8", page.getBytes(UTF_8));
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(String name) {
        return (List<Map<String, Object>>) st.computeIfAbsent(name, k -> new ArrayList<>());
    }

    static String str(Object o) {
        if (o instanceof Double d && d == Math.floor(d)) return String.valueOf(d.longValue());
        return o == null ? "" : String.valueOf(o);
    }

    static long num(Object o) {
        if (o instanceof Number n) return n.longValue();
        try { return Long.parseLong(str(o).trim()); } catch (NumberFormatException e) { return -1; }
    }

    static boolean truthy(Object o) {
        return o instanceof Boolean b ? b : Set.of("1", "true", "yes", "on").contains(str(o).toLowerCase());
    }

    static Map<String, Object> byId(String list, String key, Object id) {
        long n = num(id);
        return n < 0 ? null : list(list).stream().filter(e -> num(e.get(key)) == n).findFirst().orElse(null);
    }

    static List<Map<String, Object>> ofAgent(String list, long agentId) {
        return list(list).stream().filter(e -> num(e.get("agent_id")) == agentId).collect(Collectors.toList());
    }

    static String now() { return ZonedDateTime.now(EASTERN).format(DATE_TIME); }
    static String today() { return LocalDate.now().toString(); }
    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- seed

    @SuppressWarnings("unchecked")
    static void reset() throws IOException {
        st = (Map<String, Object>) resolve(Json.parse(Files.readString(seedFile)));
        sessions.clear();
        revoked.clear();
        nextId = 10001;
    }

    static final Pattern TOKEN = Pattern.compile("\\{(today|now|epoch)(?:([+-]\\d+)([mhd]?))?}");

    /** Replaces {today+N}, {now-N[m|h|d]} and {epoch-N[m|h|d]} in seed strings by dates relative to now. */
    @SuppressWarnings("unchecked")
    static Object resolve(Object o) {
        if (o instanceof Map<?, ?> m) ((Map<String, Object>) m).replaceAll((k, v) -> resolve(v));
        if (o instanceof List<?> l) ((List<Object>) l).replaceAll(Server::resolve);
        if (!(o instanceof String s)) return o;
        Matcher t = TOKEN.matcher(s);
        if (!t.matches()) return s;
        long n = t.group(2) == null ? 0 : Long.parseLong(t.group(2));
        if (t.group(1).equals("today")) return LocalDate.now().plusDays(n).toString();
        Duration d = switch (t.group(3)) { case "h" -> Duration.ofHours(n); case "d" -> Duration.ofDays(n); default -> Duration.ofMinutes(n); };
        ZonedDateTime when = ZonedDateTime.now(EASTERN).plus(d);
        return t.group(1).equals("now") ? when.format(DATE_TIME) : String.valueOf(when.toEpochSecond());
    }

    // ---------------------------------------------------------------- login / session (L1-L4, W1)

    static Map<String, Object> agent(long id) { return byId("agents", "agent_id", id); }

    static String agentName(Object id) {
        Map<String, Object> a = agent(num(id));
        return a == null ? "" : a.get("first_name") + " " + a.get("last_name");
    }

    static Map<String, Object> sessionAgent(String sid) {
        Long id = sessions.get(sid);
        return id == null ? null : agent(id);
    }

    /** The agent's live session, or a new one. */
    static String sessionFor(long agentId) {
        for (Map.Entry<String, Long> e : sessions.entrySet()) if (e.getValue() == agentId) return e.getKey();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 26; i++) b.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(RANDOM.nextInt(36)));
        sessions.put(b.toString(), agentId);
        return b.toString();
    }

    static Map<String, Object> loginInfo(Map<String, Object> a, String sid) {
        return obj("session_id", sid, "auth_token", str(a.get("auth_token")), "agent_first_name", str(a.get("first_name")),
                "agent_last_name", str(a.get("last_name")), "agent_id", str(a.get("agent_id")), "website_url", str(a.get("website_url")),
                "lead_form_pin", str(a.get("lead_form_pin")), "task_type", str(a.get("task_type")), "task_priority", str(a.get("task_priority")));
    }

    static void login(Req r) throws IOException {
        String email = seg(r.path, 2);
        String raw = seg(r.path, 3);                  // split before %-decoding: the password may hold %2F
        StringBuilder pw = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '%' && i + 2 < raw.length() && raw.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
                pw.append((char) Integer.parseInt(raw.substring(i + 1, i + 3), 16));
                i += 2;
            } else pw.append(c);
        }
        Map<String, Object> a = list("agents").stream().filter(x -> str(x.get("email")).equalsIgnoreCase(email)).findFirst().orElse(null);
        if (a == null || !str(a.get("password")).equals(pw.toString())) {
            json(r, 200, obj("result", "failure", "message", "Invalid email or password."));
            return;
        }
        revoked.remove(num(a.get("agent_id")));
        json(r, 200, obj("result", "success", "login_info", loginInfo(a, sessionFor(num(a.get("agent_id"))))));
    }

    static void autoLogin(Req r, String token) throws IOException {
        Map<String, Object> a = list("agents").stream().filter(x -> !token.isEmpty() && str(x.get("auth_token")).equals(token)).findFirst().orElse(null);
        if (a == null || revoked.contains(num(a.get("agent_id")))) {
            json(r, 401, obj("result", "failure", "message", "Unknown or expired auth token."));
            return;
        }
        long id = num(a.get("agent_id"));
        String sid = r.cookie("PHPSESSID");
        json(r, 200, obj("result", "success", "login_info", loginInfo(a, Objects.equals(sessions.get(sid), id) ? sid : sessionFor(id))));
    }

    static void registerToken(Req r, String token) throws IOException {
        Map<String, Object> a = sessionAgent(r.cookie("PHPSESSID"));
        if (a == null || token.isEmpty()) { json(r, 200, obj("result", "failure", "message", "Invalid session.")); return; }
        a.put("fcm_token", decode(token));
        json(r, 200, obj("result", "success"));
    }

    static void logout(Req r) throws IOException {
        Long id = sessions.remove(r.cookie("PHPSESSID"));
        if (id == null) { json(r, 200, obj("result", "failure", "message", "Invalid session.")); return; }
        revoked.add(id);
        json(r, 200, obj("result", "success"));
    }

    static boolean portal(Req r, String p) throws IOException {
        if (p.startsWith("/main/mobileLoginAs/")) {
            String sid = seg(p, 2), target = decode(seg(p, 4));
            if (sessionAgent(sid) == null || !seg(p, 3).equals("erez")) { html(r, expiredPage()); return true; }
            r.ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; Path=/; Secure");
            r.ex.getResponseHeaders().set("Location", "https://portal.example" + (target.startsWith("/") ? target : "/main/mobileIndex/"));
            send(r.ex, 302, "text/plain", new byte[0]);
            return true;
        }
        if (!p.matches("/main/mobileIndex/?")) return portalPage(r, p);
        Map<String, Object> a = sessionAgent(r.cookie("PHPSESSID"));
        if (a == null) { html(r, expiredPage()); return true; }
        long id = num(a.get("agent_id"));
        long open = visibleTasks(id).stream().filter(t -> !truthy(t.get("completed"))).count();
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Agent Portal</title></head><body>")
                .append("<h1>Welcome, ").append(esc(str(a.get("first_name")))).append("</h1><ul>");
        String[][] links = {{"clients", "Clients (" + ofAgent("clients", id).size() + ")"},
                {"reservations", "Reservations (" + ofAgent("reservations", id).size() + ")"}, {"calendar", "Calendar"},
                {"tasks", "Tasks (" + open + " open)"}, {"cphub", "CP Hub"}, {"findacruise", "Find a Cruise"},
                {"additional", "More"}, {"sync", "Sync now"}};
        for (String[] l : links) b.append("<li><a href=\"inapp://").append(l[0]).append("\">").append(esc(l[1])).append("</a></li>");
        html(r, b.append("</ul></body></html>").toString());
        return true;
    }

    static final Map<String, String> SECTIONS = Map.of("/clients/add/", "Add Client", "/findacruise/", "Find a Cruise",
            "/cphub/", "CP Hub", "/additional/", "Additional Sections");

    /** The pages the app's portal screens open: a section's title, or one client or reservation of the session's agent. */
    static boolean portalPage(Req r, String p) throws IOException {
        Matcher m = Pattern.compile("/(clients|reservations)/view/(\\d+)/?").matcher(p);
        boolean record = m.matches();
        if (!record && !SECTIONS.containsKey(p)) return false;
        Map<String, Object> a = sessionAgent(r.cookie("PHPSESSID"));
        if (a == null) { html(r, expiredPage()); return true; }
        Map<String, Object> e = record ? byId(m.group(1), "id", m.group(2)) : null;
        if (record && (e == null || num(e.get("agent_id")) != num(a.get("agent_id")))) return false;
        String title = record ? e.get("first_name") + " " + e.get("last_name") : SECTIONS.get(p);
        String info = !record ? "" : m.group(1).equals("clients") ? str(e.get("email")) + " " + str(e.get("phone_number"))
                : str(e.get("confirmation_number")) + " " + str(e.get("departure_date")) + " " + str(e.get("vendor"));
        html(r, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Agent Portal</title></head><body><h1>" + esc(title)
                + "</h1><p>" + esc(info) + "</p></body></html>");
        return true;
    }

    static String expiredPage() {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Agent Portal</title></head><body>"
                + "<p>Your session has expired.</p><p><a href=\"inapp://sync\">Sign in again</a></p></body></html>";
    }

    // ---------------------------------------------------------------- chat (C1-C8) and the visitor's side

    static Map<String, Object> chatOf(long agentId, Object chatId) {
        Map<String, Object> c = byId("chats", "chatId", chatId);
        return c != null && num(c.get("agent_id")) == agentId ? c : null;
    }

    @SuppressWarnings("unchecked")
    static void addMessage(Map<String, Object> chat, String type, String name, String text) {
        String at = now();
        ((List<Object>) chat.computeIfAbsent("messages", k -> new ArrayList<>()))
                .add(obj("type", type, "name", name, "created", at, "message", esc(text).replace("\n", "<br>")));
        chat.put("lastActivity", at);
        if (type.equals("client")) chat.put("unseenCount", num(chat.get("unseenCount")) + 1);
    }

    static void dropAlerts(Object chatId) {
        list("alerts").removeIf(al -> al.get("data") instanceof Map<?, ?> d && num(d.get("chatId")) == num(chatId));
    }

    @SuppressWarnings("unchecked")
    static String lastActivity(Map<String, Object> c) {
        List<Map<String, Object>> m = (List<Map<String, Object>>) c.getOrDefault("messages", List.of());
        return m.isEmpty() ? str(c.get("lastActivity")) : str(m.get(m.size() - 1).get("created"));
    }

    static void chat(Req r) throws IOException {
        Map<String, String> f = r.form;
        Map<String, Object> a = sessionAgent(f.getOrDefault("phpSessId", ""));
        if (a == null) { json(r, 200, obj("success", false, "error", "Invalid session.")); return; }
        long id = num(a.get("agent_id"));
        String first = str(a.get("first_name"));
        Map<String, Object> c = chatOf(id, f.get("chatId"));
        boolean ok = true;
        Map<String, Object> out = obj("success", true);
        switch (f.getOrDefault("action", "")) {
            case "agentChatLoad" -> {
                List<Object> chats = ofAgent("chats", id).stream().sorted(Comparator.comparing(Server::lastActivity).reversed())
                        .map(ch -> obj("chatId", num(ch.get("chatId")), "chatStatus", str(ch.get("chatStatus")), "clientName", str(ch.get("clientName")),
                                "unseenCount", num(ch.get("unseenCount")), "lastActivity", lastActivity(ch), "messages", ch.getOrDefault("messages", List.of())))
                        .collect(Collectors.toList());
                List<Object> visitors = ofAgent("visitors", id).stream()
                        .map(v -> obj("sessionId", str(v.get("sessionId")), "chatId", v.get("chatId") == null ? "null" : str(v.get("chatId")),
                                "clientName", str(v.get("clientName")), "location", str(v.get("location")), "source", str(v.get("source")),
                                "onlineSince", str(v.get("onlineSince"))))
                        .collect(Collectors.toList());
                Object alert = ofAgent("alerts", id).stream().findFirst()
                        .map(al -> (Object) obj("chatAlertId", num(al.get("chatAlertId")), "type", al.get("type"), "title", al.get("title"),
                                "message", al.get("message"), "data", al.get("data"))).orElse(new LinkedHashMap<>());
                out.putAll(obj("chats", chats, "visitors", visitors, "dnd", truthy(a.get("dnd")), "alert", alert));
            }
            case "agentChatMarkMessagesSeen" -> { if (ok = c != null) c.put("unseenCount", 0); }
            case "agentChatSetMobileDnd" -> a.put("dnd", truthy(f.get("mobileChatDnd")));
            case "agentChatSendMessage" -> {
                String msg = f.getOrDefault("message", "");
                if (ok = c != null && "active".equals(c.get("chatStatus")) && !msg.isBlank()) addMessage(c, "agent", first, msg);
            }
            case "agentChatAcceptRequest" -> {
                if (ok = c != null && "request".equals(c.get("chatStatus")) && "visitor".equals(c.get("by"))) {
                    c.put("chatStatus", "active");
                    addMessage(c, "system", first, first + " joined the chat.");
                    dropAlerts(c.get("chatId"));
                } else if (c != null && "visitor".equals(c.get("by")) && "ended".equals(c.get("chatStatus")))    // the visitor left first
                    alert(id, "chatRequestAcceptFailure", "Chat Unavailable", c.get("clientName") + " is no longer waiting to chat.", c);
            }
            case "agentChatClearAlert" -> {
                Map<String, Object> al = byId("alerts", "chatAlertId", f.get("chatAlertId"));
                if (ok = al != null && num(al.get("agent_id")) == id) {
                    list("alerts").remove(al);
                    Map<String, Object> req = al.get("data") instanceof Map<?, ?> d ? chatOf(id, d.get("chatId")) : null;
                    if ("request".equals(al.get("type")) && req != null && "request".equals(req.get("chatStatus"))) {
                        req.put("chatStatus", "ended");        // the request was declined
                        addMessage(req, "system", first, first + " declined the chat request.");
                    }
                }
            }
            case "agentChatSendRequest" -> {
                Map<String, Object> v = ofAgent("visitors", id).stream().filter(x -> str(x.get("sessionId")).equals(f.get("sessionId"))).findFirst().orElse(null);
                if (ok = v != null && !openChat(v)) {
                    Map<String, Object> ch = newChat(id, v, "agent");
                    out.put("chatId", num(ch.get("chatId")));
                }
            }
            case "agentChatEnd" -> {
                if (ok = c != null) {
                    if ("true".equals(f.get("close"))) {
                        list("chats").remove(c);
                        dropAlerts(c.get("chatId"));
                        list("visitors").forEach(v -> { if (num(v.get("chatId")) == num(c.get("chatId"))) v.put("chatId", null); });
                    } else if (!"ended".equals(c.get("chatStatus"))) {
                        c.put("chatStatus", "ended");
                        addMessage(c, "system", first, first + " ended the chat.");
                        dropAlerts(c.get("chatId"));
                    }
                }
            }
            default -> ok = false;
        }
        json(r, 200, ok ? out : obj("success", false));
    }

    static void alert(long agentId, String type, String title, String message, Map<String, Object> chat) {
        list("alerts").add(obj("chatAlertId", nextId++, "agent_id", agentId, "type", type, "title", title, "message", message,
                "data", obj("chatId", chat.get("chatId"), "clientName", chat.get("clientName"))));
    }

    static boolean openChat(Map<String, Object> v) {
        Map<String, Object> c = byId("chats", "chatId", v.get("chatId"));
        return c != null && !"ended".equals(c.get("chatStatus"));
    }

    static Map<String, Object> newChat(long agentId, Map<String, Object> v, String by) {
        Map<String, Object> ch = obj("chatId", nextId++, "agent_id", agentId, "visitor", v.get("sessionId"), "by", by, "chatStatus", "request",
                "clientName", str(v.get("clientName")), "unseenCount", 0L, "lastActivity", now(), "messages", new ArrayList<>());
        list("chats").add(ch);
        v.put("chatId", ch.get("chatId"));
        return ch;
    }

    static void visitor(Req r, String action) throws IOException {
        Map<String, String> f = r.form;
        if (action.equals("arrive")) {
            Map<String, Object> a = agent(num(f.get("agent_id")));
            if (a == null) { json(r, 200, obj("success", false, "error", "Unknown agent.")); return; }
            String sid = "v" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
            list("visitors").add(obj("sessionId", sid, "agent_id", a.get("agent_id"), "clientName", f.getOrDefault("name", "Visitor"),
                    "location", f.getOrDefault("location", ""), "source", f.getOrDefault("source", ""),
                    "onlineSince", String.valueOf(Instant.now().getEpochSecond()), "chatId", null));
            json(r, 200, obj("success", true, "sessionId", sid));
            return;
        }
        Map<String, Object> v = list("visitors").stream().filter(x -> str(x.get("sessionId")).equals(f.get("sessionId"))).findFirst().orElse(null);
        if (v == null) { json(r, 200, obj("success", false, "error", "Unknown visitor.")); return; }
        long agentId = num(v.get("agent_id"));
        String name = str(v.get("clientName"));
        Map<String, Object> c = openChat(v) ? byId("chats", "chatId", v.get("chatId")) : null;
        Map<String, Object> out = obj("success", true);
        boolean ok = true;
        switch (action) {
            case "requestChat" -> {
                if (ok = c == null && !truthy(agent(agentId).get("dnd"))) {
                    Map<String, Object> ch = newChat(agentId, v, "visitor");
                    alert(agentId, "request", "Chat Request", name + " would like to chat with you.", ch);
                    out.put("chatId", ch.get("chatId"));
                }
            }
            case "accept" -> {
                if (ok = c != null && "request".equals(c.get("chatStatus")) && "agent".equals(c.get("by"))) {
                    c.put("chatStatus", "active");
                    addMessage(c, "system", name, name + " joined the chat.");
                }
            }
            case "message" -> {
                String msg = f.getOrDefault("message", "");
                if (ok = c != null && "active".equals(c.get("chatStatus")) && !msg.isBlank()) addMessage(c, "client", name, msg);
            }
            case "leave" -> {
                list("visitors").remove(v);
                if (c != null) {
                    boolean invited = "request".equals(c.get("chatStatus")) && "agent".equals(c.get("by"));
                    c.put("chatStatus", "ended");
                    addMessage(c, "system", name, name + " has left the chat.");
                    dropAlerts(c.get("chatId"));
                    if (invited)        // left before accepting the agent's invitation
                        alert(agentId, "chatRequestFailure", "Chat Request Failed", name + " left before accepting your chat request.", c);
                }
            }
            default -> ok = false;
        }
        json(r, 200, ok ? out : obj("success", false));
    }

    // ---------------------------------------------------------------- crm: tasks (T1-T15)

    /** The agent named by agent_id when session_id is that agent's live session, else null. */
    static Map<String, Object> crmAgent(Map<String, String> f) {
        Long id = sessions.get(f.getOrDefault("session_id", ""));
        return id != null && id == num(f.get("agent_id")) ? agent(id) : null;
    }

    static List<Map<String, Object>> visibleTasks(long agentId) {
        return list("tasks").stream().filter(t -> num(t.get("agent_id")) == agentId || num(t.get("created_by")) == agentId)
                .sorted(Comparator.comparing((Map<String, Object> t) -> str(t.get("due_date"))).thenComparing(t -> num(t.get("id"))))
                .collect(Collectors.toList());
    }

    static String reference(Map<String, Object> t) {
        String[] c = CLASSES.get(str(t.get("classification")));
        Map<String, Object> e = c == null ? null : byId(c[1], "id", t.get(c[0]));
        if (e == null) return "N/A";
        return c.length > 3 ? e.get(c[2]) + " " + e.get(c[3]) : str(e.get(c[2]));
    }

    static Map<String, Object> taskJson(Map<String, Object> t) {
        Object id = t.get("id");
        List<Object> comments = list("comments").stream().filter(c -> num(c.get("task_id")) == num(id))
                .map(c -> obj("id", str(c.get("id")), "comment", str(c.get("comment")), "created_date", str(c.get("created_date")),
                        "agent_id", str(c.get("agent_id")), "agent_photo", "/images/agents/" + num(c.get("agent_id")) + ".png",
                        "agent_name", agentName(c.get("agent_id"))))
                .collect(Collectors.toList());
        List<Object> files = list("attachments").stream().filter(x -> num(x.get("task_id")) == num(id))
                .map(x -> obj("id", str(x.get("id")), "agent_id", str(x.get("agent_id")), "file_name", str(x.get("file_name")),
                        "file_type", str(x.get("file_type"))))
                .collect(Collectors.toList());
        Map<String, Object> o = obj("id", str(id), "name", str(t.get("name")), "description", str(t.get("description")),
                "type", str(t.get("type")), "priority", str(t.get("priority")), "classification", str(t.get("classification")),
                "travel_type", str(t.get("travel_type")), "due_date", str(t.get("due_date")), "reference", reference(t),
                "assigned_agent", agentName(t.get("agent_id")), "pinned", truthy(t.get("pinned")), "task_comments", comments, "task_attachments", files);
        if (truthy(t.get("completed"))) o.put("completed_date", str(t.get("completed_date")));
        return o;
    }

    static Map<String, Object> allTasks(long agentId) {
        LocalDate today = LocalDate.now(), sunday = today.with(DayOfWeek.SUNDAY);
        Map<String, List<Object>> b = new LinkedHashMap<>();
        for (String k : List.of("pinned", "today", "upcoming", "past_due", "this_week", "this_month", "completed")) b.put(k, new ArrayList<>());
        for (Map<String, Object> t : visibleTasks(agentId)) {
            Map<String, Object> j = taskJson(t);
            if (truthy(t.get("completed"))) { b.get("completed").add(j); continue; }
            if (truthy(t.get("pinned"))) b.get("pinned").add(j);
            LocalDate due = LocalDate.parse(str(t.get("due_date")));
            if (due.isBefore(today)) b.get("past_due").add(j);
            if (due.isEqual(today)) b.get("today").add(j);
            if (due.isAfter(today)) b.get("upcoming").add(j);
            if (!due.isBefore(today) && !due.isAfter(sunday)) b.get("this_week").add(j);
            if (!due.isBefore(today) && due.getMonth() == today.getMonth() && due.getYear() == today.getYear()) b.get("this_month").add(j);
        }
        b.get("completed").sort(Comparator.comparing(j -> str(((Map<?, ?>) j).get("completed_date"))).reversed());
        return new LinkedHashMap<>(b);
    }

    static List<Object> taskFilters(long agentId) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> f : ofAgent("filters", agentId)) {
            Map<?, ?> crit = f.get("criteria") instanceof Map<?, ?> m ? m : Map.of();
            List<Object> tasks = visibleTasks(agentId).stream()
                    .filter(t -> truthy(f.get("include_completed")) || !truthy(t.get("completed")))
                    .filter(t -> crit.entrySet().stream().allMatch(e -> str(t.get(str(e.getKey()))).equalsIgnoreCase(str(e.getValue()))))
                    .map(Server::taskJson).collect(Collectors.toList());
            out.add(obj("id", str(f.get("id")), "name", str(f.get("name")), "description", str(f.get("description")), "color", str(f.get("color")),
                    "on_dashboard", str(f.get("on_dashboard")), "include_completed", str(f.get("include_completed")),
                    "tasks_count", String.valueOf(tasks.size()), "tasks", tasks));
        }
        return out;
    }

    /** A label of a {key: label} map matched by key or label, ignoring case, "_" and spaces; null when none. */
    static String lookup(Object map, String value, boolean wantKey) {
        String v = value.trim().toLowerCase().replace('_', ' ');
        if (map instanceof Map<?, ?> m) for (Map.Entry<?, ?> e : m.entrySet())
            if (str(e.getKey()).toLowerCase().replace('_', ' ').equals(v) || str(e.getValue()).toLowerCase().equals(v))
                return str(wantKey ? e.getKey() : e.getValue());
        if (map instanceof List<?> l) for (Object o : l) if (str(o).toLowerCase().equals(v)) return str(o);
        return null;
    }

    /** Applies createTask / updateTask fields to t; returns an error message or null. */
    static String applyTask(Map<String, Object> t, Map<String, Object> fd, boolean create, long agentId) {
        Map<?, ?> fdata = (Map<?, ?>) st.get("task_form_data");
        String name = str(fd.get("name")).trim();
        if (create || fd.containsKey("name")) { if (name.isEmpty()) return "Task name is required."; t.put("name", name); }
        if (create || fd.containsKey("type")) {
            String type = lookup(fdata.get("types"), str(fd.get("type")), false);
            if (type == null) return "Please choose a valid task type.";
            t.put("type", type);
        }
        if (create || fd.containsKey("priority")) {
            String p = lookup(fdata.get("priorities"), str(fd.get("priority")), false);
            if (p == null) return "Please choose a valid priority.";
            t.put("priority", p.toLowerCase());
        }
        if (create || fd.containsKey("description")) t.put("description", str(fd.get("description")));
        String assignee = str(fd.get("agent_id"));
        if (!assignee.isEmpty() && agent(num(assignee)) == null) return "Please choose a valid assigned agent.";
        if (!assignee.isEmpty()) t.put("agent_id", num(assignee));
        else if (create) t.put("agent_id", agentId);
        if (create || fd.containsKey("due_date")) {
            try { t.put("due_date", LocalDate.parse(str(fd.get("due_date"))).toString()); }
            catch (Exception e) { return "Please choose a valid due date."; }
        }
        if (create || fd.containsKey("pinned")) t.put("pinned", truthy(fd.get("pinned")));
        String cls = str(fd.get("classification")).trim();
        if (cls.isEmpty() && !create) return null;        // updateTask always sends "": keep the task's link
        String code = cls.isEmpty() ? "" : CLASSES.containsKey(cls.toLowerCase()) ? cls.toLowerCase() : lookup(fdata.get("classifications"), cls, true);
        if (code == null) return "Please choose a valid classification.";
        CLASSES.values().forEach(c -> t.remove(c[0]));
        t.put("classification", code);
        t.put("travel_type", "");
        if (code.isEmpty()) return null;
        String[] c = CLASSES.get(code);
        Map<String, Object> e = byId(c[1], "id", fd.get(c[0]));
        if (e == null) return "Please choose a " + lookup(fdata.get("classifications"), code, false) + ".";
        t.put(c[0], num(e.get("id")));
        if (code.equals("reservation")) {
            String tt = str(fd.get("travel_type")).isEmpty() ? "" : lookup(fdata.get("travel_types"), str(fd.get("travel_type")), true);
            if (tt == null) return "Please choose a valid travel type.";
            t.put("travel_type", tt);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static void tasks(Req r, String action) throws IOException {
        Map<String, Object> a = crmAgent(r.form);
        if (a == null) {       // these three have error listeners that report back; the rest only read the body
            json(r, Set.of("getTaskFormData", "assignedAgents", "syncEntities").contains(action) ? 401 : 200, obj("status", "error", "error", "Invalid session."));
            return;
        }
        long id = num(a.get("agent_id"));
        Map<String, Object> fd;
        try {
            String raw = r.form.getOrDefault("form_data", "");
            Object parsed = raw.isBlank() ? Map.of() : Json.parse(raw);
            fd = parsed instanceof Map ? (Map<String, Object>) parsed : Map.of();
        } catch (RuntimeException e) {
            json(r, 200, obj("status", "error", "error", "Invalid form data."));
            return;
        }
        Map<String, Object> task = visibleTasks(id).stream().filter(t -> num(t.get("id")) == num(fd.get("task_id"))).findFirst().orElse(null);
        String error = null;
        Map<String, Object> ok = obj("status", "success");
        switch (action) {
            case "allTasks" -> { json(r, 200, allTasks(id)); return; }
            case "getTaskFilters" -> { json(r, 200, taskFilters(id)); return; }
            case "getTaskFormData" -> { json(r, 200, st.get("task_form_data")); return; }
            case "assignedAgents" -> {
                json(r, 200, list("agents").stream().map(x -> obj("agent_id", num(x.get("agent_id")), "agent_name", agentName(x.get("agent_id"))))
                        .collect(Collectors.toList()));
                return;
            }
            case "syncEntities" -> {
                json(r, 200, obj("groups", ofAgent("groups", id), "sales_opportunities", ofAgent("sales_opportunities", id),
                        "marketing_efforts", ofAgent("marketing_efforts", id), "vendor_coops", ofAgent("vendor_coops", id)));
                return;
            }
            case "createTask" -> {
                Map<String, Object> t = obj("id", nextId, "created_by", id, "completed", false, "completed_date", "");
                if ((error = applyTask(t, fd, true, id)) == null) {
                    list("tasks").add(t);
                    ok.put("task_id", nextId++);
                }
            }
            case "updateTask" -> error = task == null ? "Task not found." : applyTask(task, fd, false, id);
            case "deleteTask", "pinTask", "unpinTask", "completeTask", "incompleteTask" -> {
                if (task == null) error = "Task not found.";
                else switch (action) {
                    case "deleteTask" -> {
                        list("tasks").remove(task);
                        list("comments").removeIf(c -> num(c.get("task_id")) == num(task.get("id")));
                        list("attachments").removeIf(c -> num(c.get("task_id")) == num(task.get("id")));
                    }
                    case "pinTask", "unpinTask" -> task.put("pinned", action.equals("pinTask"));
                    default -> {
                        task.put("completed", action.equals("completeTask"));
                        task.put("completed_date", action.equals("completeTask") ? today() : "");
                    }
                }
            }
            case "createorUpdateTaskComment", "deleteTaskComment" -> {
                Map<String, Object> c = byId("comments", "id", fd.get("task_comment_id"));
                String text = str(fd.get("comment")).trim();
                if (task == null) error = "Task not found.";
                else if (fd.get("task_comment_id") != null && (c == null || num(c.get("task_id")) != num(task.get("id")))) error = "Comment not found.";
                else if (c != null && num(c.get("agent_id")) != id) error = "You do not have access to this comment";
                else if (action.equals("deleteTaskComment")) { if (c == null) error = "Comment not found."; else list("comments").remove(c); }
                else if (text.isEmpty()) error = "Comment is required.";
                else if (c != null) c.put("comment", text);
                else {
                    list("comments").add(obj("id", nextId, "task_id", num(task.get("id")), "agent_id", id, "comment", text, "created_date", now()));
                    ok.put("task_comment_id", nextId++);
                }
            }
            case "getTaskAttachment" -> {
                Map<String, Object> x = byId("attachments", "id", fd.get("task_attachment_id"));
                if (task == null || x == null || num(x.get("task_id")) != num(task.get("id"))) error = "Attachment not found.";
                else ok.putAll(obj("file_name", str(x.get("file_name")),
                        "file_contents", Base64.getEncoder().encodeToString(str(x.get("content")).getBytes(UTF_8))));
            }
            default -> { json(r, 404, obj("status", "error", "error", "Not found")); return; }
        }
        json(r, 200, error == null ? ok : obj("status", "error", "error", error));
    }

    // ---------------------------------------------------------------- lead forms (F1-F4)

    @SuppressWarnings("unchecked")
    static void leadForms(Req r, String action) throws IOException {
        Map<String, Object> a = crmAgent(r.form);
        long id = a == null ? -1 : num(a.get("agent_id"));
        if (action.equals("mobileGetForms")) {
            if (a == null) { json(r, 200, obj("success", false, "error", "Invalid session.")); return; }
            Map<String, Object> forms = new LinkedHashMap<>();
            ofAgent("lead_forms", id).forEach(f -> forms.put(str(f.get("id")), str(f.get("title"))));
            json(r, 200, forms.isEmpty() ? obj() : obj("forms", forms));
            return;
        }
        if (!action.equals("mobileProcess")) { json(r, 404, obj("error", "Not found")); return; }
        if (a == null) { json(r, 200, obj("success", "Invalid session.")); return; }
        Object rows;
        try { rows = Json.parse(r.form.getOrDefault("form_data", "")); } catch (RuntimeException e) { rows = null; }
        if (!(rows instanceof List<?> l)) { json(r, 200, obj("success", "Invalid form data.")); return; }
        List<Object> failures = new ArrayList<>();
        for (Object o : l) {
            Map<String, Object> row = o instanceof Map ? (Map<String, Object>) o : Map.of();
            Map<String, Object> form = byId("lead_forms", "id", row.get("form_id"));
            String first = str(row.get("first_name")).trim(), last = str(row.get("last_name")).trim(), email = str(row.get("email")).trim();
            if (form == null || num(form.get("agent_id")) != id || first.isEmpty() || last.isEmpty() || !email.contains("@")) {
                failures.add(obj("first_name", first, "last_name", last, "email", email));
                continue;
            }
            String phone = str(row.getOrDefault("phone", row.get("phone_number"))).trim();
            list("clients").add(obj("id", nextId++, "agent_id", id, "first_name", first, "last_name", last, "email", email,
                    "phone_number", phone, "lead_form_id", num(form.get("id")), "lead_data", row));
        }
        Map<String, Object> out = obj("success", "Form successfully submitted.");
        if (!failures.isEmpty()) out.put("failures", failures);
        json(r, 200, out);
    }

    @SuppressWarnings("unchecked")
    static boolean website(Req r, String p) throws IOException {
        if (list("agents").stream().noneMatch(a -> str(a.get("website_url")).equalsIgnoreCase(r.host))) return false;
        if (p.equals("/assets/leadform.css")) { send(r.ex, 200, "text/css; charset=utf-8", CSS.getBytes(UTF_8)); return true; }
        if (p.equals("/assets/leadform.js")) { send(r.ex, 200, "application/javascript; charset=utf-8", JS.getBytes(UTF_8)); return true; }
        Map<String, Object> form = p.startsWith("/ClientLeadForms/offline/") ? byId("lead_forms", "id", seg(p, 2)) : null;
        if (form == null) return false;
        String h = r.host;
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><base href=\"https://" + h + "/\">")
                .append("<title>").append(esc(str(form.get("title")))).append("</title>\n")
                .append("<link rel=\"stylesheet\" href=\"//").append(h).append("/assets/leadform.css\">\n")
                .append("<script src=\"//").append(h).append("/assets/leadform.js\"></script></head>\n<body>\n")
                .append("<div class=\"col-sm-12 site-header\">").append(esc(agentName(form.get("agent_id")))).append(" &middot; Travel Advisor</div>\n")
                .append("<div class=\"container\"><form id=\"clientlead-form\" onsubmit=\"return submitLead(event)\">\n<h2>").append(esc(str(form.get("title")))).append("</h2>\n");
        for (Map<String, Object> f : (List<Map<String, Object>>) form.get("fields")) {
            String name = str(f.get("name")), fid = "clientlead-" + name, label = esc(str(f.get("label")));
            b.append("<div class=\"form-group\">");
            switch (str(f.get("type"))) {
                case "checkbox" -> b.append("<label><input type=\"checkbox\" class=\"inline-checkbox\" id=\"").append(fid)
                        .append("\" name=\"").append(name).append("\" value=\"1\"> ").append(label).append("</label>");
                case "multi" -> {
                    b.append("<label for=\"").append(fid).append("\">").append(label).append("</label><select multiple class=\"form-control\" id=\"")
                            .append(fid).append("\" name=\"").append(name).append("[]\">");
                    for (Object o : (List<Object>) f.get("options")) b.append("<option value=\"").append(esc(str(o))).append("\">").append(esc(str(o))).append("</option>");
                    b.append("</select>");
                }
                case "textarea" -> b.append("<label for=\"").append(fid).append("\">").append(label).append("</label><textarea class=\"form-control\" id=\"")
                        .append(fid).append("\" name=\"").append(name).append("\"></textarea>");
                default -> b.append("<label for=\"").append(fid).append("\">").append(label).append("</label><input type=\"")
                        .append(f.get("type") == null ? "text" : str(f.get("type"))).append("\" class=\"form-control\" id=\"").append(fid)
                        .append("\" name=\"").append(name).append("\">");
            }
            b.append("</div>\n");
        }
        b.append("<button type=\"submit\" class=\"btn\">Submit</button></form></div>\n")
                .append("<script>function submitLead(e) { if (e) e.preventDefault(); ")
                .append("window.appInterface.postMessage(JSON.stringify(clientLeadData())); return false; }</script>\n</body></html>\n");
        html(r, b.toString());
        return true;
    }

    static final String CSS = """
            body { font-family: sans-serif; margin: 0; color: #222; }
            .site-header { background: #1565c0; color: #fff; padding: 12px; }
            .container { padding: 12px; }
            .form-group { margin-bottom: 12px; }
            .form-control { display: block; width: 100%; padding: 6px; box-sizing: border-box; }
            .btn { background: #1565c0; color: #fff; border: 0; padding: 10px 24px; }
            """;

    static final String JS = """
            /* Lead form helpers: $(selector).val() as the app reads fields, and the form's data as one object. */
            if (!window.$) window.$ = function (sel) {
              var el = document.querySelector(sel);
              return { val: function () {
                if (!el) return null;
                if (!el.multiple) return el.value;
                var v = [];
                for (var i = 0; i < el.options.length; i++) if (el.options[i].selected) v.push(el.options[i].value);
                return v;
              } };
            };
            function clientLeadData() {
              var data = {}, els = document.querySelectorAll('.form-control, .inline-checkbox');
              for (var i = 0; i < els.length; i++) {
                var el = els[i];
                data[el.id.replace('clientlead-', '')] = el.classList.contains('inline-checkbox') ? (el.checked ? '1' : '0') : $('#' + el.id).val();
              }
              return data;
            }
            """;

    // ---------------------------------------------------------------- api.example: calendar, clients, reservations (K1-K5)

    @SuppressWarnings("unchecked")
    static boolean api(Req r, String p) throws IOException {
        Set<String> known = Set.of("/main/receiveCalendarEvents/", "/clients/getClientList/", "/reservations/getReservationList/",
                "/main/getCalendar/", "/main/updateSyncDate");
        if (!known.contains(p) && !known.contains(p + "/") && !known.contains(p.replaceAll("/$", ""))) return false;
        Map<String, Object> a = sessionAgent(r.cookie("PHPSESSID"));
        boolean post = p.startsWith("/main/receiveCalendarEvents");
        if (a == null) { json(r, post ? 200 : 401, obj("result", "failure", "message", "Invalid session.")); return true; }
        long id = num(a.get("agent_id"));
        if (post) {
            Object events;
            try { events = Json.parse(r.body); } catch (RuntimeException e) { events = null; }
            if (!(events instanceof List<?> l) || !l.stream().allMatch(o -> o instanceof Map)) {
                json(r, 200, obj("result", "failure", "message", "Invalid payload."));
                return true;
            }
            for (Object o : l) {
                Map<String, Object> e = (Map<String, Object>) o;
                String action = str(e.get("action"));
                Map<String, Object> ev = byId("calendar", "model_id", e.get("event_id"));
                if (ev != null && (num(ev.get("agent_id")) != id || num(ev.get("calendar_id")) != 13)) ev = null;   // only the agent's own calendar
                if (action.equals("delete")) { if (ev != null) list("calendar").remove(ev); continue; }
                if (action.equals("insert")) {
                    ev = obj("model_id", nextId++, "agent_id", id, "calendar_id", 13L, "event_type", "Personal", "calendar_color", "#009900");
                    list("calendar").add(ev);
                }
                if (ev == null) continue;
                String date = str(e.get("date")), start = str(e.get("start_time")), end = str(e.get("end_time"));
                ev.put("title", str(e.get("title")));
                ev.put("note", str(e.get("note")));
                ev.put("event_date", date.length() >= 10 ? date.substring(0, 10) : date);
                ev.put("event_start_time", start.length() >= 19 ? start.substring(11, 19) : "");
                ev.put("event_end_time", end.length() >= 19 ? end.substring(11, 19) : "");
            }
            json(r, 200, obj("result", "success"));
        } else if (p.startsWith("/clients/")) {
            json(r, 200, ofAgent("clients", id).stream().map(c -> obj("id", str(c.get("id")), "first_name", str(c.get("first_name")),
                    "last_name", str(c.get("last_name")), "full_name", c.get("first_name") + " " + c.get("last_name"),
                    "email", str(c.get("email")), "phone_number", str(c.get("phone_number")))).collect(Collectors.toList()));
        } else if (p.startsWith("/reservations/")) {
            json(r, 200, ofAgent("reservations", id).stream().map(x -> obj("id", str(x.get("id")), "confirmation_number", str(x.get("confirmation_number")),
                    "first_name", str(x.get("first_name")), "last_name", str(x.get("last_name")), "departure_date", str(x.get("departure_date")),
                    "vendor", str(x.get("vendor")))).collect(Collectors.toList()));
        } else if (p.startsWith("/main/getCalendar")) {
            json(r, 200, ofAgent("calendar", id).stream().map(e -> obj("title", str(e.get("title")), "note", str(e.get("note")),
                    "event_date", str(e.get("event_date")), "event_start_time", str(e.get("event_start_time")), "event_end_time", str(e.get("event_end_time")),
                    "calendar_id", num(e.get("calendar_id")), "model_id", str(e.get("model_id")), "event_type", str(e.get("event_type")),
                    "calendar_color", str(e.get("calendar_color")))).collect(Collectors.toList()));
        } else {
            a.put("last_sync", now());
            json(r, 200, obj("result", "success"));
        }
        return true;
    }

    // ---------------------------------------------------------------- images (I1, I2)

    /** A 16x16 PNG of one colour. */
    static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < 16; y++) {
            pixels.write(0);
            for (int x = 0; x < 16; x++) { pixels.write(rgb >> 16); pixels.write(rgb >> 8); pixels.write(rgb); }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) { z.write(pixels.toByteArray()); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[]{0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(UTF_8));
        crc.update(data);
        d.write(type.getBytes(UTF_8));
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- a small JSON reader/writer

    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw j.error();
            return v;
        }

        RuntimeException error() { return new IllegalArgumentException("bad JSON at " + i); }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        char next() {
            ws();
            if (i >= s.length()) throw error();
            return s.charAt(i);
        }

        Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (next() == '}') { i++; return m; }
                while (true) {
                    if (next() != '"') throw error();
                    String k = string();
                    if (next() != ':') throw error();
                    i++;
                    m.put(k, value());
                    char d = next();
                    i++;
                    if (d == '}') return m;
                    if (d != ',') throw error();
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (next() == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    char d = next();
                    i++;
                    if (d == ']') return l;
                    if (d != ',') throw error();
                }
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            try { return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n); }
            catch (NumberFormatException e) { throw error(); }
        }

        String string() {
            StringBuilder b = new StringBuilder();
            i++;
            while (true) {
                if (i >= s.length()) throw error();
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
        }

        /** One line of JSON. */
        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(b, o);
            return b.toString();
        }

        static void write(StringBuilder b, Object o) {
            if (o == null || o instanceof Number || o instanceof Boolean) b.append(o instanceof Double d && d == Math.floor(d) ? str(d) : o);
            else if (o instanceof Map<?, ?> m) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    b.append(sep);
                    write(b, str(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (o instanceof Collection<?> c) {
                b.append('[');
                String sep = "";
                for (Object x : c) { b.append(sep); write(b, x); sep = ","; }
                b.append(']');
            } else {
                b.append('"');
                for (char c : o.toString().toCharArray()) {
                    switch (c) {
                        case '"' -> b.append("\\\"");
                        case '\\' -> b.append("\\\\");
                        case '\n' -> b.append("\\n");
                        case '\r' -> b.append("\\r");
                        case '\t' -> b.append("\\t");
                        default -> { if (c < 0x20) b.append(String.format("\\u%04x", (int) c)); else b.append(c); }
                    }
                }
                b.append('"');
            }
        }
    }
}
