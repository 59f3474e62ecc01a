// Stand-in for the app's REST server (not the real one): catalogue, stores, zones and opening hours,
// read from the JSON files in the data directory.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class Shop {

    static final ZoneId ZONE = ZoneId.of("Europe/Paris");

    final Path dir;
    final JsonObject setup, server;
    final JsonArray sites, customers, discounts, messages, places;
    final JsonObject zendesk, dictionary;
    final Map<String, JsonObject> products = new HashMap<>(), stores = new HashMap<>(), paymentModes = new HashMap<>();

    Shop(Path dir) throws IOException {
        this.dir = dir;
        setup = read("setup.json").getAsJsonObject();
        server = read("server.json").getAsJsonObject();
        sites = read("sites.json").getAsJsonArray();
        customers = read("customers.json").getAsJsonArray();
        discounts = read("discounts.json").getAsJsonArray();
        messages = read("messages.json").getAsJsonArray();
        places = read("places.json").getAsJsonArray();
        zendesk = read("zendesk.json").getAsJsonObject();
        dictionary = read("dictionary.json").getAsJsonObject();
        for (JsonElement e : setup.getAsJsonArray("product"))
            products.put(str(e.getAsJsonObject(), "id_product"), e.getAsJsonObject());
        for (JsonElement e : setup.getAsJsonArray("store"))
            stores.put(str(e.getAsJsonObject(), "id_store"), e.getAsJsonObject());
        for (JsonElement e : setup.getAsJsonArray("paymentMode"))
            paymentModes.put(str(e.getAsJsonObject(), "id_payment_mode"), e.getAsJsonObject());
    }

    /** Reads a data file without its "_about" line; a file holding only "items" gives that array. */
    private JsonElement read(String name) throws IOException {
        JsonObject o = JsonParser.parseString(Files.readString(dir.resolve(name), StandardCharsets.UTF_8)).getAsJsonObject();
        o.remove("_about");
        return o.has("items") ? o.get("items") : o;
    }

    // ---- small JSON helpers shared by the server classes ----

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean bool(String v) {
        return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes");
    }

    static double num(String v) {
        try {
            return Double.parseDouble(v.replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }

    static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static boolean contains(JsonArray a, String value) {
        for (JsonElement e : a)
            if (e.isJsonPrimitive() && e.getAsString().equals(value))
                return true;
        return false;
    }

    String config(String name) {
        for (JsonElement e : setup.getAsJsonArray("configuration"))
            if (str(e.getAsJsonObject(), "name").equals(name))
                return str(e.getAsJsonObject(), "value");
        return "";
    }

    // ---- catalogue ----

    /** Unit price of a product for takeaway (vae) or delivery. */
    double price(String idProduct, boolean vae) {
        JsonObject p = products.get(idProduct);
        return p == null ? 0 : num(str(p, vae ? "price_ttc_vae" : "price_ttc"));
    }

    /** The side dish group of a product, matched by the key the app sends (cross-selling id or category). */
    JsonObject sidedish(String idProduct, String key) {
        for (JsonElement e : arr(products.get(idProduct), "sidedishes")) {
            JsonObject s = e.getAsJsonObject();
            if (str(s, "id_cross_selling").equals(key) || str(s, "id_category").equals(key))
                return s;
        }
        return null;
    }

    JsonObject category(String id) {
        for (JsonElement e : setup.getAsJsonArray("category"))
            if (str(e.getAsJsonObject(), "id_category").equals(id))
                return e.getAsJsonObject();
        return null;
    }

    void runOut(String idStore, String idProduct) {
        JsonObject s = server.getAsJsonObject("stockout");
        if (!s.has(idStore))
            s.add(idStore, new JsonArray());
        s.getAsJsonArray(idStore).add(idProduct);
    }

    JsonArray stockout(String idStore) {
        JsonObject s = server.getAsJsonObject("stockout");
        return s != null && s.has(idStore) ? s.getAsJsonArray(idStore) : new JsonArray();
    }

    // ---- stores and hours ----

    boolean active(String idStore) {
        JsonObject s = stores.get(idStore);
        return s != null && bool(str(s, "active"));
    }

    boolean exceptionallyClosed(String idStore) {
        return contains(arr(server, "closed_stores"), idStore);
    }

    /** Opening hours entry of a day; the array starts on Sunday. */
    private JsonObject hours(JsonObject store, LocalDateTime t) {
        return arr(store, "opening_hours").get(t.getDayOfWeek().getValue() % 7).getAsJsonObject();
    }

    private static int hhmm(String s) {
        String[] p = s.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    boolean isOpen(String idStore, LocalDateTime t) {
        JsonObject s = stores.get(idStore);
        if (s == null || !bool(str(s, "active")) || exceptionallyClosed(idStore))
            return false;
        JsonObject h = hours(s, t);
        int m = t.getHour() * 60 + t.getMinute();
        return (!bool(str(h, "is_closed_am")) && m >= hhmm(str(h, "time_opening_am")) && m <= hhmm(str(h, "time_closing_am")))
                || (!bool(str(h, "is_closed_pm")) && m >= hhmm(str(h, "time_opening_pm")) && m <= hhmm(str(h, "time_closing_pm")));
    }

    boolean closedAllDay(String idStore, LocalDateTime t) {
        JsonObject s = stores.get(idStore);
        if (s == null || exceptionallyClosed(idStore))
            return true;
        JsonObject h = hours(s, t);
        return bool(str(h, "is_closed_am")) && bool(str(h, "is_closed_pm"));
    }

    /** The server's clock: the real time, unless StubServer.setTime fixed it. */
    static Clock clock = Clock.system(ZONE);

    static LocalDateTime now() {
        return LocalDateTime.now(clock).withSecond(0).withNano(0);
    }

    // ---- delivery zones ----

    /** Finds the zone of a point or postcode: {id_store, id_postcode, id_district, minimum_shipping}, or null. */
    JsonObject zone(Double lat, Double lng, String postcode, String idPostcode) {
        for (JsonElement e : setup.getAsJsonArray("postcode")) {
            JsonObject pc = e.getAsJsonObject();
            String district = "";
            boolean hit;
            if (lat != null && lng != null) {
                hit = inside(arr(pc, "polygons"), lat, lng);
                for (JsonElement d : arr(pc, "districts"))
                    if (inside(arr(d.getAsJsonObject(), "polygons"), lat, lng))
                        district = str(d.getAsJsonObject(), "id_district");
            } else {
                hit = (!postcode.isEmpty() && postcode.equals(str(pc, "postcode"))) || (!idPostcode.isEmpty() && idPostcode.equals(str(pc, "id_postcode")));
            }
            if (!hit)
                continue;
            for (JsonObject s : stores.values()) {
                if (bool(str(s, "active")) && contains(arr(s, "postcodes"), str(pc, "id_postcode"))) {
                    JsonObject z = new JsonObject();
                    z.addProperty("id_store", str(s, "id_store"));
                    z.addProperty("id_postcode", str(pc, "id_postcode"));
                    z.addProperty("id_district", district);
                    z.addProperty("postcode", str(pc, "postcode"));
                    z.addProperty("minimum_shipping", str(s, "minimum_shipping"));
                    return z;
                }
            }
        }
        return null;
    }

    /** Ray casting over every ring of a polygon list [[{lat,lng}...]...]. */
    private static boolean inside(JsonArray polygons, double lat, double lng) {
        for (JsonElement ring : polygons) {
            JsonArray r = ring.getAsJsonArray();
            boolean in = false;
            for (int i = 0, j = r.size() - 1; i < r.size(); j = i++) {
                double yi = num(str(r.get(i).getAsJsonObject(), "lat")), xi = num(str(r.get(i).getAsJsonObject(), "lng"));
                double yj = num(str(r.get(j).getAsJsonObject(), "lat")), xj = num(str(r.get(j).getAsJsonObject(), "lng"));
                if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi)
                    in = !in;
            }
            if (in)
                return true;
        }
        return false;
    }
}
