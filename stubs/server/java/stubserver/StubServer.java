// Stand-in for the app's REST server (not the real one). It answers the app's calls under
// https://www.ixdavan.fr|be/api/{lang}/..., the Google places web service the app calls at
// https://maps.googleapis.com/maps/api/..., and the outside pages the app opens (hosted card page,
// 3-D Secure and Ogone return pages, Edenred login), from its own state and the JSON files in data/.
//
// Start: java -cp <classes>:gson-2.11.0.jar stubserver.StubServer [port=443] [dataDir=stubs/server/data]
// (or -Dstub.port / -Dstub.data); it listens on 127.0.0.1 only, with the certificate in stubs/server/stub.p12.
// In-process: StubServer s = StubServer.start(18443); ... s.stop();
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Clock;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String SESSION_COOKIE = "IXSESSID";

    private final HttpsServer server;
    private final ExecutorService executor;
    final Shop shop;
    final Api api;
    /** The pictures' solid colours, dark enough for the white and light grey texts laid over them. */
    private static final int[] PICTURE_COLOURS = {0x7B1E2B, 0x1F4E79, 0x2A5A36, 0x5B2C6F, 0x7A3E10, 0x1B5858, 0x3F3F8F};
    private final byte[][] placeholders = new byte[PICTURE_COLOURS.length][];
    private final List<String> images = new ArrayList<>(); // the image paths asked for, in order

    /** Starts on 127.0.0.1:port with the default data directory (system property stub.data or stubs/server/data). */
    public static StubServer start(int port) throws Exception {
        return start(port, System.getProperty("stub.data", "stubs/server/data"));
    }

    /** Starts on 127.0.0.1:port; the keystore is stub.p12 beside the data directory unless stub.keystore says otherwise. */
    public static StubServer start(int port, String dataDir) throws Exception {
        return new StubServer(port, Path.of(dataDir));
    }

    private StubServer(int port, Path dataDir) throws Exception {
        shop = new Shop(dataDir);
        Shop.clock = Clock.system(Shop.ZONE);
        api = new Api(shop);
        for (int i = 0; i < PICTURE_COLOURS.length; i++) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++)
                for (int y = 0; y < 64; y++)
                    img.setRGB(x, y, PICTURE_COLOURS[i]);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            placeholders[i] = png.toByteArray();
        }

        String ksPath = System.getProperty("stub.keystore", dataDir.toAbsolutePath().getParent().resolve("stub.p12").toString());
        char[] pass = System.getProperty("stub.keystore.password", "stubstub").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ksPath)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        String host = System.getProperty("stub.host", "127.0.0.1");
        server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.start();
        log("stub server listening on https://" + host + ":" + port + " (data " + dataDir + ")");
    }

    /** Fixes the server's clock at a Paris local time (the shops' opening hours follow it). */
    public void setTime(LocalDateTime t) {
        Shop.clock = Clock.fixed(t.atZone(Shop.ZONE).toInstant(), Shop.ZONE);
    }

    /** The password-reset link last mailed to this address, as the customer would find it in the e-mail. */
    public String resetLink(String email) {
        synchronized (api) {
            return api.resetLink(email);
        }
    }

    /** Whether the out-of-zone form subscribed this e-mail to news of the postcode. */
    public boolean subscribed(String postcode, String email) {
        synchronized (api) {
            return api.subscribed(postcode, email);
        }
    }

    /** The CV file the last job application sent, as the server received it. */
    public byte[] lastCv() {
        synchronized (api) {
            return api.lastCv();
        }
    }

    /** The shop runs out of a product: from now on the server has it out of stock there. */
    public void runOut(String idStore, String idProduct) {
        synchronized (api) {
            shop.runOut(idStore, idProduct);
        }
    }

    /** Whether the app asked for this image, e.g. /news-7101-600x800/actualite.jpg. */
    public boolean imageAskedFor(String path) {
        synchronized (api) {
            return images.contains(path);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "443"));
        String data = args.length > 1 ? args[1] : System.getProperty("stub.data", "stubs/server/data");
        start(port, data);
    }

    static void log(String s) {
        System.out.println("[stub] " + s);
    }

    // ---- request / response ----

    static class Req {
        String method, host, path, body, contentType;
        byte[] raw;
        Map<String, List<String>> query = new LinkedHashMap<>(), form = new LinkedHashMap<>();
        Api.Session session;

        String q(String k) {
            List<String> v = query.get(k);
            return v == null ? "" : v.get(0);
        }

        String f(String k) {
            List<String> v = form.get(k);
            return v == null ? "" : v.get(0);
        }

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(body);
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (Exception e) {
                return new JsonObject();
            }
        }

        /** Base URL of the site the request came to, e.g. https://www.ixdavan.fr. */
        String base() {
            return "https://" + host;
        }
    }

    static class Resp {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        String location;

        static Resp json(JsonElement e) {
            Resp r = new Resp();
            r.body = GSON.toJson(e).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Resp text(int status, String type, String s) {
            Resp r = new Resp();
            r.status = status;
            r.type = type;
            r.body = s.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Resp notFound() {
            return text(404, "application/json; charset=utf-8", "{\"error\":\"not_found\"}");
        }

        static Resp redirect(String url) {
            Resp r = text(302, "text/html; charset=utf-8", "<a href=\"" + url + "\">" + url + "</a>");
            r.location = url;
            return r;
        }
    }

    static void parseForm(String s, Map<String, List<String>> into) {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = dec(i < 0 ? pair : pair.substring(0, i)), v = i < 0 ? "" : dec(pair.substring(i + 1));
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return s;
        }
    }

    private void handle(HttpExchange ex) {
        try (ex) {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.host = host == null ? "www.ixdavan.fr" : host.replaceAll(":\\d+$", "");
            r.path = ex.getRequestURI().getRawPath();
            parseForm(ex.getRequestURI().getRawQuery(), r.query);
            r.raw = ex.getRequestBody().readAllBytes();
            r.body = new String(r.raw, StandardCharsets.UTF_8);
            r.contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (r.contentType.startsWith("application/x-www-form-urlencoded"))
                parseForm(r.body, r.form);

            Resp resp;
            synchronized (api) {
                r.session = api.session(cookie(ex.getRequestHeaders().get("Cookie")));
                // Tells whether the request came signed in: the app takes a "no" after a "yes" for a
                // lost session, so a sign-out's own answer still says "yes".
                boolean signedIn = r.session.customer != null;
                if (r.host.equals("maps.googleapis.com"))
                    resp = Google.handle(shop, r);
                else if (r.path.startsWith("/api/"))
                    resp = api.handle(r);
                else if (r.path.matches("(?i).*\\.(png|jpe?g|gif|webp)$") || r.path.startsWith("/product-")) {
                    images.add(r.path);
                    resp = image(r.path);
                }
                else
                    resp = api.page(r);
                if (!r.host.equals("maps.googleapis.com")) {
                    ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + r.session.id + "; Path=/");
                    ex.getResponseHeaders().add("x-customer-authenticated", signedIn ? "yes" : "no");
                    if (api.storeClosed(r.session))
                        ex.getResponseHeaders().add("x-store-closed", "yes");
                }
            }
            log(r.method + " " + r.host + ex.getRequestURI() + " -> " + resp.status);
            ex.getResponseHeaders().add("Content-Type", resp.type);
            if (resp.location != null)
                ex.getResponseHeaders().add("Location", resp.location);
            ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
            if (resp.body.length > 0)
                ex.getResponseBody().write(resp.body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Every session cookie value the request carries (the app may send the header twice). */
    private static List<String> cookie(List<String> headers) {
        List<String> ids = new ArrayList<>();
        if (headers != null)
            for (String h : headers)
                for (String part : h.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(SESSION_COOKIE))
                        ids.add(kv[1]);
                }
        return ids;
    }

    /** A solid picture whose colour follows the picture's id, the first number of its path: neighbouring ids differ. */
    private Resp image(String path) {
        Resp r = new Resp();
        r.type = "image/png";
        String id = path.replaceAll("^\\D*(\\d*).*$", "$1");
        r.body = placeholders[id.isEmpty() ? 0 : (int) (Long.parseLong(id) % placeholders.length)];
        return r;
    }

    static JsonArray array(Iterable<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items)
            a.add(e);
        return a;
    }
}
