/*
 * Stand-in for the app's backend API and for the CEP (postal code) lookup service, for running
 * and testing the app here. Everything lives in memory; the seed (companies, users, CEPs) comes
 * from the JSON file named by the system property "stub.data" (default stubs/stub-data.json).
 * The API is served under /api/, the CEP service under /ws/{cep}/json, on 127.0.0.1 only.
 * Errors are answered with HTTP 4xx and a plain-text message in Portuguese; e-mails are not sent
 * but kept in a log (mails()) and printed on stdout, one line each.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public final class StubServer {

    /** One e-mail the server would have sent. */
    public static final class Mail {
        public final String to, subject, body;

        Mail(String to, String subject, String body) {
            this.to = to;
            this.subject = subject;
            this.body = body;
        }

        @Override
        public String toString() {
            return "[email] para: " + to + " | assunto: " + subject + " | mensagem: "
                    + body.replace("\r", "").replaceAll("\n+", " / ");
        }
    }

    // ---------------------------------------------------------------- model

    static final class Company {
        int id;
        String company, address, addressNumber, addressComplement, neighborhood, city, state,
                zipCode, obs, country;
        Double lat, lng;
    }

    static final class User {
        int id, roleId, companyId;
        String name, email, role, password;
    }

    static final class Event {
        int id, companyId;
        String name, contact, email, address, addressNumber, addressComplement, neighborhood,
                city, state, zipCode, obs;
        boolean active = true, simple;
        Date start, end;
        final List<Sector> sectors = new ArrayList<>();
    }

    static final class Sector {
        int id, userRoleId, invalid, repeated, used;
        Event event;
        String name;
        boolean active = true, allAccess;
        final List<Subsector> subsectors = new ArrayList<>();
    }

    static final class Subsector {
        int id;
        Sector sector;
        String title;
        boolean active = true;
        final List<Block> blocks = new ArrayList<>();
    }

    static final class Block {
        int id;
        Subsector subsector;
        boolean valid = true;
        Date validThru, createdAt;
        final List<Code> codes = new ArrayList<>();
        final List<Contact> contacts = new ArrayList<>();
    }

    static final class Code {
        int id, usedByRoleId;
        Block block;
        String code;
        boolean valid = true;
        Date usedAt;
    }

    static final class Contact {
        int id;
        Block block;
        String name, email;
        boolean active = true;
        Date createdAt, sentAt;
    }

    /** An error answered as HTTP status + plain-text message. */
    @SuppressWarnings("serial")
    static final class Http extends RuntimeException {
        final int status;

        Http(int status, String message) {
            super(message, null, false, false);
            this.status = status;
        }
    }

    private static final TimeZone ZONE = TimeZone.getTimeZone("America/Sao_Paulo");
    private static final int MAX_CODES = 10000;
    private static final long RESET_CODE_TTL_MS = 60 * 60 * 1000L;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    private final Map<Integer, Company> companies = new LinkedHashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();        // by user_id
    private final Map<Integer, Event> events = new LinkedHashMap<>();
    private final Map<Integer, Sector> sectors = new HashMap<>();
    private final Map<Integer, Subsector> subsectors = new HashMap<>();
    private final Map<Integer, Block> blocks = new HashMap<>();
    private final Map<Integer, Code> codes = new HashMap<>();
    private final Map<String, Code> codeIndex = new HashMap<>();
    private final Map<Integer, Contact> contacts = new HashMap<>();
    private final Map<String, Map<String, String>> ceps = new HashMap<>();
    private final Map<Integer, String[]> resetCodes = new HashMap<>(); // user_id -> {code, issuedAtMillis}
    private final List<Mail> mails = new ArrayList<>();
    private int userSeq, roleSeq, eventSeq, sectorSeq, subsectorSeq, blockSeq, codeSeq, contactSeq;

    private HttpServer server;
    private ExecutorService executor;

    private StubServer() {
    }

    // ---------------------------------------------------------------- public API

    /** Starts a server on 127.0.0.1:port (0 = any free port), seeded from the stub.data file. */
    public static StubServer start(int port) {
        StubServer s = new StubServer();
        s.seed(Paths.get(System.getProperty("stub.data", "stubs/stub-data.json")));
        try {
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("Não foi possível abrir a porta " + port, e);
        }
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + port() + "/api/";
    }

    public String cepUrl() {
        return "http://127.0.0.1:" + port() + "/ws/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized List<Mail> mails() {
        return new ArrayList<>(mails);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 8080;
        StubServer s = start(port);
        System.out.println("API: " + s.apiUrl());
        System.out.println("CEP: " + s.cepUrl());
        System.out.println("Configuração da JVM do app: -Didcontrol.api=" + s.apiUrl() + " -Didcontrol.cep=" + s.cepUrl());
        System.out.flush();
    }

    // ---------------------------------------------------------------- seed

    private void seed(Path file) {
        Map<String, Object> root;
        try {
            root = gson.fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8),
                    new TypeToken<Map<String, Object>>() { }.getType());
        } catch (IOException e) {
            throw new UncheckedIOException("Arquivo de dados não encontrado: " + file.toAbsolutePath(), e);
        }
        for (Map<String, Object> m : maps(root.get("companies"))) {
            Company c = new Company();
            c.id = toInt(m.get("id"));
            c.company = str(m.get("company"));
            c.address = str(m.get("address"));
            c.addressNumber = str(m.get("addressNumber"));
            c.addressComplement = str(m.get("addressComplement"));
            c.neighborhood = str(m.get("neighborhood"));
            c.city = str(m.get("city"));
            c.state = str(m.get("state"));
            c.zipCode = str(m.get("zipCode"));
            c.obs = str(m.get("obs"));
            c.country = str(m.get("country"));
            c.lat = m.get("lat") instanceof Number ? ((Number) m.get("lat")).doubleValue() : null;
            c.lng = m.get("lng") instanceof Number ? ((Number) m.get("lng")).doubleValue() : null;
            companies.put(c.id, c);
        }
        for (Map<String, Object> m : maps(root.get("users"))) {
            User u = new User();
            u.id = toInt(m.get("id"));
            u.roleId = toInt(m.get("user_role_id"));
            u.companyId = toInt(m.get("company_id"));
            u.name = str(m.get("name"));
            u.email = str(m.get("email"));
            u.password = strOrNull(m.get("password"));
            u.role = str(m.get("role"));
            users.put(u.id, u);
            userSeq = Math.max(userSeq, u.id);
            roleSeq = Math.max(roleSeq, u.roleId);
        }
        Object cepRoot = root.get("ceps");
        if (cepRoot instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) cepRoot).entrySet()) {
                Map<String, String> v = new LinkedHashMap<>();
                for (String k : new String[]{"logradouro", "bairro", "localidade", "uf"}) {
                    v.put(k, str(((Map<?, ?>) e.getValue()).get(k)));
                }
                ceps.put(digits(String.valueOf(e.getKey())), v);
            }
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            Object result;
            synchronized (this) {
                if (path.startsWith("/api/")) {
                    result = api(method, segments(path.substring(5)), query, raw);
                } else if (path.startsWith("/ws/")) {
                    result = cep(method, segments(path.substring(4)));
                } else {
                    throw notFound("Rota não encontrada");
                }
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(result));
        } catch (Http h) {
            send(ex, h.status, "text/plain; charset=utf-8", h.getMessage());
        } catch (JsonParseException j) {
            send(ex, 400, "text/plain; charset=utf-8", "Requisição inválida");
        } catch (RuntimeException r) {
            r.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "Erro interno do servidor");
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String[] segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) out.add(s);
        }
        return out.toArray(new String[0]);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private Map<String, Object> body(String raw) {
        if (raw == null || raw.trim().isEmpty()) return new HashMap<>();
        Map<String, Object> m = gson.fromJson(raw, new TypeToken<Map<String, Object>>() { }.getType());
        return m == null ? new HashMap<>() : m;
    }

    private static Http notFound(String msg) {
        return new Http(404, msg);
    }

    private static Http bad(String msg) {
        return new Http(400, msg);
    }

    // ---------------------------------------------------------------- routing

    private Object api(String m, String[] s, Map<String, String> q, String raw) {
        int n = s.length;
        String head = n > 0 ? s[0] : "";
        boolean get = m.equals("GET"), post = m.equals("POST"), put = m.equals("PUT"), del = m.equals("DELETE");
        switch (head) {
            case "login":
                if (!post) break;
                if (n == 1) return login(body(raw));
                if (n == 3 && s[1].equals("request") && s[2].equals("reset-password")) return requestReset(body(raw));
                if (n == 2 && s[1].equals("reset-password")) return resetPassword(body(raw));
                if (n == 2 && s[1].equals("change-password")) return changePassword(body(raw));
                break;
            case "user":
                if (n == 2 && post && s[1].equals("check")) return checkUser(body(raw));
                if (n == 2 && put) return updateUser(id(s[1]), body(raw));
                if (n == 2 && del) return deleteUser(id(s[1]));
                if (n == 3 && get && s[2].equals("events")) return userEvents(id(s[1]));
                break;
            case "company":
                if (n == 4 && get && s[3].equals("events")) return companyEvents(id(s[1]), id(s[2]));
                break;
            case "event":
                if (n == 1 && post) return storeEvent(body(raw));
                if (n == 2 && del) return deleteEvent(id(s[1]));
                if (n == 3 && put) return toggleEvent(id(s[1]), s[2]);
                if (n == 3 && get && s[2].equals("users-and-sectors")) return usersAndSectors(id(s[1]));
                if (n == 3 && get && s[2].equals("sectors")) return eventSectors(id(s[1]));
                if (n == 3 && get && s[2].equals("users")) return eventUsers(id(s[1]));
                if (n == 4 && get && s[3].equals("codes")) return eventCodes(id(s[1]), id(s[2]));
                break;
            case "sector":
                if (n == 2 && del) return deleteSector(id(s[1]));
                break;
            case "subsector":
                if (n == 2 && del) return deleteSubsector(id(s[1]));
                break;
            case "block-code":
                if (n == 2 && del) return deleteBlock(id(s[1]));
                if (n == 3 && post && s[2].equals("contact")) return addContact(id(s[1]), body(raw));
                if (n == 3 && get && s[2].equals("contacts")) return contactPage(id(s[1]), q);
                if (n == 3 && del && s[1].equals("contact")) return deleteContact(id(s[2]));
                if (n == 4 && put && s[1].equals("contact")) return toggleContact(id(s[2]), s[3]);
                if (n == 4 && get && s[1].equals("contact") && s[3].equals("resend-email")) return resendEmail(id(s[2]));
                break;
            case "code":
                if (n == 2 && get) return codePage(id(s[1]), q);
                if (n == 2 && post) return addCodes(id(s[1]), q);
                if (n == 2 && del) return deleteCode(id(s[1]));
                if (n == 3 && put) return toggleCode(id(s[1]), s[2]);
                if (n == 9 && put && s[1].equals("event") && s[3].equals("sector") && s[5].equals("validate") && s[7].equals("by"))
                    return validate(id(s[2]), id(s[4]), s[6], id(s[8]));
                break;
            default:
                break;
        }
        throw notFound("Rota não encontrada");
    }

    private static int id(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw notFound("Rota não encontrada");
        }
    }

    // ---------------------------------------------------------------- login and users

    private Object login(Map<String, Object> b) {
        User u = userByEmail(str(b.get("email")));
        if (u == null || u.password == null || !u.password.equals(str(b.get("password")))) {
            throw new Http(401, "Email ou senha inválidos");
        }
        Map<String, Object> out = userMap(u);
        List<Object> list = new ArrayList<>();
        Company c = companies.get(u.companyId);
        if (c != null) list.add(companyMap(c, u));
        out.put("companies", list);
        return out;
    }

    private Object updateUser(int userId, Map<String, Object> b) {
        User u = users.get(userId);
        if (u == null) throw notFound("Usuário não encontrado");
        String name = str(b.get("name")).trim();
        if (name.isEmpty()) throw bad("Informe o nome");
        u.name = name;
        String password = str(b.get("password"));
        if (!password.isEmpty()) u.password = password;
        return ok(u.id);
    }

    private Object requestReset(Map<String, Object> b) {
        User u = userByEmail(str(b.get("email")));
        if (u == null) throw notFound("Email não encontrado");
        String code = String.format("%06d", random.nextInt(1000000));
        resetCodes.put(u.id, new String[]{code, String.valueOf(System.currentTimeMillis())});
        mail(u.email, "Código para redefinir sua senha",
                "Olá, " + u.name + "!\n\nSeu código para redefinir a senha é: " + code
                        + "\n\nO código vale por 1 hora. Se você não pediu a troca de senha, ignore esta mensagem.");
        return ok(null);
    }

    private Object resetPassword(Map<String, Object> b) {
        User u = userByEmail(str(b.get("email")));
        String[] issued = u == null ? null : resetCodes.get(u.id);
        String code = str(b.get("code")).trim();
        if (issued == null || code.isEmpty() || !issued[0].equalsIgnoreCase(code)
                || System.currentTimeMillis() - Long.parseLong(issued[1]) > RESET_CODE_TTL_MS) {
            throw bad("Código inválido");
        }
        String password = str(b.get("password"));
        if (password.isEmpty()) throw bad("Informe a nova senha");
        u.password = password;
        resetCodes.remove(u.id);
        return ok(null);
    }

    private Object changePassword(Map<String, Object> b) {
        User u = users.get(toInt(b.get("id")));
        if (u == null) throw notFound("Usuário não encontrado");
        String password = str(b.get("password"));
        if (password.isEmpty()) throw bad("Informe a nova senha");
        u.password = password;
        return ok(u.id);
    }

    private Object deleteUser(int roleId) {
        User u = userByRole(roleId);
        if (u == null) throw notFound("Usuário não encontrado");
        users.remove(u.id);
        resetCodes.remove(u.id);
        for (Sector s : sectors.values()) {
            if (s.userRoleId == roleId) s.userRoleId = 0;
        }
        return ok(roleId);
    }

    private Object checkUser(Map<String, Object> b) {
        String email = str(b.get("email")).trim();
        if (email.isEmpty()) throw bad("Informe o email");
        int sectorId = toInt(b.get("sector_id"));
        Date now = new Date();
        User known = null;
        for (User u : users.values()) {
            if (!u.email.equalsIgnoreCase(email)) continue;
            if (known == null) known = u;
            for (Sector s : sectors.values()) {
                boolean ended = s.event.end != null && s.event.end.before(now);
                if (s.userRoleId == u.roleId && s.id != sectorId && !ended) {
                    throw bad("Usuário já utilizado em outro setor");
                }
            }
        }
        return ok(known == null ? null : known.roleId);
    }

    private User userByEmail(String email) {
        String e = email.trim();
        if (e.isEmpty()) return null;
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(e)) return u;
        }
        return null;
    }

    private User userByRole(int roleId) {
        if (roleId == 0) return null;
        for (User u : users.values()) {
            if (u.roleId == roleId) return u;
        }
        return null;
    }

    // ---------------------------------------------------------------- events

    private Object userEvents(int userId) {
        User u = users.get(userId);
        if (u == null) throw notFound("Usuário não encontrado");
        return visibleEvents(u.companyId, u);
    }

    private Object companyEvents(int companyId, int roleId) {
        if (!companies.containsKey(companyId)) throw notFound("Empresa não encontrada");
        User u = userByRole(roleId);
        List<Object> items = visibleEvents(companyId, u != null && u.companyId == companyId ? u : null);
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("page", 1);
        page.put("pages", 1);
        page.put("totalRecords", items.size());
        page.put("items", items);
        return page;
    }

    /** Events of the company; a non-admin user sees only events (and sectors) that are his. */
    private List<Object> visibleEvents(int companyId, User u) {
        boolean all = u == null || isAdmin(u);
        List<Object> out = new ArrayList<>();
        for (Event e : events.values()) {
            if (e.companyId != companyId) continue;
            if (all) {
                out.add(eventMap(e, s -> true));
            } else if (e.sectors.stream().anyMatch(s -> s.userRoleId == u.roleId)) {
                out.add(eventMap(e, s -> s.userRoleId == u.roleId));
            }
        }
        return out;
    }

    private Object storeEvent(Map<String, Object> b) {
        int companyId = toInt(b.get("company_id"));
        if (companyId == 0) throw bad("Empresa não informada");
        if (!companies.containsKey(companyId)) throw bad("Empresa não encontrada");
        Map<String, Object> em = map(b.get("event"));
        String name = em == null ? "" : str(em.get("event")).trim();
        if (name.isEmpty()) throw bad("Informe o nome do evento");
        List<Map<String, Object>> userList = maps(b.get("users"));
        List<Map<String, Object>> sectorList = maps(b.get("sectors"));

        // check everything first, so a refused request changes nothing
        for (Map<String, Object> um : userList) {
            User known = userByRole(toInt(um.get("user_role_id")));
            if ((known == null || known.companyId != companyId) && str(um.get("email")).trim().isEmpty()) {
                throw bad("Informe o email do usuário");
            }
        }
        for (Map<String, Object> sm : sectorList) {
            for (Map<String, Object> ssm : maps(sm.get("subsectors"))) {
                for (Map<String, Object> bm : maps(ssm.get("blockcodes"))) {
                    int total = toInt(bm.get("totalCodes"));
                    if (total < 0 || total > MAX_CODES) throw bad("Quantidade de códigos inválida (máximo " + MAX_CODES + ")");
                    for (Map<String, Object> cm : maps(bm.get("contacts"))) {
                        if (!contacts.containsKey(toInt(cm.get("id"))) && str(cm.get("email")).trim().isEmpty()) {
                            throw bad("Informe o email do contato");
                        }
                    }
                }
            }
        }

        Event e = events.get(toInt(em.get("id")));
        if (e == null || e.companyId != companyId) {
            e = new Event();
            e.id = ++eventSeq;
            e.companyId = companyId;
            events.put(e.id, e);
        }
        e.name = name;
        e.active = bool(em.get("isActive"), true);
        e.simple = bool(em.get("isSimpleEvent"), false);
        e.start = parseDate(em.get("startDate"));
        e.end = parseDate(em.get("endDate"));
        e.address = str(em.get("address"));
        e.addressNumber = str(em.get("addressNumber"));
        e.addressComplement = str(em.get("addressComplement"));
        e.neighborhood = str(em.get("neighborhood"));
        e.city = str(em.get("city"));
        e.state = str(em.get("state"));
        e.zipCode = str(em.get("zipCode"));
        e.obs = str(em.get("obs"));
        e.contact = strOrNull(em.get("contact"));
        e.email = strOrNull(em.get("email"));

        Map<Integer, User> byRealm = new HashMap<>();
        List<Object> usersOut = new ArrayList<>();
        for (Map<String, Object> um : userList) {
            User u = saveUser(companyId, um);
            int realmId = toInt(um.get("realmId"));
            if (realmId != 0) byRealm.put(realmId, u);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("realmId", realmId);
            r.put("user_id", u.id);
            r.put("user_role_id", u.roleId);
            usersOut.add(r);
        }

        List<Object> sectorsOut = new ArrayList<>();
        for (Map<String, Object> sm : sectorList) {
            Sector s = sectors.get(toInt(sm.get("id")));
            if (s == null || s.event != e) {
                s = new Sector();
                s.id = ++sectorSeq;
                s.event = e;
                e.sectors.add(s);
                sectors.put(s.id, s);
            }
            s.name = str(sm.get("sector"));
            s.active = bool(sm.get("isActive"), true);
            s.allAccess = bool(sm.get("canAccessAllSectors"), false);
            User su = userByRole(toInt(sm.get("user_role_id")));
            if (su == null || su.companyId != companyId) su = byRealm.get(toInt(sm.get("realmUserId")));
            s.userRoleId = su == null ? 0 : su.roleId;

            List<Object> subsOut = new ArrayList<>();
            for (Map<String, Object> ssm : maps(sm.get("subsectors"))) {
                Subsector ss = subsectors.get(toInt(ssm.get("id")));
                if (ss == null || ss.sector != s) {
                    ss = new Subsector();
                    ss.id = ++subsectorSeq;
                    ss.sector = s;
                    s.subsectors.add(ss);
                    subsectors.put(ss.id, ss);
                }
                ss.title = str(ssm.get("title"));
                ss.active = bool(ssm.get("isActive"), true);

                List<Object> blocksOut = new ArrayList<>();
                for (Map<String, Object> bm : maps(ssm.get("blockcodes"))) {
                    Block bl = blocks.get(toInt(bm.get("id")));
                    if (bl == null || bl.subsector != ss) {
                        bl = new Block();
                        bl.id = ++blockSeq;
                        bl.subsector = ss;
                        bl.createdAt = new Date();
                        ss.blocks.add(bl);
                        blocks.put(bl.id, bl);
                        newCodes(bl, toInt(bm.get("totalCodes")));
                    }
                    bl.valid = bool(bm.get("isValid"), true);
                    bl.validThru = parseDate(bm.get("validThruDate"));

                    List<Object> contactsOut = new ArrayList<>();
                    for (Map<String, Object> cm : maps(bm.get("contacts"))) {
                        Contact c = contacts.get(toInt(cm.get("id")));
                        if (c == null || c.block != bl) {
                            c = newContact(bl, str(cm.get("name")).trim(), str(cm.get("email")).trim());
                        } else {
                            if (!str(cm.get("name")).trim().isEmpty()) c.name = str(cm.get("name")).trim();
                            if (!str(cm.get("email")).trim().isEmpty()) c.email = str(cm.get("email")).trim();
                        }
                        contactsOut.add(pair(cm, c.id, "id"));
                    }
                    Map<String, Object> bo = pair(bm, bl.id, "id");
                    bo.put("contacts", contactsOut);
                    blocksOut.add(bo);
                }
                Map<String, Object> sso = pair(ssm, ss.id, "id");
                sso.put("blockcodes", blocksOut);
                subsOut.add(sso);
            }
            Map<String, Object> so = pair(sm, s.id, "id");
            so.put("subsectors", subsOut);
            sectorsOut.add(so);
        }

        Map<String, Object> eventOut = new LinkedHashMap<>();
        eventOut.put("id", e.id);
        eventOut.put("sectors", sectorsOut);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("event", eventOut);
        out.put("users", usersOut);
        return out;
    }

    /** Upserts one user of the event request: by user_role_id, else by e-mail in the company, else new. */
    private User saveUser(int companyId, Map<String, Object> um) {
        User u = userByRole(toInt(um.get("user_role_id")));
        if (u != null && u.companyId != companyId) u = null;
        String email = str(um.get("email")).trim();
        if (u == null) {
            for (User x : users.values()) {
                if (x.companyId == companyId && x.email.equalsIgnoreCase(email)) u = x;
            }
        }
        if (u == null) {
            u = new User();
            u.id = ++userSeq;
            u.roleId = ++roleSeq;
            u.companyId = companyId;
            u.email = email;
            u.name = "";
            String role = str(um.get("role")).trim();
            u.role = role.isEmpty() ? "user" : role;
            users.put(u.id, u);
        }
        String name = str(um.get("name")).trim();
        if (!name.isEmpty()) u.name = name;
        if (!email.isEmpty() && !email.equalsIgnoreCase(u.email)) {
            boolean taken = false;
            for (User x : users.values()) {
                if (x != u && x.companyId == companyId && x.email.equalsIgnoreCase(email)) taken = true;
            }
            if (!taken) u.email = email;
        }
        String password = str(um.get("password"));
        if (!password.isEmpty()) u.password = password;
        return u;
    }

    private static Map<String, Object> pair(Map<String, Object> sent, int id, String key) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("realmId", toInt(sent.get("realmId")));
        m.put(key, id);
        return m;
    }

    private Object deleteEvent(int id) {
        Event e = events.remove(id);
        if (e == null) throw notFound("Evento não encontrado");
        for (Sector s : new ArrayList<>(e.sectors)) removeSector(s);
        return ok(id);
    }

    private Object toggleEvent(int id, String action) {
        Event e = event(id);
        e.active = action(action);
        return ok(id);
    }

    private Object usersAndSectors(int id) {
        Event e = event(id);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("users", sectorUsers(e));
        List<Object> list = new ArrayList<>();
        for (Sector s : e.sectors) list.add(sectorMap(s, false));
        out.put("sectors", list);
        return out;
    }

    private Object eventSectors(int id) {
        List<Object> list = new ArrayList<>();
        for (Sector s : event(id).sectors) list.add(sectorMap(s, false));
        return list;
    }

    private Object eventUsers(int id) {
        return sectorUsers(event(id));
    }

    private List<Object> sectorUsers(Event e) {
        Set<Integer> seen = new LinkedHashSet<>();
        List<Object> out = new ArrayList<>();
        for (Sector s : e.sectors) {
            User u = userByRole(s.userRoleId);
            if (u != null && seen.add(u.roleId)) out.add(userMap(u));
        }
        return out;
    }

    private Object eventCodes(int id, int roleId) {
        Event e = event(id);
        User u = userByRole(roleId);
        boolean all = u != null && isAdmin(u) && u.companyId == e.companyId;
        List<Object> list = new ArrayList<>();
        for (Sector s : e.sectors) {
            if (all || (u != null && s.userRoleId == u.roleId)) list.add(sectorMap(s, true));
        }
        return list;
    }

    private Event event(int id) {
        Event e = events.get(id);
        if (e == null) throw notFound("Evento não encontrado");
        return e;
    }

    // ---------------------------------------------------------------- sectors, subsectors, blocks

    private Object deleteSector(int id) {
        Sector s = sectors.get(id);
        if (s == null) throw notFound("Setor não encontrado");
        s.event.sectors.remove(s);
        removeSector(s);
        return ok(id);
    }

    private Object deleteSubsector(int id) {
        Subsector ss = subsectors.get(id);
        if (ss == null) throw notFound("Subsetor não encontrado");
        ss.sector.subsectors.remove(ss);
        removeSubsector(ss);
        return ok(id);
    }

    private Object deleteBlock(int id) {
        Block bl = block(id);
        bl.subsector.blocks.remove(bl);
        removeBlock(bl);
        return ok(id);
    }

    private void removeSector(Sector s) {
        sectors.remove(s.id);
        for (Subsector ss : s.subsectors) removeSubsector(ss);
    }

    private void removeSubsector(Subsector ss) {
        subsectors.remove(ss.id);
        for (Block bl : ss.blocks) removeBlock(bl);
    }

    private void removeBlock(Block bl) {
        blocks.remove(bl.id);
        for (Code c : bl.codes) {
            codes.remove(c.id);
            codeIndex.remove(c.code);
        }
        for (Contact c : bl.contacts) contacts.remove(c.id);
    }

    private Block block(int id) {
        Block bl = blocks.get(id);
        if (bl == null) throw notFound("Bloco de códigos não encontrado");
        return bl;
    }

    // ---------------------------------------------------------------- contacts

    private Object addContact(int blockId, Map<String, Object> b) {
        Block bl = block(blockId);
        String email = str(b.get("email")).trim();
        if (email.isEmpty()) throw bad("Informe o email do contato");
        Contact c = newContact(bl, str(b.get("name")).trim(), email);
        return ok(c.id);
    }

    private Contact newContact(Block bl, String name, String email) {
        Contact c = new Contact();
        c.id = ++contactSeq;
        c.block = bl;
        c.name = name;
        c.email = email;
        c.createdAt = new Date();
        bl.contacts.add(c);
        contacts.put(c.id, c);
        mailCodes(c);
        return c;
    }

    private Object contactPage(int blockId, Map<String, String> q) {
        List<Object> items = new ArrayList<>();
        for (Contact c : block(blockId).contacts) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", c.id);
            m.put("name", c.name);
            m.put("email", c.email);
            m.put("isActive", c.active);
            m.put("created_at", w3c(c.createdAt));
            m.put("sentEmailDate", w3c(c.sentAt));
            items.add(m);
        }
        return page(items, q);
    }

    private Object deleteContact(int id) {
        Contact c = contact(id);
        c.block.contacts.remove(c);
        contacts.remove(id);
        return ok(id);
    }

    private Object toggleContact(int id, String action) {
        contact(id).active = action(action);
        return ok(id);
    }

    private Object resendEmail(int id) {
        Contact c = contact(id);
        if (!c.active) throw bad("Contato desativado");
        mailCodes(c);
        return ok(id);
    }

    private Contact contact(int id) {
        Contact c = contacts.get(id);
        if (c == null) throw notFound("Contato não encontrado");
        return c;
    }

    private void mailCodes(Contact c) {
        Block bl = c.block;
        Subsector ss = bl.subsector;
        Event e = ss.sector.event;
        StringBuilder body = new StringBuilder();
        body.append("Olá").append(c.name.isEmpty() ? "" : ", " + c.name).append("!\n\n")
                .append("Seguem os seus códigos de acesso para o evento ").append(e.name)
                .append(" (setor ").append(ss.sector.name).append(", ").append(ss.title).append("):\n\n");
        for (Code code : bl.codes) body.append(code.code).append('\n');
        if (bl.validThru != null) body.append("\nVálidos até ").append(br(bl.validThru)).append(".\n");
        body.append("\nApresente cada código na entrada do evento.");
        mail(c.email, "Seus códigos de acesso - " + e.name, body.toString());
        c.sentAt = new Date();
    }

    private void mail(String to, String subject, String body) {
        Mail m = new Mail(to, subject, body);
        mails.add(m);
        System.out.println(m);
        System.out.flush();
    }

    // ---------------------------------------------------------------- codes

    private void newCodes(Block bl, int amount) {
        for (int i = 0; i < amount; i++) {
            Code c = new Code();
            c.id = ++codeSeq;
            c.block = bl;
            do {
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                StringBuilder sb = new StringBuilder(32);
                for (byte x : bytes) sb.append(String.format("%02x", x));
                c.code = sb.toString();
            } while (codeIndex.containsKey(c.code));
            bl.codes.add(c);
            codes.put(c.id, c);
            codeIndex.put(c.code, c);
        }
    }

    private Object codePage(int blockId, Map<String, String> q) {
        List<Object> items = new ArrayList<>();
        for (Code c : block(blockId).codes) items.add(codeMap(c));
        return page(items, q);
    }

    private Object addCodes(int blockId, Map<String, String> q) {
        Block bl = block(blockId);
        int amount = qInt(q, "itemsPerPage", 100);
        if (amount < 1 || amount > MAX_CODES) throw bad("Quantidade de códigos inválida (máximo " + MAX_CODES + ")");
        int before = bl.codes.size();
        newCodes(bl, amount);
        List<Object> items = new ArrayList<>();
        for (Code c : bl.codes.subList(before, bl.codes.size())) items.add(codeMap(c));
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("page", 1);
        page.put("pages", 1);
        page.put("totalRecords", items.size());
        page.put("items", items);
        return page;
    }

    private Object toggleCode(int id, String action) {
        code(id).valid = action(action);
        return ok(id);
    }

    private Object deleteCode(int id) {
        Code c = code(id);
        c.block.codes.remove(c);
        codes.remove(id);
        codeIndex.remove(c.code);
        return ok(id);
    }

    private Code code(int id) {
        Code c = codes.get(id);
        if (c == null) throw notFound("Código não encontrado");
        return c;
    }

    private Object validate(int eventId, int sectorId, String value, int roleId) {
        Event e = event(eventId);
        Sector reading = sectors.get(sectorId);
        if (reading == null || reading.event != e) throw notFound("Setor não encontrado");
        Code c = codeIndex.get(value.trim().toLowerCase(Locale.ROOT));
        if (c == null || c.block.subsector.sector.event != e) {
            reading.invalid++;
            throw notFound("Código não encontrado");
        }
        Block bl = c.block;
        Subsector ss = bl.subsector;
        Sector owner = ss.sector;
        if (!c.valid || !bl.valid || !ss.active || !owner.active || !e.active) {
            reading.invalid++;
            throw bad("Código desativado");
        }
        if (owner != reading && !reading.allAccess) {
            reading.invalid++;
            throw bad("Código não pertence a este setor");
        }
        if (c.usedAt != null) {
            reading.repeated++;
            throw bad("Código validado anteriormente em " + br(c.usedAt));
        }
        c.usedAt = new Date();
        c.usedByRoleId = roleId;
        owner.used++;

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("isCounting", owner == reading);
        out.put("sector", sectorHead(owner));
        out.put("subsector", subsectorHead(ss));
        out.put("blockcode", blockHead(bl));
        out.put("code", codeMap(c));
        return out;
    }

    // ---------------------------------------------------------------- CEP

    private Object cep(String method, String[] s) {
        if (!method.equals("GET") || s.length != 2 || !s[1].equals("json")) throw notFound("Rota não encontrada");
        String cep = digits(s[0]);
        if (cep.length() != 8) throw bad("CEP inválido");
        // The answer carries only logradouro, bairro, localidade and uf, as read from the seed
        // file. This is less than the public CEP lookup that this route imitates, whose answer
        // also includes other fields such as cep, complemento and ddd.
        Map<String, String> found = ceps.get(cep);
        if (found != null) return found;
        Map<String, Object> none = new LinkedHashMap<>();
        none.put("erro", true);
        return none;
    }

    // ---------------------------------------------------------------- answer maps

    private static Map<String, Object> ok(Integer id) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        if (id != null) m.put("id", id);
        return m;
    }

    private static Map<String, Object> userMap(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("user_role_id", u.roleId);
        m.put("name", u.name);
        m.put("email", u.email);
        m.put("role", u.role);
        return m;
    }

    private Map<String, Object> companyMap(Company c, User me) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("company", c.company);
        m.put("address", c.address);
        m.put("addressNumber", c.addressNumber);
        m.put("addressComplement", c.addressComplement);
        m.put("neighborhood", c.neighborhood);
        m.put("city", c.city);
        m.put("state", c.state);
        m.put("zipCode", c.zipCode);
        m.put("lat", c.lat);
        m.put("lng", c.lng);
        m.put("obs", c.obs);
        m.put("country", c.country);
        m.put("user_role_id", me.roleId);
        List<Object> list = new ArrayList<>();
        // the other users of the company: the app links the user who logs in itself
        for (User u : users.values()) {
            if (u.companyId == c.id && u != me) list.add(userMap(u));
        }
        m.put("users", list);
        return m;
    }

    private Map<String, Object> eventMap(Event e, Predicate<Sector> include) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", e.id);
        m.put("event", e.name);
        m.put("isActive", e.active);
        m.put("isSimpleEvent", e.simple);
        m.put("company_id", e.companyId);
        m.put("contact", e.contact);
        m.put("email", e.email);
        m.put("startDate", w3c(e.start));
        m.put("endDate", w3c(e.end));
        m.put("address", e.address);
        m.put("addressNumber", e.addressNumber);
        m.put("addressComplement", e.addressComplement);
        m.put("neighborhood", e.neighborhood);
        m.put("city", e.city);
        m.put("state", e.state);
        m.put("zipCode", e.zipCode);
        m.put("obs", e.obs);
        int total = 0, valid = 0, invalid = 0, repeated = 0, used = 0;
        List<Object> list = new ArrayList<>();
        for (Sector s : e.sectors) {
            if (!include.test(s)) continue;
            total++;
            valid += codeCount(s);
            invalid += s.invalid;
            repeated += s.repeated;
            used += s.used;
            list.add(sectorMap(s, false));
        }
        m.put("totalSectors", total);
        m.put("validCodes", valid);
        m.put("invalidCodes", invalid);
        m.put("repeatedCodes", repeated);
        m.put("usedCodes", used);
        m.put("sectors", list);
        return m;
    }

    private static int codeCount(Sector s) {
        int n = 0;
        for (Subsector ss : s.subsectors) {
            for (Block bl : ss.blocks) n += bl.codes.size();
        }
        return n;
    }

    private static Map<String, Object> sectorHead(Sector s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.id);
        m.put("sector", s.name);
        m.put("isActive", s.active);
        m.put("canAccessAllSectors", s.allAccess);
        m.put("user_role_id", s.userRoleId);
        return m;
    }

    private Map<String, Object> sectorMap(Sector s, boolean withCodes) {
        Map<String, Object> m = sectorHead(s);
        m.put("valid_codes", codeCount(s));
        m.put("invalid_codes", s.invalid);
        m.put("repeated_codes", s.repeated);
        m.put("used_codes", s.used);
        List<Object> list = new ArrayList<>();
        for (Subsector ss : s.subsectors) {
            Map<String, Object> sm = subsectorHead(ss);
            List<Object> bls = new ArrayList<>();
            Contact last = null;
            for (Block bl : ss.blocks) {
                Map<String, Object> bm = blockHead(bl);
                if (withCodes) {
                    List<Object> cs = new ArrayList<>();
                    for (Code c : bl.codes) cs.add(codeMap(c));
                    bm.put("codes", cs);
                }
                bls.add(bm);
                for (Contact c : bl.contacts) {
                    if (last == null || c.id > last.id) last = c;
                }
            }
            sm.put("blockcodes", bls);
            if (last != null) {
                Map<String, Object> lc = new LinkedHashMap<>();
                lc.put("name", last.name);
                lc.put("email", last.email);
                lc.put("sentEmailDate", sql(last.sentAt));
                sm.put("lastContact", lc);
            }
            list.add(sm);
        }
        m.put("subsectors", list);
        return m;
    }

    private static Map<String, Object> subsectorHead(Subsector ss) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", ss.id);
        m.put("title", ss.title);
        m.put("isActive", ss.active);
        m.put("user_role_id", ss.sector.userRoleId);
        return m;
    }

    private static Map<String, Object> blockHead(Block bl) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", bl.id);
        m.put("totalCodes", bl.codes.size());
        m.put("isValid", bl.valid);
        m.put("validThruDate", sql(bl.validThru));
        m.put("created_at", sql(bl.createdAt));
        return m;
    }

    private static Map<String, Object> codeMap(Code c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("code", c.code);
        m.put("isValid", c.valid);
        if (c.usedAt != null) m.put("useCodeDate", w3c(c.usedAt));
        return m;
    }

    private static Map<String, Object> page(List<Object> all, Map<String, String> q) {
        int per = qInt(q, "itemsPerPage", 100);
        if (per < 1) per = 100;
        int page = Math.max(1, qInt(q, "page", 1));
        int total = all.size();
        int from = (int) Math.min((long) (page - 1) * per, total);
        int to = (int) Math.min((long) from + per, total);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("page", page);
        m.put("pages", (total + per - 1) / per);
        m.put("totalRecords", total);
        m.put("items", new ArrayList<>(all.subList(from, to)));
        return m;
    }

    // ---------------------------------------------------------------- small helpers

    private static boolean isAdmin(User u) {
        return "admin".equals(u.role);
    }

    private static boolean action(String action) {
        if (action.equals("active")) return true;
        if (action.equals("deactive")) return false;
        throw bad("Ação inválida: use active ou deactive");
    }

    private static int qInt(Map<String, String> q, String key, int def) {
        try {
            return Integer.parseInt(q.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static int toInt(Object v) {
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof String) {
            try {
                return (int) Double.parseDouble(((String) v).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    private static boolean bool(Object v, boolean def) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof String) return Boolean.parseBoolean((String) v);
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return def;
    }

    private static String str(Object v) {
        return v == null ? "" : v instanceof Number && ((Number) v).doubleValue() == Math.rint(((Number) v).doubleValue())
                ? String.valueOf(((Number) v).longValue()) : String.valueOf(v);
    }

    private static String strOrNull(Object v) {
        return v == null ? null : str(v);
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object v) {
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object v) {
        if (!(v instanceof List)) return Collections.emptyList();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : (List<Object>) v) {
            if (o instanceof Map) out.add((Map<String, Object>) o);
        }
        return out;
    }

    private static SimpleDateFormat fmt(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(ZONE);
        f.setLenient(false);
        return f;
    }

    /** As the app's parseDate() reads it: 2026-12-17T14:00:00-0300. */
    private static String w3c(Date d) {
        return d == null ? null : fmt("yyyy-MM-dd'T'HH:mm:ssZ").format(d);
    }

    /** As the app's parseSqlDate() reads it: 2026-12-17 14:00:00. */
    private static String sql(Date d) {
        return d == null ? null : fmt("yyyy-MM-dd HH:mm:ss").format(d);
    }

    /** For messages: 17/12/2026 14:00:00. */
    private static String br(Date d) {
        return fmt("dd/MM/yyyy HH:mm:ss").format(d);
    }

    /**
     * Dates the app sends: "yyyy-MM-dd'T'HH:mm:ss'z'" (literal z, São Paulo time). Also takes an
     * offset (-0300, -03:00, Z for UTC), "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd". Anything else: null.
     */
    private static Date parseDate(Object v) {
        if (!(v instanceof String)) return null;
        String s = ((String) v).trim();
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss'z'", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String p : patterns) {
            ParsePosition pos = new ParsePosition(0);
            Date d = fmt(p).parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) return d;
        }
        return null;
    }
}
