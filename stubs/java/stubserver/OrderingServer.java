// Stand-in for the ordering server behind BuildConfig.BASE_URL, which can't be had here: store, menu, customers,
// cart pricing, orders, on its own data (stubs/data.json, from the working dir). Errors: 400 {"error": text}.
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class OrderingServer {
    public static Clock clock = Clock.systemDefaultZone();
    static final Gson G = new Gson();
    final JsonObject data, store;
    final Map<String, JsonObject> items = new HashMap<>();
    final JsonArray orders = new JsonArray();
    int nextAddress = 100, nextOrder = 1001;

    OrderingServer() throws IOException {
        try (Reader r = new FileReader("stubs/data.json")) {
            data = G.fromJson(r, JsonObject.class);
        }
        store = data.getAsJsonObject("store");
        for (JsonElement m : a(data.get("menu"), "menus"))
            for (JsonElement i : a(m, "menu_items")) {
                j(i).add("menu_id", j(m).getAsJsonObject("menu").get("menu_id"));
                items.put(s(i, "plu"), j(i));
            }
    }

    public static int start(int port) throws IOException {
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        h.createContext("/", new OrderingServer()::handle);
        h.start();
        return h.getAddress().getPort();
    }

    public static void main(String[] a) throws IOException {
        System.out.println("http://127.0.0.1:" + start(a.length > 0 ? Integer.parseInt(a[0]) : 8080) + "/");
    }

    static JsonObject j(JsonElement e) { return e.getAsJsonObject(); }
    static JsonArray a(JsonElement e, String k) { return j(e).getAsJsonArray(k); }
    static double d(JsonElement e, String k) { return j(e).has(k) ? j(e).get(k).getAsDouble() : 0; }
    static String s(JsonElement e, String k) { return j(e).has(k) && !j(e).get(k).isJsonNull() ? j(e).get(k).getAsString() : null; }
    static boolean empty(String v) { return v == null || v.trim().isEmpty(); }
    static double round(double v) { return Math.round(v * 100) / 100.0; }
    static String money(double v) { return String.format(Locale.US, "%.2f", v); }
    static RuntimeException fail(String m) { return new IllegalArgumentException(m); }
    boolean b(String k) { return store.get(k).getAsBoolean(); }

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], G.toJsonTree(kv[i + 1]));
        return o;
    }

    void handle(HttpExchange x) throws IOException {
        URI u = x.getRequestURI();
        String[] p = u.getPath().replaceAll("^/+|/+$", "").split("/");
        if (p[0].equals("images")) { // the store's theme images, from stubs/images
            byte[] f = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs", p));
            x.sendResponseHeaders(200, f.length);
            x.getResponseBody().write(f);
            x.close();
            return;
        }
        Map<String, String> q = new HashMap<>();
        if (u.getRawQuery() != null) for (String kv : u.getRawQuery().split("&"))
            q.put(kv.split("=")[0], URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
        int code = 200;
        JsonElement out;
        try {
            String m = x.getRequestMethod();
            out = route(m + " " + p[0], p, q, m.equals("POST") ? G.fromJson(new InputStreamReader(x.getRequestBody(), UTF_8), JsonObject.class) : null);
        } catch (RuntimeException f) {
            code = 400;
            out = o("error", f.getMessage());
        }
        byte[] b = G.toJson(out).getBytes(UTF_8);
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    JsonElement route(String r, String[] p, Map<String, String> q, JsonObject body) {
        switch (r) {
            case "GET store":
                store.addProperty("is_open", isOpen());
                return store;
            case "GET menu": return data.get("menu");
            case "GET customers": return p.length > 2 ? customer(p[1]).get("addresses") : customer(p[1]);
            case "POST customers":
                if (p[2].equals("addresses")) return addAddress(customer(p[1]), body);
                if (empty(s(body, "phoneNumber"))) throw fail("Invalid phone number");
                customer(p[1]).add("phoneNumber", body.get("phoneNumber"));
                return customer(p[1]);
            case "GET order-times": return times(q.get("type"));
            case "GET delivery-fee": return o("delivery_fee", money(fee(q.get("suburb"))));
            case "POST cart": return price(body, false);
            case "POST promo": return price(body, true);
            case "GET deals":
                if (items.containsKey(p[1])) return items.get(p[1]);
                throw fail("No deal " + p[1]);
            case "GET client-token": return o("token", UUID.randomUUID().toString());
            case "POST orders": return placeOrder(body);
            case "GET orders": return orders;
            case "GET geocode": return geocode(q.get("address"));
        }
        throw fail("Not found: " + r);
    }

    JsonObject customer(String id) {
        for (JsonElement c : data.getAsJsonArray("customers")) if (s(c, "customer_id").equals(id)) return j(c);
        throw fail("No customer " + id);
    }

    JsonObject addAddress(JsonObject c, JsonObject ad) {
        for (String k : new String[]{"customer_street_number", "customer_street_name", "customer_suburb"})
            if (empty(s(ad, k))) throw fail("Missing " + k.substring(9).replace('_', ' '));
        fee(s(ad, "customer_suburb"));
        ad.addProperty("details_id", nextAddress++);
        a(c, "addresses").add(ad);
        return ad;
    }

    double fee(String suburb) {
        if (suburb == null || !store.getAsJsonObject("suburbs").has(suburb)) throw fail("We don't deliver to " + suburb);
        return d(store.get("suburbs"), suburb);
    }

    // [open, close] in minutes, or none when closed
    int[] hours(LocalDate day) {
        JsonArray h = store.getAsJsonArray("hours").get(day.getDayOfWeek().getValue() - 1).getAsJsonArray();
        int[] m = new int[h.size()];
        for (int i = 0; i < m.length; i++) m[i] = LocalTime.parse(h.get(i).getAsString()).toSecondOfDay() / 60;
        return m;
    }

    boolean isOpen() {
        LocalDateTime now = LocalDateTime.now(clock);
        int[] h = hours(now.toLocalDate());
        int m = now.getHour() * 60 + now.getMinute();
        return !b("offline") && h.length == 2 && h[0] <= m && m < h[1];
    }

    // "today" (ASAP while open) and future_days more, 15-minute slots from ready time to closing
    JsonObject times(String type) {
        int est = store.get("delivery".equalsIgnoreCase(type) ? "est_delivery" : "est_pickup").getAsInt();
        LocalDateTime now = LocalDateTime.now(clock);
        boolean later = b("allow_later");
        JsonArray dates = new JsonArray();
        for (int i = 0; i <= (later ? store.get("future_days").getAsInt() : 0); i++) {
            LocalDate day = now.toLocalDate().plusDays(i);
            int[] h = hours(day);
            JsonArray slots = new JsonArray();
            if (i == 0 && isOpen()) slots.add(o("value", "ASAP"));
            if (h.length < 2) continue;
            int t = Math.max(h[0], i == 0 ? now.getHour() * 60 + now.getMinute() + est : 0);
            for (t = (t + 14) / 15 * 15; later && t <= h[1]; t += 15) slots.add(o("value", String.format("%02d:%02d", t / 60, t % 60)));
            if (slots.size() > 0) dates.add(o("day", i == 0 ? "today" : day.toString(), "time", slots));
        }
        return o("dates", dates, "est_time", now.plusMinutes(est).format(DateTimeFormatter.ofPattern("h:mm a", Locale.US)));
    }

    // menu prices (a half-and-half half: half), deals, free item, promo (strict: bad code fails), fees
    JsonObject price(JsonObject r, boolean strict) {
        String tip = s(store, "driver_plu"), up = s(store, "upsell_plu"), code = s(r, "promo_code");
        JsonObject free = store.getAsJsonObject("free_item"), cart = new JsonObject(), promo = null;
        List<JsonObject> lines = new ArrayList<>();
        List<String> errors = new ArrayList<>(), logs = new ArrayList<>();
        double spend = 0, sub = 0, base = 0, disc = 0;
        for (JsonElement e : a(r, "items")) {
            JsonObject l = j(e).deepCopy(), it = items.get(s(l, "plu"));
            if (!l.has("cartId")) l.addProperty("cartId", UUID.randomUUID().toString());
            l.addProperty("isFreeDeal", false);
            l.addProperty("non_discountable", it == null || d(it, "no_discount") == 1);
            if (!s(l, "plu").equals(tip)) {
                if (it == null) throw fail("Unknown item " + s(l, "plu"));
                if (d(it, "out_of_stock") == 1) errors.add(s(it, "item_name") + " is out of stock");
                l.addProperty("price", d(it, "price") / (l.has("parent_id") ? 2 : 1));
                if (it.has("deal_min")) l.add("deal_min", it.get("deal_min"));
                else spend += d(l, "price") * d(l, "quantity");
            }
            lines.add(l);
        }
        if (spend >= d(free, "min")) {
            cart.add("free_item_special", items.get(s(free, "plu")));
            for (JsonObject l : lines)
                if (s(l, "plu").equals(s(free, "plu"))) {
                    l.addProperty("price", 0);
                    l.addProperty("isFreeDeal", true);
                    break;
                }
        }
        boolean upsell = !lines.isEmpty();
        for (JsonObject l : lines) {
            if (d(l, "deal_min") > spend) errors.add(s(items.get(s(l, "plu")), "item_name") + " needs $" + money(d(l, "deal_min")) + " of other items");
            double v = d(l, "price") * d(l, "quantity");
            sub += v;
            base += l.get("non_discountable").getAsBoolean() ? 0 : v;
            upsell &= !s(l, "plu").equals(up);
        }
        if (code != null) {
            for (JsonElement e : data.getAsJsonArray("promos")) if (code.equalsIgnoreCase(s(e, "code"))) promo = j(e);
            String why = promo == null ? "Invalid promo code " + code
                : spend < d(promo, "min") ? "Promo code " + code + " needs a minimum order of $" + money(d(promo, "min")) : null;
            if (why != null && strict) throw fail(why);
            if (why != null) logs.add(why + "; it was removed");
            else {
                disc = round(Math.min(base, promo.has("percent") ? base * d(promo, "percent") / 100 : d(promo, "amount")));
                cart.add("promo_code", promo.get("code"));
                cart.add("promo_min", promo.get("min"));
            }
        }
        double surcharge = "credit card".equals(s(r, "payment_type")) ? round((sub - disc) * d(store, "card_surcharge") / 100) : 0;
        cart.add("cart_array", o("items", lines, "subtotal", round(sub), "discount", disc, "surcharge", surcharge,
            "total", round(Math.max(0, sub - disc) + surcharge)));
        try {
            if (s(r, "suburb") != null) cart.addProperty("delivery_fee", money(fee(s(r, "suburb"))));
        } catch (IllegalArgumentException f) {
            errors.add(f.getMessage());
        }
        cart.add("errors", G.toJsonTree(errors));
        cart.add("logs", G.toJsonTree(logs));
        if (upsell) cart.add("upsell", items.get(up));
        return cart;
    }

    // checks address, cart, time slot and payment; keeps the order under a new id
    JsonObject placeOrder(JsonObject r) {
        if (b("offline")) throw fail("The store is offline");
        JsonObject address = null;
        if ("delivery".equalsIgnoreCase(s(r, "order_type"))) {
            for (JsonElement ad : a(customer(s(r, "customer_id")), "addresses"))
                if (d(r, "address_id") == d(ad, "details_id")) address = j(ad);
            if (address == null) throw fail("Please select a delivery address");
            r.add("suburb", address.get("customer_suburb"));
        } else r.remove("suburb");
        JsonObject cart = price(r, false);
        if (a(cart, "errors").size() > 0) throw fail(a(cart, "errors").get(0).getAsString());
        if (a(cart.get("cart_array"), "items").size() == 0) throw fail("Your cart is empty");
        String day = r.has("future_date") ? s(r, "future_date") : "today";
        boolean slot = false;
        for (JsonElement e : a(times(s(r, "order_type")), "dates"))
            for (JsonElement t : a(e, "time")) slot |= day.equals(s(e, "day")) && s(t, "value").equals(s(r, "request_time"));
        if (!slot) throw fail("The time you chose is no longer available");
        if ("credit card".equals(s(r, "payment_type")) && !r.has("payment_nonce")) throw fail("Card payment needs a payment method");
        String id = String.valueOf(nextOrder++);
        r.addProperty("order_id", id);
        r.add("address", address);
        r.add("cart", cart);
        orders.add(r);
        return o("order_id", id);
    }

    static String norm(String a) { return a.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim(); }

    // as CustomerAddress.completeAddress() in the app
    static String complete(JsonElement a) {
        String u = s(a, "customer_unit"), pc = s(a, "customer_postcode");
        return (empty(u) ? "" : u + "/") + s(a, "customer_street_number") + " " + s(a, "customer_street_name") + ", "
            + s(a, "customer_suburb") + (empty(pc) ? "" : " " + pc);
    }

    static JsonObject pos(JsonElement e) { return o("lat", d(e, "lat"), "lng", d(e, "lng")); }

    // the store, a saved address with a position, or the known street it lies on
    JsonObject geocode(String address) {
        String n = norm(address);
        if (n.equals(norm(s(store, "completeAddress")))) return pos(store);
        for (JsonElement c : data.getAsJsonArray("customers"))
            for (JsonElement ad : a(c, "addresses")) if (j(ad).has("lat") && n.equals(norm(complete(ad)))) return pos(ad);
        for (JsonElement e : store.getAsJsonArray("streets")) if (n.contains(norm(s(e, "street") + ", " + s(e, "suburb")))) return pos(e);
        throw fail("No position for " + address);
    }
}
