// STAND-IN for the maker's server, which can't be had here. It answers, on this machine's port 443
// (https, with a certificate for localhost that it makes when it starts), the addresses that the app's
// live code calls, in the formats the app parses; port 80 (http) serves only the images and moves any
// other address to https. Its state lives in memory, seeded from seed.txt beside it; every answer is
// computed from that state and the request. Memberships are paid: it starts with none, and only a
// test's own call (grantMembership) gives one.
// Alone: mvn -q test-compile exec:java -Dexec.mainClass=standin.StandInServer -Dexec.classpathScope=test
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServer {

    private static final String PASSWORD = "stand-in";
    private static final Pattern PAGE = Pattern.compile(
            "/([a-z]{2})/(Login|Membership|PersonalData|Activation|CollectBonus|Stores|ContactUs|Deals|App)/(?:(sync|next|done|checkvalid|auth)/)?");

    private static SSLContext ssl;

    private static final class User {
        int id, account;
        String name, password;
        boolean infoComplete;
        final List<String> memberships = new ArrayList<>(); // country;tier;expiry
    }

    private static final class Ad {
        int user;
        String[] fields; // the ten fields the app reads
    }

    // The state
    private static final Map<Integer, User> users = new LinkedHashMap<>();
    private static final Map<String, String> secretInts = new LinkedHashMap<>();
    private static final List<String> preventedApps = new ArrayList<>();
    private static final List<Ad> ads = new ArrayList<>();
    private static final Map<String, String> deviceTokens = new HashMap<>(); // token -> device serial
    private static final Map<String, Integer> userTokens = new HashMap<>();  // token -> user id
    private static final Map<String, Integer> deviceUsers = new HashMap<>(); // device serial -> user id
    private static final Set<String> alertedAds = new HashSet<>();           // user id:ad id
    private static final Map<Integer, String> adsLastOnAt = new HashMap<>();
    private static final List<String> scannedCodes = new ArrayList<>();      // forUse|forInfo:user id:codes
    private static String settings;

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on http://localhost and https://localhost (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    /** Starts the server once in this JVM and has the JVM trust its certificate. */
    public static synchronized void start() throws Exception {
        if (ssl != null) return;
        reset();
        ssl = certificate();
        InetAddress loopback = InetAddress.getLoopbackAddress();

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        http.createContext("/", exchange -> handle(exchange, false));
        http.setExecutor(Executors.newCachedThreadPool(StandInServer::daemon));
        http.start();

        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", exchange -> handle(exchange, true));
        https.setExecutor(Executors.newCachedThreadPool(StandInServer::daemon));
        https.start();

        // as a device that was given the server's certificate
        SSLContext.setDefault(ssl);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "stand-in server");
        thread.setDaemon(true);
        return thread;
    }

    private static SSLContext certificate() throws Exception {
        File dir = Files.createTempDirectory("stand-in").toFile();
        File store = new File(dir, "localhost.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool: " + output);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("localhost", keys.getCertificate("localhost"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    /** Back to the seeded state. */
    public static synchronized void reset() throws IOException {
        users.clear();
        secretInts.clear();
        preventedApps.clear();
        ads.clear();
        deviceTokens.clear();
        userTokens.clear();
        deviceUsers.clear();
        alertedAds.clear();
        adsLastOnAt.clear();
        scannedCodes.clear();
        try (InputStream in = StandInServer.class.getResourceAsStream("seed.txt")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String kind = line.substring(0, line.indexOf('='));
                String[] f = line.substring(kind.length() + 1).split(";", -1);
                switch (kind) {
                    case "user":
                        User user = new User();
                        user.id = Integer.parseInt(f[0]);
                        user.account = Integer.parseInt(f[1]);
                        user.name = f[2];
                        user.password = f[3];
                        users.put(user.id, user);
                        break;
                    case "settings":
                        settings = String.join("¶", f);
                        break;
                    case "secret":
                        secretInts.put(f[0], f[1] + ";" + f[2] + ";" + f[3] + ";" + f[4]);
                        break;
                    case "prevented":
                        preventedApps.add(f[0] + "‡" + f[1] + "‡" + f[2] + "‡" + f[3] + "‡0");
                        break;
                    case "ad":
                        Ad ad = new Ad();
                        ad.user = Integer.parseInt(f[1]);
                        ad.fields = new String[]{f[0], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10]};
                        ads.add(ad);
                        break;
                    default:
                        throw new IOException("seed.txt: " + line);
                }
            }
        }
    }

    // ---- What only a test may call ------------------------------------------------------------

    /** Gives a user a paid membership: country, tier 1 (bronze) to 3 (gold), expiry as "dd MMM yyyy". */
    public static synchronized void grantMembership(int _User, String _Country, int _Tier, String _Expiry) {
        users.get(_User).memberships.add(_Country + ";" + _Tier + ";" + _Expiry);
    }

    /** The scanned store codes it took, as "forUse:user:codes" or "forInfo:user:codes". */
    public static synchronized List<String> scannedCodes() {
        return new ArrayList<>(scannedCodes);
    }

    /** When the user's ads were last fetched, as the app reported it. */
    public static synchronized String adsLastOnAt(int _User) {
        return adsLastOnAt.get(_User);
    }

    // ---- Requests --------------------------------------------------------------------------------

    private static void handle(HttpExchange _Exchange, boolean _Secure) throws IOException {
        try {
            String body = new String(_Exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = parse(body);
            Map<String, String> query = parse(_Exchange.getRequestURI().getRawQuery());
            String path = _Exchange.getRequestURI().getPath();
            synchronized (StandInServer.class) {
                if (_Secure || path.matches("/img/[a-z]+\\.png")) {
                    secure(_Exchange, path, form, query);
                } else {
                    // plain http serves only the images: any other address moves to https
                    redirect(_Exchange, "https://" + _Exchange.getRequestHeaders().getFirst("Host") + _Exchange.getRequestURI());
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(_Exchange, 500, "text/plain", "error");
        } finally {
            _Exchange.close();
        }
    }

    private static void secure(HttpExchange _Exchange, String _Path, Map<String, String> _Form, Map<String, String> _Query) throws IOException {
        switch (_Path) {
            case "/ajax/Device/Token-Serial/": {
                String token = UUID.randomUUID().toString().replace("-", "");
                deviceTokens.put(token, _Form.getOrDefault("DvcSerial", ""));
                line(_Exchange, token);
                break;
            }
            case "/ajax/User/Token-2/": {
                User user = users.get(number(_Form.get("UsrID")));
                String token = "";
                if (user != null) {
                    token = UUID.randomUUID().toString().replace("-", "");
                    userTokens.put(token, user.id);
                }
                line(_Exchange, token);
                break;
            }
            case "/ajax/Account/Device-User-Get/": {
                User user = users.get(deviceUsers.get(_Form.get("DvcSerial")));
                line(_Exchange, user == null ? "0;0" : user.id + ";" + user.account);
                break;
            }
            default:
                site(_Exchange, _Path, _Form, _Query);
        }
    }

    private static void site(HttpExchange _Exchange, String _Path, Map<String, String> _Form, Map<String, String> _Query) throws IOException {
        User user = users.get(number(_Form.get("UsrID")));
        boolean deviceUser = user != null && user.id == deviceUsers.getOrDefault(_Form.get("DvcSerial"), 0);
        switch (_Path) {
            case "/Control/auth-Device/":
            case "/Control/auth-User/": {
                String token = _Form.getOrDefault("Token", "");
                boolean valid = _Path.endsWith("Device/") ? deviceTokens.containsKey(token) : userTokens.containsKey(token);
                if (!valid || !_Query.containsKey("retURL")) {
                    send(_Exchange, 403, "text/html", html("Refused", "<p>This sign-in token is not valid.</p>"));
                } else {
                    _Exchange.getResponseHeaders().add("Set-Cookie", "Token=" + token + "; Path=/");
                    redirect(_Exchange, _Query.get("retURL"));
                }
                return;
            }
            case "/ajax-APP/a7laSale/Check-Valid/":
                line(_Exchange, deviceUser ? "1" : "-1");
                return;
            case "/ajax-APP/a7laSale/Basic-sync/":
                line(_Exchange, deviceUser ? userPart(user) : "-1");
                return;
            case "/ajax-APP/a7laSale/Memberships-sync/":
                line(_Exchange, now() + "Ÿ" + (deviceUser ? userPart(user) + "Ÿ" + memberships(user) + "Ÿ" + secretInts(user) : "-1Ÿ~Ÿ~"));
                return;
            case "/ajax-APP/a7laSale/Activation-sync/": {
                if (!deviceUser) {
                    line(_Exchange, now() + "Ÿ_Ÿ~Ÿ_Ÿ-1Ÿ0Ÿ0");
                    return;
                }
                line(_Exchange, now() + "Ÿ" + settings + "Ÿ" + secretInts(user) + "Ÿ" + prevented() + "Ÿ" + userPart(user)
                        + "Ÿ" + take("forUse", user, _Form.get("ScannedCodes_forUse"))
                        + "Ÿ" + take("forInfo", user, _Form.get("ScannedCodes_forInfo")));
                return;
            }
            case "/ajax/Common/TodayNow/":
                line(_Exchange, now());
                return;
            case "/ajax/ADs/Get/":
                line(_Exchange, ads(number(_Form.get("UsrID"))));
                return;
            case "/ajax/ADs/Set-Alerted/":
                for (String id : _Form.getOrDefault("ADIDs", "").split(",")) {
                    alertedAds.add(number(_Form.get("UsrID")) + ":" + id.trim());
                }
                line(_Exchange, "1");
                return;
            case "/ajax/ADs/Set-LastOnAt/":
                adsLastOnAt.put(number(_Form.get("UsrID")), _Form.get("LastOnAt"));
                line(_Exchange, "1");
                return;
            case "/Embed/loading-AD/":
                send(_Exchange, 200, "text/html", html("Ad", "<p>Deals of the week: new stores take your card.</p>"));
                return;
            default:
                if (_Path.matches("/img/[a-z]+\\.png")) {
                    image(_Exchange, _Path);
                } else {
                    page(_Exchange, _Path, _Form);
                }
        }
    }

    /** The web pages the web screens show. */
    private static void page(HttpExchange _Exchange, String _Path, Map<String, String> _Form) throws IOException {
        Matcher m = PAGE.matcher(_Path);
        if (!m.matches()) {
            send(_Exchange, 404, "text/html", html("Not found", "<p>No such page.</p>"));
            return;
        }
        String lang = m.group(1), name = m.group(2), step = m.group(3);
        String self = "https://" + _Exchange.getRequestHeaders().getFirst("Host") + _Exchange.getRequestURI();
        String base = "https://" + _Exchange.getRequestHeaders().getFirst("Host") + "/" + lang + "/" + name + "/";
        if (step != null) {
            send(_Exchange, 200, "text/html", html(name, step.equals("done")
                    ? "<p>Your card is activated.</p><p><a href=\"" + base + "next/\">Continue</a></p>" : "<p>One moment…</p>"));
            return;
        }
        if (name.equals("App")) {
            send(_Exchange, 200, "text/html", html("The app", "<p>Get the latest version of the sales card app here.</p>"));
            return;
        }

        // Who is asking: the session that auth-Device or auth-User opened
        String token = cookie(_Exchange, "Token");
        String device = deviceTokens.get(token);
        User user = users.get(userTokens.containsKey(token) ? userTokens.get(token) : deviceUsers.get(device));
        boolean open = name.equals("Stores");
        if (!open && (name.equals("Login") ? device == null : user == null)) {
            redirect(_Exchange, base + "auth/?retURL=" + URLEncoder.encode(self, StandardCharsets.UTF_8));
            return;
        }

        String links = "<p><a href=\"" + base + "sync/?retURL=" + URLEncoder.encode(self, StandardCharsets.UTF_8) + "\">Refresh</a></p>"
                + ("Activation".equals(name) ? "<p><a href=\"" + base + "done/\">Activate</a></p>" : "")
                + "<p><a href=\"" + base + "next/\">Continue</a></p>";
        switch (name) {
            case "Login":
                if (_Form.containsKey("user")) {
                    for (User candidate : users.values()) {
                        if (candidate.name.equalsIgnoreCase(_Form.get("user").trim()) && candidate.password.equals(_Form.get("password"))) {
                            deviceUsers.put(device, candidate.id);
                            redirect(_Exchange, base + "next/");
                            return;
                        }
                    }
                }
                send(_Exchange, 200, "text/html", html("Sign in", (_Form.containsKey("user") ? "<p>Wrong name or password.</p>" : "")
                        + "<form method=\"post\" action=\"" + base + "\"><input name=\"user\"><input type=\"password\" name=\"password\">"
                        + "<button>Sign in</button></form>"));
                return;
            case "Membership":
                send(_Exchange, 200, "text/html", html("Memberships", "<p>" + (user.memberships.isEmpty()
                        ? "No membership yet: memberships are paid." : String.join("<br>", user.memberships)) + "</p>" + links));
                return;
            case "PersonalData":
                if (_Form.containsKey("name") && !_Form.get("name").isBlank()) {
                    user.name = _Form.get("name").trim();
                    user.infoComplete = true;
                }
                send(_Exchange, 200, "text/html", html("Personal info", "<form method=\"post\" action=\"" + base + "\">"
                        + "<input name=\"name\" value=\"" + user.name + "\"><button>Save</button></form>"
                        + (user.infoComplete ? "<p>Your info is complete.</p>" : "") + links));
                return;
            default:
                send(_Exchange, 200, "text/html", html(name, "<p>" + name + (user == null ? "" : " for " + user.name) + "</p>" + links));
        }
    }

    // ---- The parts of the answers ----------------------------------------------------------------

    private static String now() {
        return new SimpleDateFormat("dd MMM yyyy hh:mm:ss a", Locale.ENGLISH).format(new Date());
    }

    private static String userPart(User _User) {
        return (_User.infoComplete ? "1" : "0") + "‡" + _User.name + "‡" + _User.account;
    }

    private static String memberships(User _User) {
        return _User.memberships.isEmpty() ? "~" : String.join("¶", _User.memberships);
    }

    private static String secretInts(User _User) {
        List<String> parts = new ArrayList<>();
        for (String membership : _User.memberships) {
            String country = membership.split(";")[0];
            String part = country + "@" + secretInts.getOrDefault(country, "_");
            if (!parts.contains(part)) parts.add(part);
        }
        return parts.isEmpty() ? "~" : String.join("¶", parts);
    }

    private static String prevented() {
        return preventedApps.isEmpty() ? "~" : String.join("¶", preventedApps);
    }

    private static String take(String _List, User _User, String _Codes) {
        if (_Codes == null || _Codes.isBlank()) return "0";
        scannedCodes.add(_List + ":" + _User.id + ":" + _Codes);
        return "1";
    }

    private static String ads(int _User) {
        List<String> fields = new ArrayList<>();
        for (Ad ad : ads) {
            if ((ad.user == 0 || ad.user == _User) && !alertedAds.contains(_User + ":" + ad.fields[0])) {
                fields.addAll(List.of(ad.fields));
            }
        }
        return fields.isEmpty() ? "~" : String.join("¶", fields);
    }

    // ---- HTTP ------------------------------------------------------------------------------------

    private static Map<String, String> parse(String _Encoded) {
        Map<String, String> values = new HashMap<>();
        if (_Encoded == null) return values;
        for (String pair : _Encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static int number(String _Value) {
        try {
            return Integer.parseInt(_Value == null ? "" : _Value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String cookie(HttpExchange _Exchange, String _Name) {
        String header = _Exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                if (part.trim().startsWith(_Name + "=")) return part.trim().substring(_Name.length() + 1);
            }
        }
        return "";
    }

    private static String html(String _Title, String _Body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + _Title + "</title></head><body><h1>"
                + _Title + "</h1>" + _Body + "</body></html>";
    }

    private static void line(HttpExchange _Exchange, String _Line) throws IOException {
        send(_Exchange, 200, "text/plain", _Line + "\n");
    }

    private static void redirect(HttpExchange _Exchange, String _Location) throws IOException {
        _Exchange.getResponseHeaders().add("Location", _Location);
        send(_Exchange, 302, "text/plain", "");
    }

    private static void image(HttpExchange _Exchange, String _Path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(_Path.hashCode() & 0xFFFFFF);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) image.setRGB(x, y, color.getRGB());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(_Exchange, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange _Exchange, int _Status, String _Type, String _Body) throws IOException {
        send(_Exchange, _Status, _Type.contains("charset") ? _Type : _Type + "; charset=utf-8", _Body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange _Exchange, int _Status, String _Type, byte[] _Body) throws IOException {
        _Exchange.getResponseHeaders().set("Content-Type", _Type);
        _Exchange.sendResponseHeaders(_Status, _Body.length == 0 ? -1 : _Body.length);
        try (OutputStream out = _Exchange.getResponseBody()) {
            out.write(_Body);
        }
    }
}
