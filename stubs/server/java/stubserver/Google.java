// Stand-in for Google's places web service (not the real one): autocomplete, place details and
// reverse geocoding at https://maps.googleapis.com/maps/api/..., answered from data/places.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static stubserver.Shop.num;
import static stubserver.Shop.str;

/**
 * Answers three Places and Geocoding paths from the Shop's place list and gives 404 for any other
 * path; it reads no API key or language parameter, whereas Google's web service requires a key.
 */
class Google {

    static StubServer.Resp handle(Shop shop, StubServer.Req r) {
        JsonObject out = new JsonObject();
        if (r.path.endsWith("/place/autocomplete/json")) {
            String country = r.q("components").replace("country:", "").toLowerCase(Locale.ROOT);
            String[] words = r.q("input").toLowerCase(Locale.ROOT).split("[\\s,]+");
            JsonArray predictions = new JsonArray();
            for (JsonElement e : shop.places) {
                JsonObject p = e.getAsJsonObject();
                String text = formatted(p).toLowerCase(Locale.ROOT);
                boolean all = country.isEmpty() || str(p, "country").equals(country);
                // Unlike Google, which also suggests partial matches, this keeps a place only when
                // every input word occurs in its address text.
                for (String w : words)
                    all &= text.contains(w);
                if (!all)
                    continue;
                JsonObject pr = new JsonObject();
                pr.addProperty("description", formatted(p));
                pr.addProperty("place_id", str(p, "place_id"));
                JsonObject sf = new JsonObject();
                sf.addProperty("main_text", str(p, "street_number") + " " + str(p, "route"));
                sf.addProperty("secondary_text", str(p, "postal_code") + " " + str(p, "city"));
                pr.add("structured_formatting", sf);
                JsonArray terms = new JsonArray();
                for (String t : new String[]{str(p, "street_number"), str(p, "route"), str(p, "city")}) {
                    JsonObject term = new JsonObject();
                    term.addProperty("value", t);
                    terms.add(term);
                }
                pr.add("terms", terms);
                JsonArray types = new JsonArray();
                types.add("street_address");
                pr.add("types", types);
                predictions.add(pr);
            }
            out.add("predictions", predictions);
            out.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        } else if (r.path.endsWith("/place/details/json")) {
            JsonObject p = byId(shop, r.q("placeid"));
            if (p != null)
                out.add("result", result(p));
            out.addProperty("status", p != null ? "OK" : "NOT_FOUND");
        } else if (r.path.endsWith("/geocode/json")) {
            String[] ll = r.q("latlng").split(",");
            double lat = num(ll[0]), lng = ll.length > 1 ? num(ll[1]) : 0;
            List<JsonObject> near = new ArrayList<>();
            // Only places within 3 km count, nearest first; Google's reverse geocoding has no such
            // fixed radius.
            for (JsonElement e : shop.places)
                if (distanceKm(e.getAsJsonObject(), lat, lng) < 3)
                    near.add(e.getAsJsonObject());
            near.sort(Comparator.comparingDouble(p -> distanceKm(p, lat, lng)));
            JsonArray results = new JsonArray();
            for (JsonObject p : near)
                results.add(result(p));
            out.add("results", results);
            out.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        } else {
            return StubServer.Resp.notFound();
        }
        return StubServer.Resp.json(out);
    }

    static JsonObject byId(Shop shop, String placeId) {
        for (JsonElement e : shop.places)
            if (str(e.getAsJsonObject(), "place_id").equals(placeId))
                return e.getAsJsonObject();
        return null;
    }

    static String formatted(JsonObject p) {
        return str(p, "street_number") + " " + str(p, "route") + ", " + str(p, "postal_code") + " " + str(p, "city");
    }

    private static double distanceKm(JsonObject p, double lat, double lng) {
        double dLat = Math.toRadians(num(str(p, "lat")) - lat), dLng = Math.toRadians(num(str(p, "lng")) - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(num(str(p, "lat")))) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A Google-shaped result; it also carries flat lat/lng, which the app's place cache reads. */
    static JsonObject result(JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("place_id", str(p, "place_id"));
        o.addProperty("formatted_address", formatted(p));
        JsonArray comps = new JsonArray();
        String[][] parts = {{"street_number", "street_number"}, {"route", "route"}, {"postal_code", "postal_code"}, {"city", "locality"}, {"country", "country"}};
        for (String[] part : parts) {
            JsonObject c = new JsonObject();
            String v = str(p, part[0]);
            c.addProperty("long_name", part[0].equals("country") ? v.toUpperCase(Locale.ROOT) : v);
            c.addProperty("short_name", part[0].equals("country") ? v.toUpperCase(Locale.ROOT) : v);
            JsonArray types = new JsonArray();
            types.add(part[1]);
            c.add("types", types);
            comps.add(c);
        }
        o.add("address_components", comps);
        JsonObject loc = new JsonObject();
        loc.add("lat", p.get("lat"));
        loc.add("lng", p.get("lng"));
        JsonObject geo = new JsonObject();
        geo.add("location", loc);
        o.add("geometry", geo);
        o.add("lat", p.get("lat"));
        o.add("lng", p.get("lng"));
        return o;
    }
}
