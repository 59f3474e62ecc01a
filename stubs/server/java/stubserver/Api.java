// Stand-in for the app's REST server (not the real one): the /api/{lang}/... endpoints and the
// outside pages (card entry, 3-D Secure / Ogone return, Edenred login), with sessions, customers,
// carts, addresses, cards and orders kept in memory and seeded from the JSON files in data/.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubserver.Shop.arr;
import static stubserver.Shop.bool;
import static stubserver.Shop.contains;
import static stubserver.Shop.money;
import static stubserver.Shop.num;
import static stubserver.Shop.str;
import static stubserver.StubServer.Req;
import static stubserver.StubServer.Resp;

class Api {

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd"), TIME = DateTimeFormatter.ofPattern("HH:mm:ss"),
            DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Form field of consumable/set -> configuration key naming the consumable product. */
    static final String[][] CONSUMABLES = {{"nbrbaguettes", "_BAGUETTES_"}, {"nbrsaucesucree", "_SAUCE_SUCREE_"},
            {"nbrsaucesalee", "_SAUCE_SALEE_"}, {"nbrgingembre", "_GINGEMBRE_"}, {"nbrwasabi", "_WASABI_"}};

    static class Line {
        String id, product;
        int qty;
        boolean offered;
        List<String[]> sides = new ArrayList<>(); // {sidedish key, id_product, quantity}
    }

    static class Cart {
        String id, date = "", time = "", store = "", address = "", placeId = "", postcode = "", idPostcode = "", idDistrict = "";
        boolean vae;
        int now = 1;
        List<Line> lines = new ArrayList<>();
        Map<String, Integer> consumables = new LinkedHashMap<>();
        List<JsonObject> discounts = new ArrayList<>();
    }

    static class Session {
        String id;
        JsonObject customer;
        Cart cart;
        JsonArray addresses = new JsonArray(); // addresses of the anonymous visitor
        List<JsonObject> cards = new ArrayList<>(); // cards kept for this session only
        boolean edenred;
        String edenredLogin = ""; // the Edenred account linked
        double edenredBalance;
        double loyalty; // part of the loyalty balance deducted from the order being paid
        boolean smsSent; // a confirmation code was sent for the order being paid
    }

    static class Pending {
        Session session;
        String mode, card = "";
        double edenredPart;
        boolean done;
        String order = "";
    }

    private final Shop shop;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, JsonObject> customers = new LinkedHashMap<>(); // id -> customer, with internal keys
    private final Map<String, Cart> savedCarts = new HashMap<>(); // id_customer -> cart kept at sign-out
    private final Map<String, Pending> pendings = new HashMap<>();
    private final Map<String, JsonObject> cardTokens = new HashMap<>();
    private final Map<String, String> resetLinks = new HashMap<>(), uploads = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>(); // upload id -> the file's bytes
    private final List<String[]> subscriptions = new ArrayList<>();
    private final List<JsonObject> tickets = new ArrayList<>(), applications = new ArrayList<>();
    private int nextId = 1000;

