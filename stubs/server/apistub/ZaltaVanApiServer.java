// Stand-in for the zaltaVan web API server (the sign-in/social service the app cannot reach),
// used by the tests and the start command. It keeps members in memory, validates what the client
// sends and answers in the JSON shapes the client's parsers read.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ZaltaVanApiServer {
    public static final String HOST = "api.service.example";
    public static final int MINIMUM_AGE = 13;
    /** The count keys, in the order they are sent. */
    public static final List<String> COUNT_KEYS = Arrays.asList(
            "profileViews", "friendRequests", "messages", "notifications", "askMeQuestions", "askMeAnswers");

    // Paths of the api methods (all GETs except registration and facebookAuthenticate).
    static final String P_SETTINGS = "/mobile/settings/";
    static final String P_REGISTER = "/mobile/register";
    static final String P_FACEBOOK = "/mobile/facebook/authenticate";
    static final String P_COUNTS = "/mobile/counts";
    static final String P_PULL_COUNTS = "/mobile/counts/pull";
    static final String P_COUNTRIES = "/mobile/geo/countries";
    static final String P_STATES = "/mobile/geo/states/";

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s.]+$");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A registered member. Key fields change when the server issues new keys. */
    public static class Member {
        public volatile String email, password, firstName, lastName, dob, gender;
        public volatile Integer country, region;
        public volatile String zipcode, conversionCode, formType, fbAccessToken;
        public volatile String privateKey, publicKey;
        public volatile long memberId;
        public final Map<String, Integer> counts = new ConcurrentHashMap<>();
    }

    /** One account of the Facebook stand-in (stubs/data/facebook.txt). */
    static final class FbAccount {
        String token, email, firstName, lastName, dob, gender, zip;
        Integer countryId, stateId;
    }

    private final int port;
    private final Map<String, Member> members = new ConcurrentHashMap<>(); // by lower-case e-mail
    private final AtomicLong nextMemberId = new AtomicLong(1001);
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile String maintenance;
    private volatile int failureStatus;
    private volatile boolean https;
    private HttpServer server;
    private ExecutorService executor;
    // Loaded at start() from stubs/data (relative to the working directory).
    private volatile Map<Integer, String> countries = new LinkedHashMap<>();
    private volatile Map<Integer, Map<Integer, String>> states = new HashMap<>();
    private volatile Map<String, FbAccount> facebook = new HashMap<>();

    public ZaltaVanApiServer(int port) {
        this.port = port;
    }

    /** Command-line start: {@code java apistub.ZaltaVanApiServer [port]} (default 443). */
    public static void main(String[] args) throws Exception {
        ZaltaVanApiServer s = new ZaltaVanApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        s.start();
        System.out.println("zaltaVan API stand-in on 127.0.0.1:" + s.port + (s.https ? " (https)" : " (http)"));
    }

    /** Binds 127.0.0.1:port; HTTPS with the keystore in -Dstub.tls.keystore, else plain HTTP. */
    public synchronized void start() throws Exception {
        loadData(Paths.get(System.getProperty("stub.data.dir", "stubs/data")));
        InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        String keystore = System.getProperty("stub.tls.keystore");
        if (keystore != null && !keystore.isEmpty()) {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(addr, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = s;
            https = true;
        } else {
            server = HttpServer.create(addr, 0);
            https = false;
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "zaltavan-api-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    // ---- test controls ----

    /** While non-null, every api method answers {"error":"maintenance","message":message}. */
    public void setMaintenance(String message) {
        maintenance = message;
    }

    /** While non-zero, every api method answers this HTTP status with an empty JSON object. */
    public void setFailureStatus(int status) {
        failureStatus = status;
    }

    /** "METHOD path" of every request received, in order (live, thread-safe list). */
    public List<String> requests() {
        return requests;
    }

    public Member member(String email) {
        return email == null ? null : members.get(email.trim().toLowerCase());
    }

    // ---- data files ----

    private void loadData(Path dir) throws IOException {
        Map<Integer, String> c = new LinkedHashMap<>();
        Map<Integer, Map<Integer, String>> s = new HashMap<>();
        for (String[] f : records(dir.resolve("geo.txt"))) {
            if (f[0].equals("country") && f.length == 3) {
                c.put(Integer.valueOf(f[1]), f[2]);
            } else if (f[0].equals("state") && f.length == 4) {
                s.computeIfAbsent(Integer.valueOf(f[1]), k -> new LinkedHashMap<>()).put(Integer.valueOf(f[2]), f[3]);
            } else {
                throw new IOException("geo.txt: bad line " + String.join("|", f));
            }
        }
        Map<String, FbAccount> fb = new HashMap<>();
        for (String[] f : records(dir.resolve("facebook.txt"))) {
            if (f.length != 9) throw new IOException("facebook.txt: bad line " + String.join("|", f));
            FbAccount a = new FbAccount();
            a.token = f[0];
            a.email = f[1];
            a.firstName = f[2];
            a.lastName = f[3];
            a.dob = f[4];
            a.gender = f[5];
            a.countryId = f[6].isEmpty() ? null : Integer.valueOf(f[6]);
            a.stateId = f[7].isEmpty() ? null : Integer.valueOf(f[7]);
            a.zip = f[8];
            fb.put(a.token, a);
        }
        countries = c;
        states = s;
        facebook = fb;
    }

    private static List<String[]> records(Path file) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) continue;
            String[] f = t.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            out.add(f);
        }
        return out;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String verb = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            requests.add(verb + " " + path);
            Json reply;
            int status = 200;
            if (path.equals(P_SETTINGS) || path.equals(P_SETTINGS.substring(0, P_SETTINGS.length() - 1))) {
                reply = "GET".equals(verb) ? settings() : null;
                if (reply == null) status = 405;
            } else if (!isApiPath(path)) {
                reply = null;
                status = 404;
            } else if (failureStatus != 0) {
                reply = null;
                status = failureStatus;
            } else if (maintenance != null) {
                reply = new Json().put("error", "maintenance").put("message", maintenance);
            } else {
                reply = api(verb, path, ex);
                if (reply == null) status = 405;
            }
            send(ex, status, reply == null ? new Json() : reply);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, new Json());
        } finally {
            ex.close();
        }
    }

    private static boolean isApiPath(String path) {
        return path.equals(P_REGISTER) || path.equals(P_FACEBOOK) || path.equals(P_COUNTS)
                || path.equals(P_PULL_COUNTS) || path.equals(P_COUNTRIES) || path.startsWith(P_STATES);
    }

    /** Runs one api method; null means the HTTP verb is wrong for it. */
    private Json api(String verb, String path, HttpExchange ex) throws IOException {
        boolean post = "POST".equals(verb);
        boolean get = "GET".equals(verb);
        if (path.equals(P_REGISTER)) return post ? register(form(ex)) : null;
        if (path.equals(P_FACEBOOK)) return post ? facebookAuthenticate(form(ex)) : null;
        if (!get) return null;
        if (path.equals(P_COUNTS)) return counts(ex, null);
        if (path.equals(P_PULL_COUNTS)) {
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
            return counts(ex, q.getOrDefault("since", ""));
        }
        if (path.equals(P_COUNTRIES)) return geoList(countries);
        String id = path.substring(P_STATES.length());
        Map<Integer, String> list = null;
        if (id.matches("\\d{1,9}")) list = states.get(Integer.valueOf(id));
        return geoList(list == null ? new LinkedHashMap<>() : list);
    }

    private static void send(HttpExchange ex, int status, Json body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        return parseForm(new String(body, StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    // ---- methods ----

    private Json settings() {
        String base = (https ? "https://" : "http://") + HOST;
        Json api = new Json()
                .put("registration", method(base + P_REGISTER, "POST", null, Arrays.asList("firstName", "lastName",
                        "emailId", "password", "dob", "gender", "country", "region", "zipcode", "conversionCode",
                        "fbAccessToken", "formType")))
                .put("facebookAuthenticate", method(base + P_FACEBOOK, "POST", null,
                        Arrays.asList("accessToken", "privateKey")))
                .put("counts", method(base + P_COUNTS, "GET", null, null))
                .put("pullCounts", method(base + P_PULL_COUNTS + "?since=%@", "GET", List.of("since"), null))
                .put("countries", method(base + P_COUNTRIES, "GET", null, null))
                .put("states", method(base + P_STATES + "%@", "GET", List.of("countryId"), null));
        return new Json().put("version", 1).put("forceUpdate", false).put("nagUpdate", false)
                .put("upgradeLink", "market://details?id=com.zaltavan.m")
                .put("fbPermissions", List.of("email"))
                .put("api", api);
    }

    private static Json method(String url, String verb, List<String> query, List<String> fields) {
        Json m = new Json().put("url", url).put("method", verb);
        if (query != null) m.put("query", query);
        if (fields != null) m.put("fields", fields);
        return m;
    }

    private static Json registrationError(int code, String text) {
        return new Json().put("result", false).put("errorCode", code)
                .put("errorType", "RegistrationException").put("error", text);
    }

    private Json register(Map<String, String> f) {
        String first = f.getOrDefault("firstName", "").trim();
        String last = f.getOrDefault("lastName", "").trim();
        String email = f.getOrDefault("emailId", "").trim();
        String password = f.getOrDefault("password", "");
        String gender = f.getOrDefault("gender", "").trim().toLowerCase();
        String fbToken = f.getOrDefault("fbAccessToken", "").trim();
        if (first.isEmpty() || last.isEmpty()) return registrationError(2, "Please enter your first and last name.");
        if (!EMAIL.matcher(email).matches()) return registrationError(3, "Please enter a valid email address.");
        if (password.isEmpty()) return registrationError(4, "Please enter a password.");
        LocalDate dob = parseDate(f.getOrDefault("dob", ""));
        if (dob == null || dob.isAfter(LocalDate.now())) return registrationError(5, "Please enter a valid date of birth.");
        if (Period.between(dob, LocalDate.now()).getYears() < MINIMUM_AGE) return registrationError(0, "Too young");
        if (!gender.equals("male") && !gender.equals("female")) return registrationError(6, "Please select a gender.");
        Integer country, region;
        try {
            country = optInt(f.get("country"));
            region = optInt(f.get("region"));
        } catch (NumberFormatException e) {
            return registrationError(7, "Please choose a valid country and state.");
        }
        if ((country != null && !countries.containsKey(country)) || (region != null
                && (country == null || !states.getOrDefault(country, Map.of()).containsKey(region))))
            return registrationError(7, "Please choose a valid country and state.");
        if (!fbToken.isEmpty()) {
            if (!facebook.containsKey(fbToken)) return registrationError(8, "Error validating access token.");
            if (memberByFacebook(fbToken) != null)
                return registrationError(8, "This Facebook account is already tied to a zaltaVan account.");
        }
        Member m = new Member();
        m.email = email;
        m.password = password;
        m.firstName = first;
        m.lastName = last;
        m.dob = f.get("dob").trim();
        m.gender = gender;
        m.country = country;
        m.region = region;
        m.zipcode = f.getOrDefault("zipcode", "");
        m.conversionCode = f.getOrDefault("conversionCode", "");
        m.formType = f.getOrDefault("formType", "");
        m.fbAccessToken = fbToken.isEmpty() ? null : fbToken;
        for (String k : COUNT_KEYS) m.counts.put(k, 0);
        synchronized (members) {
            if (members.containsKey(email.toLowerCase()))
                return registrationError(1, "Email address is already registered.");
            m.memberId = nextMemberId.getAndIncrement();
            issueKeys(m);
            members.put(email.toLowerCase(), m);
        }
        return signedIn(m);
    }

    private Json facebookAuthenticate(Map<String, String> f) {
        FbAccount a = facebook.get(f.getOrDefault("accessToken", "").trim());
        if (a == null) return new Json().put("error", "Error validating access token.");
        Member linked = memberByFacebook(a.token);
        if (linked != null) {
            issueKeys(linked);
            return signedIn(linked);
        }
        if (member(a.email) != null)
            return new Json().put("error",
                    "Email address exists but Facebook account is not tied to the zaltaVan account.");
        Json j = new Json().put("result", false).put("emailId", a.email).put("password", randomHex(6))
                .put("firstName", a.firstName).put("lastName", a.lastName).put("dob", a.dob).put("gender", a.gender);
        if (a.countryId != null) j.put("countryId", a.countryId);
        if (a.stateId != null) j.put("stateId", a.stateId);
        return j.put("zipCode", a.zip).put("accessToken", a.token);
    }

    private Json counts(HttpExchange ex, String since) {
        Member m = authenticate(ex.getRequestHeaders().getFirst("X-AuthToken"));
        if (m == null) return new Json().put("error", "Not Logged In");
        Json j = new Json();
        for (String k : COUNT_KEYS) j.put(k, m.counts.getOrDefault(k, 0));
        if (since != null) {
            for (String k : COUNT_KEYS)
                j.put("hasNew" + Character.toUpperCase(k.charAt(0)) + k.substring(1), m.counts.getOrDefault(k, 0) > 0);
        }
        return j;
    }

    private static Json geoList(Map<Integer, String> entries) {
        List<Json> data = new ArrayList<>();
        entries.forEach((id, name) -> data.add(new Json().put("id", id).put("name", name)));
        return new Json().put("data", data);
    }

    // ---- helpers ----

    private Json signedIn(Member m) {
        synchronized (m) {
            return new Json().put("result", true).put("memberId", m.memberId)
                    .put("privateKey", m.privateKey).put("publicKey", m.publicKey);
        }
    }

    private static void issueKeys(Member m) {
        synchronized (m) {
            m.privateKey = randomHex(16);
            m.publicKey = randomHex(16);
        }
    }

    private Member memberByFacebook(String token) {
        for (Member m : members.values())
            if (token.equals(m.fbAccessToken)) return m;
        return null;
    }

    /** Checks "publicKey:unixSeconds:md5hex(publicKey + unixSeconds + privateKey)". */
    private Member authenticate(String header) {
        if (header == null) return null;
        String[] p = header.trim().split(":", -1);
        if (p.length != 3 || p[0].isEmpty() || !p[1].matches("\\d{1,12}")) return null;
        for (Member m : members.values()) {
            String pub, priv;
            synchronized (m) {
                pub = m.publicKey;
                priv = m.privateKey;
            }
            if (p[0].equals(pub)) return md5Hex(pub + p[1] + priv).equalsIgnoreCase(p[2]) ? m : null;
        }
        return null;
    }

    static String md5Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static LocalDate parseDate(String s) {
        String[] p = s.trim().split("-");
        if (p.length != 3) return null;
        try {
            return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Integer optInt(String s) {
        return s == null || s.trim().isEmpty() ? null : Integer.valueOf(s.trim());
    }

    /** A JSON object written in insertion order; values are String, Number, Boolean, Json or List. */
    static final class Json {
        private final LinkedHashMap<String, Object> fields = new LinkedHashMap<>();

        Json put(String key, Object value) {
            fields.put(key, value);
            return this;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            write(sb, this);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object v) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof Json) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<String, Object> e : ((Json) v).fields.entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, e.getKey());
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, o);
                }
                sb.append(']');
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else {
                String s = v.toString();
                sb.append('"');
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            }
        }
    }
}