    Api(Shop shop) {
        this.shop = shop;
        for (JsonElement e : shop.customers) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            customers.put(str(c, "id_customer"), c);
        }
    }

    private String id() {
        return String.valueOf(nextId++);
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x));
        return s.toString();
    }

    private Cart newCart() {
        Cart c = new Cart();
        c.id = id();
        return c;
    }

    Session session(List<String> ids) {
        for (String id : ids)
            if (sessions.containsKey(id))
                return sessions.get(id);
        Session s = new Session();
        s.id = token();
        s.cart = newCart();
        sessions.put(s.id, s);
        return s;
    }

    boolean storeClosed(Session s) {
        return !s.cart.store.isEmpty() && s.cart.now == 1 && !shop.isOpen(s.cart.store, Shop.now());
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement)
                o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number)
                o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean)
                o.addProperty((String) kv[i], (Boolean) v);
            else
                o.addProperty((String) kv[i], String.valueOf(v));
        }
        return o;
    }

    private static Resp error(String message) {
        return Resp.json(obj("error", message));
    }

    // ---- routing ----

    Resp handle(Req r) {
        // /api/{lang}/{rest}
        String[] p = r.path.split("/", 4);
        String lang = p.length > 2 ? p[2] : "fr";
        String rest = p.length > 3 ? p[3] : "";
        if (rest.endsWith("/"))
            rest = rest.substring(0, rest.length() - 1);
        String[] seg = rest.split("/");
        Session s = r.session;
        boolean post = r.method.equals("POST");
        if (r.contentType.startsWith("multipart/form-data"))
            return upload(r, rest);
        switch (rest) {
            case "site": return Resp.json(shop.sites);
            case "sync": return Resp.json(obj("version", str(shop.server, "setup_version")));
            case "setupapp": return Resp.json(shop.setup);
            case "sushimessage": return Resp.json(shop.messages);
            case "translation/android/dictionary":
                return Resp.json(shop.dictionary.has(lang) ? shop.dictionary.get(lang) : shop.dictionary.get("fr"));
            case "zendeskbundle": return Resp.json(shop.zendesk);
            case "zendeskcontact": return zendeskContact(r);
            case "jobs": return jobs(r);
            case "storeclosure": {
                JsonArray a = new JsonArray();
                for (String id : shop.stores.keySet())
                    a.add(obj("id_store", Integer.parseInt(id), "closed", shop.closedAllDay(id, Shop.now())));
                return Resp.json(a);
            }
            case "customer": return Resp.json(customerJson(s));
            case "signin": return signin(s, find("email", str(r.json(), "email")), str(r.json(), "password"), true);
            case "signin/facebook": return signin(s, find("facebook_token", r.f("facebook_token")), null, false);
            case "signin/google": return signin(s, find("google_id_token", r.f("id_token")), null, false);
            case "signout": {
                if (s.customer != null)
                    savedCarts.put(str(s.customer, "id_customer"), s.cart);
                s.customer = null;
                s.cart = newCart();
                s.cards.clear();
                s.edenred = false;
                return Resp.json(obj("status", "success", "message", "logout success"));
            }
            case "customer/new/add": return inscription(r);
            case "customer/tools/checkemail": return Resp.json(obj("exist", find("email", r.q("email")) != null));
            case "customer/current": return current(r);
            case "customer/current/password": return password(r);
            case "customer/current/resetpassword": return resetPassword(r);
            case "customer/current/setsmsalert": return toggle(s, "sms");
            case "customer/current/setnewsletter": return toggle(s, "mail_alert");
            case "customer/current/removecard": return removeCard(r);
            case "neolane/signup/validation": {
                JsonObject c = find("email", r.f("email"));
                if (c == null || r.f("id_comein").isEmpty())
                    return Resp.json(obj("status", "error", "message", "Compte introuvable"));
                c.addProperty("comein", "1");
                c.getAsJsonObject("NeolaneParams").addProperty("account", r.f("id_comein"));
                return Resp.json(obj("status", "success", "message", "Votre compte fidelite est associe"));
            }
            case "address": return post ? addressCreate(r) : Resp.json(addressList(s));
            case "cart/current": return Resp.json(cartJson(s));
            case "cart/current/product": return r.method.equals("DELETE") ? cartDelete(r) : cartAdd(r);
            case "cart/current/consumable/set": {
                for (String[] c : CONSUMABLES)
                    if (r.form.containsKey(c[0]))
                        s.cart.consumables.put(shop.config(c[1]), Math.max(0, (int) num(r.f(c[0]))));
                return Resp.json(cartJson(s));
            }
            case "cart/current/discount": return discount(r);
            case "cart/current/discount/remove": return discountRemove(r);
            case "cart/current/discountfreeproduct": return freeProduct(r);
            case "cart/current/deliveryoptions": return deliveryOptions(r, false);
            case "cart/current/checkdeliveryoptions": return deliveryOptions(r, true);
            case "order": return orders(s);
            case "toolspayment/getCbEncrypt": return cbEncrypt(r);
            case "toolspayment/doPayment": return doPayment(r);
            case "toolspayment/getedenreddata":
                return Resp.json(obj("auth", s.edenred, "login", s.edenred ? s.edenredLogin : "", "authUrl", r.base() + "/edenred/login?s=" + s.id,
                        "availableAmount", s.edenred ? new JsonPrimitive(s.edenredBalance) : com.google.gson.JsonNull.INSTANCE));
            case "toolspayment/logoutEdenred": {
                s.edenred = false;
                return Resp.json(obj("status", "success"));
            }
            default:
        }
        if (seg[0].equals("store") && seg.length == 2) return store(seg[1]);
        if (seg[0].equals("storeclosure") && seg.length == 2)
            return shop.stores.containsKey(seg[1]) ? Resp.json(obj("id_store", seg[1], "closed", shop.closedAllDay(seg[1], Shop.now()))) : Resp.notFound();
        if (seg[0].equals("stockoutproduct") && seg.length == 2) return Resp.json(obj("products", shop.stockout(seg[1])));
        if (seg[0].equals("postcode") && seg.length == 3 && seg[2].equals("subscribe")) {
            subscriptions.add(new String[]{seg[1], r.f("email")});
            return Resp.json(obj("success", "1", "email", r.f("email")));
        }
        if (seg[0].equals("address") && seg.length == 2) return r.method.equals("DELETE") ? addressDelete(s, seg[1]) : addressUpdate(r, seg[1]);
        if (seg[0].equals("order") && seg.length == 2) return order(s, seg[1]);
        if (rest.startsWith("cart/current/reorder/")) return reorder(r, seg[3]);
        if (seg[0].equals("place") && seg.length == 4 && seg[2].equals("estimations")) return place(seg[1], StubServer.dec(seg[3]));
        return Resp.notFound();
    }

    // ---- customers ----

    private JsonObject find(String key, String value) {
        if (value == null || value.isEmpty())
            return null;
        for (JsonObject c : customers.values())
            if (str(c, key).equalsIgnoreCase(value))
                return c;
        return null;
    }

    private JsonArray addresses(Session s) {
        if (s.customer == null)
            return s.addresses;
        if (!s.customer.has("address"))
            s.customer.add("address", new JsonArray());
        return s.customer.getAsJsonArray("address");
    }

    private JsonArray cards(Session s) {
        JsonArray a = new JsonArray();
        if (s.customer != null)
            a.addAll(arr(s.customer, "card"));
        for (JsonObject c : s.cards)
            a.add(c);
        return a;
    }

    private JsonObject customerJson(Session s) {
        if (s.customer == null)
            return obj("id_customer", "", "address", s.addresses.deepCopy(), "card", cards(s), "orders", new JsonArray(), "ordering", new JsonArray());
        JsonObject c = s.customer.deepCopy();
        for (String k : new String[]{"password", "facebook_token", "google_id_token", "_orders"})
            c.remove(k);
        JsonArray live = new JsonArray();
        for (JsonElement a : arr(s.customer, "address"))
            if (!bool(str(a.getAsJsonObject(), "deleted")))
                live.add(a);
        c.add("address", live);
        c.add("card", cards(s));
        if (!c.has("advantageGroups"))
            c.add("advantageGroups", arr(shop.server, "advantageGroups"));
        JsonArray orders = new JsonArray(), ordering = new JsonArray();
        JsonArray all = arr(s.customer, "_orders");
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject o = orderJson(all.get(i).getAsJsonObject());
            orders.add(obj("id_order", str(o, "id_order"), "id_cart", str(o, "id_cart"), "id_store", (int) num(str(o, "id_store")),
                    "vae", str(o, "vae"), "id_address_delivery", (int) num(str(o, "id_address_delivery"))));
            if (bool(str(o, "in_progress")))
                ordering.add(o);
        }
        c.add("orders", orders);
        c.add("ordering", ordering);
        return c;
    }

    private Resp signin(Session s, JsonObject c, String password, boolean withPassword) {
        if (c == null || (withPassword && !str(c, "password").equals(password)))
            return Resp.json(obj("connectionStatus", false, "error", "invalid_credentials",
                    "message", withPassword ? "E-mail ou mot de passe incorrect" : "Aucun compte n'est associe a ce profil"));
        login(s, c);
        return Resp.json(obj("connectionStatus", true, "message", "", "error", ""));
    }

    /** Signs the session in; the anonymous cart and addresses are kept, an empty cart takes the one saved at sign-out. */
    private void login(Session s, JsonObject c) {
        s.customer = c;
        Cart saved = savedCarts.remove(str(c, "id_customer"));
        if (s.cart.lines.isEmpty() && saved != null)
            s.cart = saved;
        JsonArray own = addresses(s);
        for (JsonElement a : s.addresses)
            own.add(a);
        s.addresses = new JsonArray();
    }

    private Resp inscription(Req r) {
        String email = r.f("email").trim(), pwd = r.f("signupPassword").isEmpty() ? r.f("password") : r.f("signupPassword");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return error("Adresse e-mail invalide");
        if (find("email", email) != null)
            return error("Un compte existe deja avec cet e-mail");
        if (pwd.length() < 6)
            return error("Le mot de passe doit contenir au moins 6 caracteres");
        if (r.f("firstname").isEmpty() || r.f("lastname").isEmpty())
            return error("Nom et prenom obligatoires");
        JsonObject c = obj("id_customer", id(), "email", email, "password", pwd, "id_gender", r.f("id_gender"), "firstname", r.f("firstname"),
                "lastname", r.f("lastname"), "phone", r.f("phone"), "birthday", r.f("birthday"), "optin", r.f("optin").isEmpty() ? "0" : r.f("optin"),
                "sms", r.f("sms").isEmpty() ? "0" : r.f("sms"), "mail_alert", r.f("mail_alert").isEmpty() ? "0" : r.f("mail_alert"),
                "id_address_primary", "", "comein", r.f("id_customer_comin").isEmpty() ? "0" : "1", "customer_loyalty_cagnotte", "0.00",
                "groups", new JsonArray(), "card", new JsonArray(), "address", new JsonArray(), "mouvements", new JsonArray(),
                "sponsorship", obj("active", "1", "code", r.f("firstname").toUpperCase(Locale.ROOT).replaceAll("[^A-Z]", "") + nextId));
        c.add("NeolaneParams", obj("account", r.f("id_customer_comin").isEmpty() ? "NL" + str(c, "id_customer") : r.f("id_customer_comin"),
                "nbPoints", 0, "countBonus", 0, "countOrderFidBonus", 0, "countOrderMonth12", "0", "sumAmountMonth12", "0.00",
                "amountExpirationDate", "", "id_customer_neolane", "NL" + str(c, "id_customer")));
        customers.put(str(c, "id_customer"), c);
        login(r.session, c);
        JsonObject o = customerJson(r.session);
        o.addProperty("error", "");
        return Resp.json(o);
    }

    private Resp current(Req r) {
        JsonObject c = r.session.customer;
        if (c == null)
            return error("not_logged");
        JsonObject in = r.json(), next = new JsonObject();
        for (String k : new String[]{"id_gender", "firstname", "lastname", "phone", "birthday", "tax_indentification_number", "id_address_primary",
                "optin", "mail_alert", "sms", "comein", "shopLike"})
            if (in.has(k) && !in.get(k).isJsonNull())
                next.add(k, in.get(k).isJsonPrimitive() ? new JsonPrimitive(in.get(k).getAsString()) : in.get(k));
        if (str(next.has("firstname") ? next : c, "firstname").isEmpty() || str(next.has("lastname") ? next : c, "lastname").isEmpty())
            return error("Nom et prenom obligatoires");
        next.entrySet().forEach(e -> c.add(e.getKey(), e.getValue()));
        return Resp.json(customerJson(r.session));
    }

    private Resp password(Req r) {
        JsonObject c = r.session.customer, in = r.json();
        if (c == null)
            return error("not_logged");
        if (!str(c, "password").equals(str(in, "old_password")))
            return error("Ancien mot de passe incorrect");
        if (str(in, "new_password").length() < 6)
            return error("Le mot de passe doit contenir au moins 6 caracteres");
        if (!str(in, "new_password").equals(str(in, "new_password_confirm")))
            return error("Les mots de passe ne correspondent pas");
        c.addProperty("password", str(in, "new_password"));
        return Resp.json(obj("id_customer", str(c, "id_customer")));
    }

    private Resp resetPassword(Req r) {
        if (!r.f("email").isEmpty()) {
            JsonObject c = find("email", r.f("email"));
            if (c == null)
                return error("Aucun compte n'existe avec cet e-mail"); // no "message" key: an empty one hides the error on the opening screen
            String link = token();
            resetLinks.put(link, str(c, "id_customer"));
            StubServer.log("password reset link for " + str(c, "email") + ": ixdavan://reset_password?link=" + link);
            return Resp.json(obj("message", "Un e-mail de reinitialisation vous a ete envoye", "error", ""));
        }
        String id = resetLinks.get(r.f("link"));
        if (id == null)
            return Resp.json(obj("message", "", "error", "Ce lien n'est plus valide"));
        if (r.f("password").length() < 6)
            return Resp.json(obj("message", "", "error", "Le mot de passe doit contenir au moins 6 caracteres"));
        resetLinks.remove(r.f("link"));
        customers.get(id).addProperty("password", r.f("password"));
        return Resp.json(obj("message", "Votre mot de passe a ete modifie", "error", ""));
    }

    /** The link the reset e-mail sent to this address carries (the stand-in sends no mail), or null. */
    String resetLink(String email) {
        JsonObject c = find("email", email);
        for (Map.Entry<String, String> e : resetLinks.entrySet())
            if (c != null && e.getValue().equals(str(c, "id_customer")))
                return "ixdavan://reset_password?link=" + e.getKey();
        return null;
    }

    /** Whether this e-mail asked to hear when the postcode is served. */
    boolean subscribed(String postcode, String email) {
        for (String[] sub : subscriptions)
            if (sub[0].equals(postcode) && sub[1].equals(email))
                return true;
        return false;
    }

    private Resp toggle(Session s, String key) {
        if (s.customer == null)
            return error("not_logged");
        s.customer.addProperty(key, bool(str(s.customer, key)) ? "0" : "1");
        return Resp.json(customerJson(s));
    }

    private Resp removeCard(Req r) {
        Session s = r.session;
        String id = r.f("id_card");
        boolean removed = s.cards.removeIf(c -> str(c, "id_card").equals(id));
        JsonArray own = arr(s.customer, "card");
        for (int i = own.size() - 1; i >= 0; i--)
            if (str(own.get(i).getAsJsonObject(), "id_card").equals(id)) {
                own.remove(i);
                removed = true;
            }
        return removed ? Resp.json(obj("success", "1", "card", cards(s))) : error("Carte introuvable");
    }

    // ---- addresses ----

    private JsonArray addressList(Session s) {
        JsonArray a = new JsonArray();
        for (JsonElement e : addresses(s)) {
            JsonObject o = e.getAsJsonObject();
            if (bool(str(o, "deleted")))
                continue;
            JsonObject c = o.deepCopy();
            c.addProperty("selected", str(o, "id_address").equals(s.cart.address));
            a.add(c);
        }
        return a;
    }

    private JsonObject address(Session s, String id) {
        for (JsonElement e : addresses(s))
            if (str(e.getAsJsonObject(), "id_address").equals(id) && !bool(str(e.getAsJsonObject(), "deleted")))
                return e.getAsJsonObject();
        return null;
    }

    /** Copies the posted fields and fills postcode and district ids from the zones. */
    private String fillAddress(JsonObject a, JsonObject in) {
        for (Map.Entry<String, JsonElement> e : in.entrySet())
            if (!e.getKey().equals("id_address") && !e.getKey().equals("selected") && e.getValue().isJsonPrimitive())
                a.addProperty(e.getKey(), e.getValue().getAsString());
        if (str(a, "latitude").isEmpty() && !str(a, "lat").isEmpty()) {
            a.addProperty("latitude", str(a, "lat"));
            a.addProperty("longitude", str(a, "lng"));
        }
        if (str(a, "postcode").isEmpty() && str(a, "latitude").isEmpty())
            return "Adresse incomplete";
        JsonObject z = zoneOf(a);
        if (z != null) {
            a.addProperty("id_postcode", str(z, "id_postcode"));
            // A postcode alone locates no district: the one chosen in the form stays.
            if (!str(z, "id_district").isEmpty() || str(a, "id_district").isEmpty())
                a.addProperty("id_district", str(z, "id_district"));
        }
        if (!a.has("deleted"))
            a.addProperty("deleted", "0");
        return null;
    }

    private JsonObject zoneOf(JsonObject a) {
        String lat = str(a, "latitude").isEmpty() ? str(a, "lat") : str(a, "latitude");
        String lng = str(a, "longitude").isEmpty() ? str(a, "lng") : str(a, "longitude");
        boolean geo = !lat.isEmpty() && num(lat) != 0 && !bool(str(a, "ignore_geo_validation"));
        return shop.zone(geo ? num(lat) : null, geo ? num(lng) : null, str(a, "postcode"), str(a, "id_postcode"));
    }

    private Resp addressCreate(Req r) {
        JsonObject a = obj("id_address", id());
        String err = fillAddress(a, r.json());
        if (err != null)
            return error(err);
        a.remove("attach_to_cart");
        addresses(r.session).add(a);
        if (bool(str(r.json(), "attach_to_cart")))
            setAddress(r.session.cart, a);
        if (r.session.customer != null && str(r.session.customer, "id_address_primary").isEmpty())
            r.session.customer.addProperty("id_address_primary", str(a, "id_address"));
        return Resp.json(obj("id_address", str(a, "id_address"), "id_postcode", str(a, "id_postcode"), "id_district", str(a, "id_district")));
    }

    private Resp addressUpdate(Req r, String id) {
        JsonObject a = address(r.session, id);
        if (a == null)
            return Resp.notFound();
        String err = fillAddress(a, r.json());
        return err != null ? error(err) : Resp.json(a);
    }

    private Resp addressDelete(Session s, String id) {
        JsonObject a = address(s, id);
        if (a == null)
            return Resp.json(obj("deleted", 0));
        a.addProperty("deleted", "1");
        if (s.cart.address.equals(id))
            s.cart.address = "";
        return Resp.json(obj("deleted", 1));
    }

    private void setAddress(Cart c, JsonObject a) {
        c.address = str(a, "id_address");
        c.placeId = str(a, "place_id");
        c.postcode = str(a, "postcode");
        JsonObject z = zoneOf(a);
        if (z != null) {
            c.store = str(z, "id_store");
            c.idPostcode = str(z, "id_postcode");
            c.idDistrict = str(z, "id_district");
        }
    }

    // ---- cart ----

    private int pieces(Line l) {
        return (int) num(str(shop.products.get(l.product), "nb_pieces")) * l.qty;
    }

    private double lineUnit(Line l, boolean vae) {
        if (l.offered)
            return 0;
        double u = shop.price(l.product, vae);
        for (String[] sd : l.sides) {
            JsonObject g = shop.sidedish(l.product, sd[0]);
            if (g == null || !bool(str(g, "is_free")))
                u += shop.price(sd[1], vae) * Integer.parseInt(sd[2]);
        }
        return u;
    }

    private double subtotal(Cart c) {
        double t = 0;
        for (Line l : c.lines)
            t += lineUnit(l, c.vae) * l.qty;
        return t;
    }

    /** Drops the discounts whose minimum the cart no longer reaches, with the product they offered. */
    private void checkDiscounts(Cart c) {
        double sub = subtotal(c);
        for (JsonObject d : new ArrayList<>(c.discounts))
            if (sub < num(str(d, "minimum"))) {
                c.discounts.remove(d);
                if (str(d, "type").equals("free_product"))
                    c.lines.removeIf(l -> l.offered);
            }
    }

    private double discountAmount(Cart c) {
        double sub = subtotal(c), t = 0;
        for (JsonObject d : c.discounts)
            t += str(d, "type").equals("percent") ? sub * num(str(d, "value")) / 100 : str(d, "type").equals("amount") ? num(str(d, "value")) : 0;
        return Math.min(t, sub);
    }

    private int freeConsumables(Cart c) {
        int pieces = 0;
        for (Line l : c.lines)
            pieces += pieces(l);
        int per = Math.max(1, (int) num(str(shop.server, "pieces_per_consumable")));
        return (pieces + per - 1) / per;
    }

    private double deliveryFee(Cart c) {
        if (c.vae || c.store.isEmpty() || c.lines.isEmpty() || subtotal(c) >= num(str(shop.server, "free_delivery_from")))
            return 0;
        return num(str(shop.server, "delivery_fee"));
    }

    private double total(Session s) {
        Cart c = s.cart;
        double t = subtotal(c) + deliveryFee(c) - discountAmount(c);
        int free = freeConsumables(c);
        for (Map.Entry<String, Integer> e : c.consumables.entrySet())
            t += Math.max(0, e.getValue() - free) * shop.price(e.getKey(), c.vae);
        return Math.max(0, t);
    }

    private JsonArray stockoutLines(Cart c) {
        JsonArray out = new JsonArray(), stock = shop.stockout(c.store);
        for (Line l : c.lines) {
            boolean missing = contains(stock, l.product);
            JsonArray acc = new JsonArray();
            for (String[] sd : l.sides) {
                missing |= contains(stock, sd[1]);
                acc.add(obj("id_product", sd[1], "quantity", Integer.parseInt(sd[2])));
            }
            if (missing)
                out.add(obj("id_product", Integer.parseInt(l.product), "id_cart_product", l.id, "accompagnements", acc));
        }
        return out;
    }

    /** Wanted time of the order: the chosen slot, or as soon as possible when "now". */
    private LocalDateTime when(Cart c) {
        if (c.store.isEmpty())
            return null;
        if (c.now == 1)
            return Shop.now().plusMinutes(arr(shop.server, c.vae ? "delay_vae" : "delay_vad").get(0).getAsInt());
        return c.date.isEmpty() ? null : LocalDateTime.of(LocalDate.parse(c.date), LocalTime.parse(c.time));
    }

    private JsonObject cartJson(Session s) {
        Cart c = s.cart;
        checkDiscounts(c);
        LocalDateTime when = when(c);
        if (when != null) {
            c.date = when.format(DATE);
            c.time = when.format(TIME);
        }
        JsonObject o = obj("id_cart", c.id, "vae", c.vae ? "1" : "0", "now", c.now, "order_date", c.date, "order_time", c.time,
                "id_store", c.store, "id_address_delivery", c.address, "place_id", c.placeId, "customer_postcode", c.postcode,
                "id_postcode", c.idPostcode, "id_district", c.idDistrict);
        JsonObject store = shop.stores.get(c.store);
        o.addProperty("minimum_shipping", store == null || c.vae ? "" : str(store, "minimum_shipping"));
        JsonArray vae = arr(shop.server, "delay_vae"), vad = arr(shop.server, "delay_vad");
        o.addProperty("delay_min_vae", vae.get(0).getAsInt());
        o.addProperty("delay_max_vae", vae.get(1).getAsInt());
        o.addProperty("delay_min_vad", vad.get(0).getAsInt());
        o.addProperty("delay_max_vad", vad.get(1).getAsInt());
        JsonArray products = new JsonArray(), stock = shop.stockout(c.store);
        int pieces = 0;
        for (Line l : c.lines) {
            JsonArray acc = new JsonArray();
            for (String[] sd : l.sides)
                acc.add(obj("id_product", sd[1], "quantity", Integer.parseInt(sd[2]), "id_cross_selling", sd[0],
                        "name", str(shop.products.get(sd[1]), "name"), "visible", !contains(stock, sd[1])));
            double unit = lineUnit(l, c.vae);
            products.add(obj("id_cart_product", l.id, "id_product", l.product, "quantity", l.qty, "name", str(shop.products.get(l.product), "name"),
                    "price_ttc", money(unit), "total_price_ttc", money(unit * l.qty), "offered", l.offered ? "1" : "0", "accompagnements", acc));
            pieces += pieces(l);
        }
        o.add("products", products);
        JsonArray extra = new JsonArray();
        if (!c.vae && !c.store.isEmpty() && !c.lines.isEmpty())
            extra.add(obj("price_ttc", str(shop.server, "delivery_fee"), "free", deliveryFee(c) == 0));
        o.add("extraPrice", extra);
        JsonArray discounts = new JsonArray(), favorite = new JsonArray();
        for (JsonObject d : c.discounts) {
            discounts.add(obj("id_cart_discount", (int) num(str(d, "id_cart_discount")), "name", str(d, "name"), "auto", "0",
                    "force_cart_apear", str(d, "force_cart_apear")));
            if (str(d, "type").equals("free_product"))
                favorite.addAll(arr(d, "categories"));
        }
        o.add("discounts", discounts);
        o.add("favorite_product_offored_category", favorite);
        o.add("unavailable_products", stockoutLines(c));
        int free = freeConsumables(c);
        JsonArray consumables = new JsonArray();
        JsonObject consumablesQty = new JsonObject(); // the app reads sauces, ginger and wasabi from here: {key: {list: {"<id_product>-1": n}}}
        for (String[] k : CONSUMABLES) {
            String idp = shop.config(k[1]);
            consumables.add(obj("id_product", idp, "quantity", c.consumables.getOrDefault(idp, 0), "list", new JsonObject()));
            if (c.consumables.getOrDefault(idp, 0) > 0)
                consumablesQty.add(k[0], obj("list", obj(idp + "-1", c.consumables.get(idp))));
        }
        o.add("consumables", consumables);
        o.add("consumables_qty", consumablesQty);
        o.add("presetConsumables", obj("available_nb_sauce", free, "available_nb_baguettes", free, "available_nb_gingembre", free,
                "available_nb_wasabi", free));
        o.addProperty("total_piece", String.valueOf(pieces));
        o.addProperty("total_products", money(subtotal(c)));
        o.addProperty("total_discount", money(discountAmount(c)));
        o.addProperty("total_price_ttc", money(total(s)));
        return o;
    }

    private Resp cartError(Session s, String message) {
        JsonObject o = cartJson(s);
        o.addProperty("error", message);
        return Resp.json(o);
    }

    /** Parses {"<sidedish>": ["12", ...] | [{"id": "12", "quantity": 2}, ...]} into side rows, checking them against the product. */
    private String sides(String product, JsonObject sidedish, List<String[]> out) {
        Map<String, Integer> counts = new HashMap<>();
        if (sidedish != null)
            for (Map.Entry<String, JsonElement> e : sidedish.entrySet()) {
                JsonObject g = shop.sidedish(product, e.getKey());
                if (g == null)
                    return "Accompagnement inconnu";
                if (!e.getValue().isJsonArray())
                    continue;
                for (JsonElement v : e.getValue().getAsJsonArray()) {
                    String idp = v.isJsonObject() ? str(v.getAsJsonObject(), "id") : v.getAsString();
                    int q = v.isJsonObject() ? Math.max(1, (int) num(str(v.getAsJsonObject(), "quantity"))) : 1;
                    JsonObject cat = shop.category(str(g, "id_category"));
                    if (!shop.products.containsKey(idp) || (cat != null && !contains(arr(cat, "products"), idp)))
                        return "Accompagnement indisponible";
                    out.add(new String[]{str(g, "id_cross_selling"), idp, String.valueOf(q)});
                    counts.merge(str(g, "id_cross_selling"), q, Integer::sum);
                }
            }
        for (JsonElement e : arr(shop.products.get(product), "sidedishes")) {
            JsonObject g = e.getAsJsonObject();
            String key = str(g, "id_cross_selling");
            int n = counts.getOrDefault(key, 0);
            if (n == 0 && bool(str(g, "is_required")))
                for (JsonElement d : arr(g, "id_product_default")) {
                    out.add(new String[]{key, d.getAsString(), "1"});
                    n++;
                }
            int min = g.has("quantity_min") && !g.get("quantity_min").isJsonNull() ? g.get("quantity_min").getAsInt() : bool(str(g, "is_required")) ? 1 : 0;
            if (n < min)
                return str(g, "error_description").isEmpty() ? "Choisissez vos accompagnements" : str(g, "error_description");
            if (g.get("quantity_max").getAsInt() > 0 && n > g.get("quantity_max").getAsInt())
                return "Trop d'accompagnements choisis";
        }
        return null;
    }

    private Resp cartAdd(Req r) {
        Session s = r.session;
        Cart c = s.cart;
        JsonObject in = r.json();
        String product = str(in, "id_product"), lineId = str(in, "id_cart_product");
        int delta = (int) num(str(in, "quantity"));
        if (!lineId.isEmpty()) {
            for (Line l : c.lines)
                if (l.id.equals(lineId)) {
                    if (l.offered && delta > 0)
                        return cartError(s, "Produit offert : quantite fixe");
                    l.qty += delta;
                    if (l.qty <= 0)
                        c.lines.remove(l);
                    return Resp.json(cartJson(s));
                }
            return cartError(s, "Produit introuvable dans le panier");
        }
        JsonObject p = shop.products.get(product);
        if (p == null || delta == 0)
            return cartError(s, "Produit inconnu");
        if (!c.store.isEmpty() && contains(shop.stockout(c.store), product))
            return cartError(s, "Ce produit n'est plus disponible dans votre restaurant");
        if (!bool(str(p, c.vae ? "enable_vae" : "enable_vad")))
            return cartError(s, c.vae ? "Produit non disponible a emporter" : "Produit non disponible en livraison");
        List<String[]> sides = new ArrayList<>();
        String err = sides(product, in.has("sidedish") && in.get("sidedish").isJsonObject() ? in.getAsJsonObject("sidedish") : null, sides);
        if (err != null)
            return cartError(s, err);
        for (Line l : c.lines)
            if (!l.offered && l.product.equals(product) && same(l.sides, sides)) {
                l.qty += delta;
                if (l.qty <= 0)
                    c.lines.remove(l);
                return Resp.json(cartJson(s));
            }
        if (delta < 0)
            return cartError(s, "Produit introuvable dans le panier");
        Line l = new Line();
        l.id = id();
        l.product = product;
        l.qty = delta;
        l.sides = sides;
        c.lines.add(l);
        return Resp.json(cartJson(s));
    }

    private static boolean same(List<String[]> a, List<String[]> b) {
        if (a.size() != b.size())
            return false;
        for (int i = 0; i < a.size(); i++)
            if (!String.join("/", a.get(i)).equals(String.join("/", b.get(i))))
                return false;
        return true;
    }

    private Resp cartDelete(Req r) {
        Cart c = r.session.cart;
        JsonObject in = r.json();
        String lineId = str(in, "id_cart_product"), product = str(in, "id_product");
        for (Line l : c.lines)
            if (lineId.isEmpty() ? l.product.equals(product) : l.id.equals(lineId)) {
                c.lines.remove(l);
                return Resp.json(cartJson(r.session));
            }
        return cartError(r.session, "Produit introuvable dans le panier");
    }

    private Resp discount(Req r) {
        Cart c = r.session.cart;
        String name = r.f("discount_name").trim();
        JsonObject d = null;
        for (JsonElement e : shop.discounts)
            if (str(e.getAsJsonObject(), "name").equalsIgnoreCase(name))
                d = e.getAsJsonObject();
        if (d == null)
            return cartError(r.session, "Ce code promo n'existe pas");
        for (JsonObject applied : c.discounts)
            if (str(applied, "name").equals(str(d, "name")))
                return cartError(r.session, "Ce code promo est deja utilise");
        if (subtotal(c) < num(str(d, "minimum")))
            return cartError(r.session, "Ce code promo demande " + str(d, "minimum") + " EUR d'achat minimum");
        JsonObject applied = d.deepCopy();
        applied.addProperty("id_cart_discount", id());
        c.discounts.add(applied);
        return Resp.json(cartJson(r.session));
    }

    private Resp discountRemove(Req r) {
        Cart c = r.session.cart;
        for (JsonObject d : c.discounts)
            if (str(d, "id_cart_discount").equals(r.f("id_cart_discount"))) {
                c.discounts.remove(d);
                if (str(d, "type").equals("free_product"))
                    c.lines.removeIf(l -> l.offered);
                return Resp.json(cartJson(r.session));
            }
        return cartError(r.session, "Reduction introuvable");
    }

    /** Adds the product chosen for a free-product discount (the app sends its id as id_cart_product). */
    private Resp freeProduct(Req r) {
        Session s = r.session;
        String product = r.f("id_cart_product");
        JsonObject offer = null;
        for (JsonObject d : s.cart.discounts)
            if (str(d, "type").equals("free_product"))
                for (JsonElement cat : arr(d, "categories"))
                    if (shop.category(cat.getAsString()) != null && contains(arr(shop.category(cat.getAsString()), "products"), product))
                        offer = d;
        if (offer == null)
            return cartError(s, "Ce produit ne peut pas etre offert");
        JsonObject sidedish = new JsonObject();
        for (Map.Entry<String, List<String>> e : r.form.entrySet())
            if (e.getKey().startsWith("sidedishes[")) {
                String key = e.getKey().replaceAll("^sidedishes\\[([^]]*)].*$", "$1");
                JsonArray vals = sidedish.has(key) ? sidedish.getAsJsonArray(key) : new JsonArray();
                e.getValue().forEach(vals::add);
                sidedish.add(key, vals);
            }
        List<String[]> sides = new ArrayList<>();
        String err = sides(product, sidedish, sides);
        if (err != null)
            return cartError(s, err);
        s.cart.lines.removeIf(l -> l.offered);
        Line l = new Line();
        l.id = id();
        l.product = product;
        l.qty = 1;
        l.offered = true;
        l.sides = sides;
        s.cart.lines.add(l);
        return Resp.json(cartJson(s));
    }

    private Resp deliveryOptions(Req r, boolean check) {
        Session s = r.session;
        JsonObject in = new JsonObject();
        r.form.forEach((k, v) -> in.addProperty(k, v.get(0)));
        boolean vae = bool(str(in, "vae"));
        JsonObject zone = null;
        if (vae) {
            if (!shop.active(str(in, "id_store")))
                return check ? Resp.json(obj("error", "Restaurant inconnu", "type", "no_store")) : error("Restaurant inconnu");
        } else {
            JsonObject a = address(s, str(in, "id_address_delivery"));
            zone = zoneOf(a != null ? a : in);
            if (zone == null) {
                String msg = "Cette adresse n'est pas desservie";
                return check ? Resp.json(obj("error", msg, "type", "no_store_zone", "id_store", "", "id_postcode", "", "id_district", ""))
                        : Resp.json(obj("error", msg, "type", "no_store_zone"));
            }
        }
        String store = vae ? str(in, "id_store") : str(zone, "id_store");
        if (check)
            return Resp.json(obj("error", "", "type", vae ? "takeaway" : "delivery", "id_store", store,
                    "id_postcode", zone == null ? "" : str(zone, "id_postcode"), "id_district", zone == null ? "" : str(zone, "id_district"),
                    "minimum_shipping", zone == null ? "" : str(zone, "minimum_shipping")));
        int now = str(in, "now").isEmpty() ? 1 : bool(str(in, "now")) ? 1 : str(in, "now").equals("-1") ? -1 : 0;
        LocalDateTime when;
        if (now == 1) {
            when = Shop.now().plusMinutes(arr(shop.server, vae ? "delay_vae" : "delay_vad").get(0).getAsInt());
        } else {
            try {
                String t = str(in, "order_time");
                when = LocalDateTime.of(LocalDate.parse(str(in, "order_date")), LocalTime.parse(t.length() == 5 ? t + ":00" : t));
            } catch (Exception e) {
                return error("Date ou heure invalide");
            }
            if (when.isBefore(Shop.now()))
                return error("Cet horaire est passe");
            if (!shop.isOpen(store, when))
                return error("Le restaurant est ferme a cet horaire");
        }
        Cart c = s.cart;
        c.vae = vae;
        c.now = now;
        c.date = when.format(DATE);
        c.time = when.format(TIME);
        c.store = store;
        if (vae) {
            c.address = "";
            c.placeId = "";
            c.postcode = "";
            c.idPostcode = "";
            c.idDistrict = "";
        } else {
            JsonObject a = address(s, str(in, "id_address_delivery"));
            c.address = a != null ? str(a, "id_address") : "";
            c.placeId = a != null ? str(a, "place_id") : str(in, "place_id");
            c.postcode = a != null ? str(a, "postcode") : str(zone, "postcode");
            c.idPostcode = str(zone, "id_postcode");
            c.idDistrict = str(zone, "id_district");
        }
        return Resp.json(cartJson(s));
    }

    private Resp store(String id) {
        JsonObject st = shop.stores.get(id);
        if (st == null || !shop.active(id))
            return Resp.notFound();
        JsonArray products = new JsonArray(), modes = new JsonArray(), messages = new JsonArray();
        for (JsonObject p : shop.products.values())
            products.add(obj("id_product", str(p, "id_product"), "price_ttc", str(p, "price_ttc"), "price_ttc_vae", str(p, "price_ttc_vae"),
                    "is_express_checkout_exceptional_closure", shop.exceptionallyClosed(id) ? "1" : "0", "express_product", "0"));
        for (JsonObject m : shop.paymentModes.values()) {
            boolean cash = str(m, "provider").equals("CashOnDeliveryProvider");
            modes.add(obj("id_payment_mode", str(m, "id_payment_mode"), "vae", "1", "vad", cash && !bool(str(st, "accept_vae")) ? "0" : "1",
                    "params", obj("brand", arr(m.getAsJsonObject("params"), "brand"))));
        }
        if (shop.closedAllDay(id, Shop.now()))
            messages.add(obj("active_app", "1", "title", str(st, "name"), "message", "Le restaurant est ferme aujourd'hui"));
        JsonObject o = st.deepCopy();
        o.add("modifiers", obj("products", products, "payment_modes", modes));
        o.add("messages", messages);
        return Resp.json(o);
    }

    private Resp place(String placeId, String text) {
        JsonObject p = Google.byId(shop, placeId);
        if (p == null)
            for (JsonElement e : shop.places)
                if (Google.formatted(e.getAsJsonObject()).equalsIgnoreCase(text.trim()))
                    p = e.getAsJsonObject();
        if (p == null)
            return Resp.notFound();
        JsonObject o = Google.result(p);
        for (String k : new String[]{"street_number", "route", "postal_code", "city"})
            o.addProperty(k, str(p, k));
        return Resp.json(o);
    }

    // ---- orders ----

    private JsonObject orderJson(JsonObject o) {
        JsonObject c = o.deepCopy();
        LocalDateTime max = LocalDateTime.parse(str(o, o.has("delivery_date_desired_max") ? "delivery_date_desired_max" : "delivery_date_desired"), DATETIME);
        c.addProperty("in_progress", Shop.now().isBefore(max.plusMinutes(30)) ? "1" : "0");
        // Progress of the order from its payment to the end of its slot, as the tracking screen shows it.
        long done = java.time.Duration.between(LocalDateTime.parse(str(o, "date_add"), DATETIME), Shop.now()).toMinutes();
        long all = java.time.Duration.between(LocalDateTime.parse(str(o, "date_add"), DATETIME), max).toMinutes();
        c.addProperty("pourcent", (int) Math.max(0, Math.min(100, all <= 0 ? 100 : done * 100 / all)));
        return c;
    }

    private Resp orders(Session s) {
        if (s.customer == null)
            return Resp.json(new JsonArray());
        JsonArray all = arr(s.customer, "_orders"), out = new JsonArray();
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject o = orderJson(all.get(i).getAsJsonObject());
            o.remove("detail"); // the app asks order/ID for each row's lines
            out.add(o);
        }
        return Resp.json(out);
    }

    private Resp order(Session s, String id) {
        for (JsonElement e : arr(s.customer, "_orders"))
            if (str(e.getAsJsonObject(), "id_order").equals(id))
                return Resp.json(orderJson(e.getAsJsonObject()));
        return Resp.notFound();
    }

    private Resp reorder(Req r, String idCart) {
        Session s = r.session;
        JsonObject order = null;
        for (JsonElement e : arr(s.customer, "_orders"))
            if (str(e.getAsJsonObject(), "id_cart").equals(idCart))
                order = e.getAsJsonObject();
        if (order == null)
            return cartError(s, "Commande introuvable");
        JsonArray stock = shop.stockout(s.cart.store);
        List<Line> lines = new ArrayList<>();
        boolean partial = false;
        for (JsonElement e : arr(order, "detail")) {
            JsonObject d = e.getAsJsonObject();
            boolean missing = !shop.products.containsKey(str(d, "id_product")) || contains(stock, str(d, "id_product"));
            Line l = new Line();
            l.id = id();
            l.product = str(d, "id_product");
            l.qty = (int) num(str(d, "quantity"));
            for (JsonElement a : arr(d, "accompagnements")) {
                JsonObject ao = a.getAsJsonObject();
                missing |= contains(stock, str(ao, "id_product"));
                l.sides.add(new String[]{str(ao, "id_sidedish"), str(ao, "id_product"), str(ao, "quantity")});
            }
            if (missing || bool(str(d, "offered")))
                partial |= missing;
            else
                lines.add(l);
        }
        JsonObject out;
        if (lines.isEmpty() || (partial && bool(r.f("validate_partial")))) {
            out = cartJson(s);
        } else {
            if (bool(r.f("validate_empty")))
                s.cart.lines.clear();
            s.cart.lines.addAll(lines);
            out = cartJson(s);
        }
        out.addProperty("is_empty", lines.isEmpty() ? "1" : "0");
        out.addProperty("is_partial", partial && bool(r.f("validate_partial")) ? "1" : "0");
        return Resp.json(out);
    }

    /** Turns the cart into an order of the signed-in customer and empties the cart. */
    private JsonObject finalizeOrder(Session s, String mode, double edenredPart) {
        Cart c = s.cart;
        double total = Math.max(0, total(s) - s.loyalty);
        s.customer.addProperty("customer_loyalty_cagnotte", money(num(str(s.customer, "customer_loyalty_cagnotte")) - s.loyalty));
        s.loyalty = 0;
        JsonArray detail = new JsonArray();
        int pieces = 0;
        for (Line l : c.lines) {
            JsonObject p = shop.products.get(l.product);
            JsonArray acc = new JsonArray();
            for (String[] sd : l.sides)
                acc.add(obj("id_product", sd[1], "quantity", sd[2], "id_sidedish", sd[0], "product_name", str(shop.products.get(sd[1]), "name")));
            detail.add(obj("id_product", l.product, "quantity", String.valueOf(l.qty), "product_name", str(p, "name"), "nom", str(p, "name"),
                    "offered", l.offered ? "1" : "0", "price", money(lineUnit(l, c.vae) * l.qty), "pictures", arr(p, "pictures"), "accompagnements", acc));
            pieces += pieces(l);
        }
        LocalDateTime when = when(c);
        JsonArray delay = arr(shop.server, c.vae ? "delay_vae" : "delay_vad");
        JsonObject a = address(s, c.address);
        JsonObject o = obj("id_order", id(), "id_cart", c.id, "id_store", c.store, "store_name", str(shop.stores.get(c.store), "name"),
                "id_address_delivery", c.address, "address", a == null ? "" : str(a, "description"), "vae", c.vae ? "1" : "0",
                "id_order_state", "2", "origin", "app", "canal", "android", "is_web", "1", "has_invoice", "0", "invoice_url", "", "invoice_date", "",
                "payment", str(shop.paymentModes.get(mode), "name"), "edenred_amount", money(edenredPart),
                "total_paid_real", money(total), "total_paid", money(total), "total_piece", String.valueOf(pieces),
                "date_add", Shop.now().format(DATETIME), "delivery_date_desired", when.format(DATETIME),
                "delivery_date_desired_min", when.format(DATETIME), "delivery_date_desired_max", when.plusMinutes(delay.get(1).getAsInt() - delay.get(0).getAsInt()).format(DATETIME),
                "detail", detail);
        if (c.now == -1) { // an order for a later day keeps its time, with no estimate's window
            o.remove("delivery_date_desired_min");
            o.remove("delivery_date_desired_max");
        }
        if (!s.customer.has("_orders"))
            s.customer.add("_orders", new JsonArray());
        s.customer.getAsJsonArray("_orders").add(o);
        s.edenredBalance -= edenredPart;
        Cart next = newCart();
        next.vae = c.vae;
        next.store = c.store;
        next.address = c.address;
        next.placeId = c.placeId;
        next.postcode = c.postcode;
        next.idPostcode = c.idPostcode;
        next.idDistrict = c.idDistrict;
        s.cart = next;
        StubServer.log("order " + str(o, "id_order") + " for customer " + str(s.customer, "id_customer") + ": " + money(total));
        return o;
    }

    /** Large cash orders are confirmed with a code sent by SMS: first accepted, then typed in. Null once confirmed. */
    private Resp smsCheck(Req r, Session s, double total) {
        // The confirmation code is one configured value, the same for every order, and it is only
        // written to the server log, never sent by SMS to the customer's phone.
        String code = str(shop.server, "sms_code");
        if (total < num(str(shop.server, "sms_confirmation_from")))
            return null;
        if (!r.f("sms_code").isEmpty()) {
            if (s.smsSent && r.f("sms_code").equals(code)) {
                s.smsSent = false;
                return null;
            }
            return Resp.json(obj("status", -1, "need_cvc", 0, "type", "InvalidSmsConfirmationCode", "error", "Code incorrect, saisissez le code recu par SMS",
                    "code_size", code.length()));
        }
        if (!bool(r.f("sms_accept")))
            return Resp.json(obj("status", -1, "need_cvc", 0, "type", "AcceptSmsConfirmationCode",
                    "error", "Pour confirmer ce paiement en especes, un code va vous etre envoye par SMS au " + str(s.customer, "phone")));
        s.smsSent = true;
        StubServer.log("SMS to " + str(s.customer, "phone") + ": code " + code);
        return Resp.json(obj("status", -1, "need_cvc", 0, "type", "NeedSmsConfirmationCode", "error", "Saisissez le code recu par SMS", "code_size", code.length()));
    }

    private Resp payError(String message) {
        return Resp.json(obj("status", 0, "need_cvc", 0, "error", message));
    }

    private Resp doPayment(Req r) {
        Session s = r.session;
        Cart c = s.cart;
        if (s.customer == null)
            return payError("Vous devez etre connecte pour commander");
        if (c.lines.isEmpty())
            return payError("Votre panier est vide");
        if (when(c) == null)
            return payError("Choisissez la livraison ou le retrait");
        if (!c.vae && address(s, c.address) == null)
            return payError("Indiquez votre adresse de livraison");
        JsonArray out = stockoutLines(c);
        if (out.size() > 0) {
            JsonArray ids = new JsonArray();
            out.forEach(e -> ids.add(str(e.getAsJsonObject(), "id_product")));
            return Resp.json(obj("status", -1, "need_cvc", 0, "type", "StockoutProductError", "error", "Certains produits sont indisponibles",
                    "stockout_products", ids));
        }
        if (!c.vae && total(s) < num(str(shop.stores.get(c.store), "minimum_shipping")))
            return payError("Le minimum de commande est de " + str(shop.stores.get(c.store), "minimum_shipping") + " EUR");
        if (c.now == 1 && !shop.isOpen(c.store, Shop.now()))
            return payError("Le restaurant est ferme, choisissez un horaire");
        if (c.now != 1 && when(c).isBefore(Shop.now()))
            return payError("Cet horaire est passe, choisissez un autre horaire");
        // The app deducts part of the loyalty balance (amountReduce), up to what the customer holds.
        s.loyalty = Math.min(num(r.f("amountReduce")), num(str(s.customer, "customer_loyalty_cagnotte")));
        double total = Math.max(0, total(s) - s.loyalty);
        if (!r.f("total_price_ttc").isEmpty() && Math.abs(num(r.f("total_price_ttc")) - total) > 0.01)
            return payError("Le montant de votre panier a change (" + money(total) + " EUR)");
        if (!r.f("phone").isEmpty() && bool(r.f("useasphonecustomer")))
            s.customer.addProperty("phone", r.f("phone"));
        JsonObject mode = shop.paymentModes.get(r.f("id_payment_mode"));
        if (mode == null)
            return payError("Moyen de paiement inconnu");
        double edenredPart = 0;
        if (bool(r.f("use_multiple_payment"))) {
            if (!s.edenred)
                return payError("Connectez votre compte Edenred");
            edenredPart = Math.min(s.edenredBalance, total);
        }
        String provider = str(mode, "provider");
        Pending pd = new Pending();
        pd.session = s;
        pd.mode = str(mode, "id_payment_mode");
        pd.edenredPart = edenredPart;
        switch (provider) {
            case "ZeroProvider":
                if (total > 0.001)
                    return payError("Ce moyen de paiement ne couvre pas le montant");
                return paid(finalizeOrder(s, pd.mode, 0));
            case "CashOnDeliveryProvider":
                Resp sms = smsCheck(r, s, total);
                return sms != null ? sms : paid(finalizeOrder(s, pd.mode, edenredPart));
            case "EdenredProvider":
                if (!s.edenred)
                    return payError("Connectez votre compte Edenred");
                if (s.edenredBalance + 0.001 < total)
                    return payError("Solde Edenred insuffisant (" + money(s.edenredBalance) + " EUR)");
                return paid(finalizeOrder(s, pd.mode, total));
            case "OgoneProvider":
                String ref = token();
                pendings.put(ref, pd);
                String idCard = r.f("params[id_card]");
                if (idCard.isEmpty())
                    return Resp.json(obj("status", -1, "need_cvc", 0, "type", "Redirect", "redirect", r.base() + "/payment/hosted?ref=" + ref));
                JsonObject card = null;
                for (JsonElement e : cards(s))
                    if (str(e.getAsJsonObject(), "id_card").equals(idCard))
                        card = e.getAsJsonObject();
                if (card == null)
                    return payError("Carte inconnue");
                if (r.f("params[cvc]").isEmpty())
                    return Resp.json(obj("status", -1, "need_cvc", 1));
                if (!r.f("params[cvc]").matches("\\d{3,4}"))
                    return payError("Cryptogramme invalide");
                pd.card = idCard;
                String html = "<html><body><h3>3-D Secure</h3><p>Paiement de " + money(total) + " EUR avec la carte " + str(card, "cardNum") + "</p>"
                        + "<form method=\"post\" action=\"" + r.base() + "/payment/3ds?ref=" + ref + "\"><input name=\"code\" placeholder=\"Code recu par SMS\">"
                        + "<button type=\"submit\">Valider</button></form>"
                        + "<a href=\"" + r.base() + "/payment/3ds?ref=" + ref + "&cancel=1\">Annuler</a></body></html>";
                return Resp.json(obj("status", -1, "need_cvc", 0, "type", "Print",
                        "print", obj("content", Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8)))));
            default:
                return payError("Moyen de paiement indisponible");
        }
    }

    private Resp paid(JsonObject order) {
        return Resp.json(obj("status", 1, "need_cvc", 0, "error", "", "id_order", str(order, "id_order")));
    }

    private Resp cbEncrypt(Req r) {
        if (r.session.customer == null && !bool(r.f("attach_to_cart")))
            return error("not_logged");
        String t = token();
        cardTokens.put(t, obj("session", r.session.id, "permanent", r.f("storepermently").equals("Y") && r.session.customer != null,
                "brand", r.f("cbBrand"), "status", "pending"));
        return Resp.json(obj("url", r.base() + "/payment/card?token=" + t));
    }

    // ---- uploads, contact, jobs ----

    /** Multipart upload of the field "image": Zendesk attachments answer {id_image}, CVs {file_name}. */
    private Resp upload(Req r, String rest) {
        String boundary = r.contentType.replaceAll("^.*boundary=\"?([^\";]+)\"?.*$", "$1");
        String body = new String(r.raw, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !part.contains("name=\"image\""))
                continue;
            String name = part.substring(0, end).replaceAll("(?s)^.*filename=\"([^\"]*)\".*$", "$1");
            int size = part.length() - end - 6;
            if (size <= 0)
                return error("Fichier vide");
            String id = id();
            uploads.put(id, name + " (" + size + " bytes)");
            files.put(id, part.substring(end + 4, end + 4 + size).getBytes(StandardCharsets.ISO_8859_1));
            StubServer.log("upload " + id + ": " + uploads.get(id));
            return Resp.json(rest.contains("zendesk") ? obj("id_image", id) : obj("file_name", id + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_")));
        }
        return error("Aucun fichier recu");
    }

    private Resp zendeskContact(Req r) {
        JsonObject form = null;
        for (JsonElement e : arr(shop.zendesk, "forms"))
            if (str(e.getAsJsonObject(), "id").equals(r.f("form_id")))
                form = e.getAsJsonObject();
        if (form == null)
            return error("Formulaire inconnu");
        if (!r.f("email").contains("@") || r.f("subject").isEmpty())
            return error("E-mail et objet obligatoires");
        for (JsonElement e : arr(shop.zendesk, "fields")) {
            JsonObject f = e.getAsJsonObject();
            String v = r.f("ticket_" + str(f, "id"));
            if (!contains(arr(form, "ticket_field_ids"), str(f, "id")))
                continue;
            if (bool(str(f, "required_in_portal")) && v.isEmpty())
                return error("Le champ " + str(f, "title") + " est obligatoire");
            if (!v.isEmpty() && !str(f, "regexp_for_validation").isEmpty() && !v.matches(str(f, "regexp_for_validation")))
                return error("Le champ " + str(f, "title") + " est invalide");
        }
        if (!r.f("id_image").isEmpty() && !uploads.containsKey(r.f("id_image")))
            return error("Piece jointe introuvable");
        JsonObject t = obj("id", id(), "form_id", r.f("form_id"), "subject", r.f("subject"), "email", r.f("email"));
        tickets.add(t);
        JsonArray ok = new JsonArray();
        ok.add(str(t, "id"));
        ok.add("created");
        return Resp.json(ok);
    }

    /** The CV file of the last application, as it was uploaded. */
    byte[] lastCv() {
        return files.get(str(applications.get(applications.size() - 1), "file_name").replaceAll("-.*$", ""));
    }

    private Resp jobs(Req r) {
        for (String k : new String[]{"lastname", "firstname", "email", "phone", "job"})
            if (r.f(k).isEmpty())
                return Resp.json(obj("success", "", "error", "Le champ " + k + " est obligatoire"));
        String file = r.f("file_name");
        if (file.isEmpty() || !uploads.containsKey(file.replaceAll("-.*$", "")))
            return Resp.json(obj("success", "", "error", "Ajoutez votre CV"));
        JsonObject a = new JsonObject();
        r.form.forEach((k, v) -> a.addProperty(k, v.get(0)));
        applications.add(a);
        return Resp.json(obj("success", "Votre candidature a bien ete envoyee", "error", ""));
    }

    // ---- outside pages: card entry, Ogone / 3-D Secure, Edenred ----

    private static Resp html(String body) {
        return Resp.text(200, "text/html; charset=utf-8", "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                + body + "</body></html>");
    }

    private static final String CARD_FORM = "<label>Numero de carte <input name=\"card_number\" inputmode=\"numeric\"></label><br>"
            + "<label>Expiration (MM/AA) <input name=\"expiry\"></label><br><label>Cryptogramme <input name=\"cvc\" inputmode=\"numeric\"></label><br>";

    /** Luhn check plus expiry; returns the brand or null. */
    private static String cardBrand(String number, String expiry, String cvc) {
        String n = number.replaceAll("\\s", "");
        if (!n.matches("\\d{13,19}") || !cvc.matches("\\d{3,4}") || !expiry.matches("(0[1-9]|1[0-2])/\\d{2}"))
            return null;
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        LocalDate exp = LocalDate.of(2000 + Integer.parseInt(expiry.substring(3)), Integer.parseInt(expiry.substring(0, 2)), 1);
        if (sum % 10 != 0 || exp.plusMonths(1).isBefore(LocalDate.now(Shop.ZONE)))
            return null;
        return n.startsWith("4") ? "VISA" : n.startsWith("5") || n.startsWith("2") ? "MASTERCARD" : "CB";
    }

    private JsonObject newCard(String number, String brand) {
        String n = number.replaceAll("\\s", "");
        return obj("id_card", id(), "brand", brand, "cardNum", "X".repeat(n.length() - 4) + n.substring(n.length() - 4));
    }

    Resp page(Req r) {
        String base = r.base();
        JsonObject ogone = shop.paymentModes.get("1") == null ? new JsonObject() : shop.paymentModes.get("1").getAsJsonObject("params");
        switch (r.path) {
            case "/payment/card": {
                JsonObject t = cardTokens.get(r.q("token"));
                if (t == null)
                    return Resp.redirect(base + "/payment/novalidationCB.php?token=" + r.q("token"));
                if (r.method.equals("GET"))
                    return html("<h3>Ajouter une carte</h3><form method=\"post\" action=\"" + base + "/payment/card?token=" + r.q("token") + "\">"
                            + CARD_FORM + "<button type=\"submit\">Valider</button></form>");
                // No bank authorises anything here: a card is accepted on its digit count, its
                // Luhn sum and an expiry month not yet past, and the cryptogram is only checked to
                // be 3 or 4 digits.
                String brand = cardBrand(r.f("card_number"), r.f("expiry"), r.f("cvc"));
                if (brand == null) {
                    t.addProperty("status", "failure");
                    return Resp.redirect(base + "/payment/novalidationCB.php?token=" + r.q("token"));
                }
                Session s = sessions.get(str(t, "session"));
                JsonObject card = newCard(r.f("card_number"), brand);
                if (bool(str(t, "permanent")) && s.customer != null) {
                    if (!s.customer.has("card"))
                        s.customer.add("card", new JsonArray());
                    s.customer.getAsJsonArray("card").add(card);
                } else {
                    s.cards.add(card);
                }
                t.add("card", card);
                t.addProperty("status", "success");
                return Resp.redirect(base + "/payment/validationCB.php?token=" + r.q("token"));
            }
            case "/payment/validationCB.php":
            case "/payment/novalidationCB.php": {
                JsonObject t = cardTokens.get(r.q("token"));
                JsonObject card = t == null ? null : t.getAsJsonObject("card");
                if (card == null)
                    return Resp.text(200, "text/plain; charset=utf-8", "status: failure\n");
                return Resp.text(200, "text/plain; charset=utf-8", "status: success\ncardNum: " + str(card, "cardNum") + "\nbrand: " + str(card, "brand")
                        + "\nid_card: " + str(card, "id_card") + "\nstoring: " + (bool(str(t, "permanent")) ? "1" : "0") + "\n");
            }
            case "/payment/hosted": {
                Pending pd = pendings.get(r.q("ref"));
                if (pd == null || pd.done)
                    return Resp.redirect(str(ogone, "url_payment_nok"));
                if (r.q("cancel").equals("1"))
                    return Resp.redirect(str(ogone, "url_cancel"));
                if (r.method.equals("GET"))
                    return html("<h3>Paiement de " + money(total(pd.session)) + " EUR</h3><form method=\"post\" action=\"" + base + "/payment/hosted?ref="
                            + r.q("ref") + "\">" + CARD_FORM + "<label><input type=\"checkbox\" name=\"save\" value=\"1\"> Enregistrer la carte</label><br>"
                            + "<button type=\"submit\">Payer</button></form><a href=\"" + base + "/payment/hosted?ref=" + r.q("ref") + "&cancel=1\">Annuler</a>");
                // As on the card page, nothing is charged to the card: passing cardBrand's format
                // checks is enough to finalize the order and redirect to url_payment_ok.
                String brand = cardBrand(r.f("card_number"), r.f("expiry"), r.f("cvc"));
                if (brand == null)
                    return Resp.redirect(str(ogone, "url_payment_nok") + "?ref=" + r.q("ref"));
                if (bool(r.f("save")) && pd.session.customer != null) {
                    if (!pd.session.customer.has("card"))
                        pd.session.customer.add("card", new JsonArray());
                    pd.session.customer.getAsJsonArray("card").add(newCard(r.f("card_number"), brand));
                }
                return complete(pd, ogone);
            }
            case "/payment/3ds": {
                Pending pd = pendings.get(r.q("ref"));
                if (pd == null || pd.done || r.q("cancel").equals("1"))
                    return Resp.redirect(str(ogone, pd == null || pd.done ? "url_payment_nok" : "url_cancel"));
                // The code typed on the 3-D Secure page is never read: any request without
                // cancel=1 on a payment that is still pending and not done goes straight to
                // complete.
                return complete(pd, ogone);
            }
            case "/payment/ok":
                return html("<h3>Paiement accepte</h3>");
            case "/payment/nok":
                return html("<h3>Paiement refuse</h3>");
            case "/payment/cancel":
                return html("<h3>Paiement annule</h3>");
            case "/edenred/login":
                if (!sessions.containsKey(r.q("s")))
                    return html("<h3>Session expiree</h3>");
                return html("<h3>Edenred</h3><form method=\"get\" action=\"" + base + "/edenred/callback\"><input type=\"hidden\" name=\"s\" value=\""
                        + r.q("s") + "\"><label>Identifiant <input name=\"login\"></label><br><label>Mot de passe <input name=\"password\" type=\"password\">"
                        + "</label><br><button type=\"submit\">Se connecter</button></form>");
            case "/edenred/callback": {
                Session s = sessions.get(r.q("s"));
                if (s == null || (!s.edenred && (r.q("login").isEmpty() || r.q("password").isEmpty())))
                    return html("<code>error</code>");
                // Any non-empty login and password link the account, unlike Edenred, which checks
                // them against the account; the balance is the configured edenred_balance, and a
                // session already linked keeps its current balance whatever is sent.
                if (!s.edenred) {
                    s.edenred = true;
                    s.edenredLogin = r.q("login");
                    s.edenredBalance = num(str(shop.server, "edenred_balance"));
                }
                return html("<p>Compte Edenred connecte</p><code>success</code>");
            }
            default:
                return Resp.text(404, "text/html; charset=utf-8", "<html><body>Page introuvable</body></html>");
        }
    }

    private Resp complete(Pending pd, JsonObject ogone) {
        Session s = pd.session;
        if (s.customer == null || s.cart.lines.isEmpty())
            return Resp.redirect(str(ogone, "url_payment_nok"));
        pd.done = true;
        pd.order = str(finalizeOrder(s, pd.mode, pd.edenredPart), "id_order");
        return Resp.redirect(str(ogone, "url_payment_ok") + "?id_order=" + pd.order);
    }
}
