// Stands in for the taxi services' HTTPS API (/taxi_caller_api/1.1/) and its SMS gateway, keeping all state in memory.

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Clients, SMS codes, tokens, orders, ratings, news and option overrides. Every method is called
 * under the lock of this object (see Server), so nothing here is synchronized on its own.
 */
final class Taxi {
    // Error codes of the API; 100..110 are the ones the app knows, the others are this stand-in's.
    static final int NO_SERVICE = 1, BAD_REQUEST = 2, AUTH = 100, BAD_PHONE = 101, BAD_CODE = 102, OLD_CODE = 103,
            NO_ORDER = 104, CANNOT_CANCEL = 105, CANNOT_RATE = 106, BAD_ORDER = 107, NO_ADDRESS = 108, NO_CLIENT_INFO = 110;

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    static final List<String> STATES = List.of("new", "new_started", "crew_assigned", "crew_at_place", "client_inside",
            "calc_completed", "finished", "aborted");
    static final List<String> CANCELLABLE = List.of("new", "new_started", "crew_assigned", "crew_at_place");
    static final List<String> WITH_CREW = List.of("crew_assigned", "crew_at_place", "client_inside", "calc_completed", "finished");
    static final Map<String, Object> NEW_BALANCE = Json.obj("can_use_bonus", false, "use_min_balance_for_use_bonus", false,
            "min_balance_for_use_bonus", 0.0, "bonus_balance", 0.0, "use_cashless", false, "use_min_balance_for_use_cashless", false,
            "min_balance_for_use_cashless", 0.0, "use_min_balance", false, "min_balance", 0.0, "balance", 0.0);

    /** A reply of the API: HTTP status and the JSON body. */
    static final class Reply {
        final int status;
        final Map<String, Object> body;

        Reply(int status, Map<String, Object> body) { this.status = status; this.body = body; }
    }

    static final class Client {
        final String phone;
        String name = "";
        boolean confirmed;
        Map<String, Object> balance; // null: no client info at the services (error 110)

        Client(String phone) { this.phone = phone; }
    }

    static final class Order {
        int id;
        String key, phone, sourceTime, createTime, state = "new", comment = "", abortReason;
        boolean isNow;
        List<Map<String, Object>> addresses = new ArrayList<>();
        Long crewGroup;
        List<Long> requirements = new ArrayList<>();
        Map<String, Object> crew, bill;
        double crewLat, crewLon;
        Integer rating;
    }

    final Data data;
    final String publicBase; // http://host:port of the plain HTTP side, for icons and logos
    private final SecureRandom random = new SecureRandom();
    final Map<String, Client> clients = new LinkedHashMap<>();
    final Map<String, String> tokens = new LinkedHashMap<>();     // token -> phone
    final Map<String, String[]> codes = new LinkedHashMap<>();    // phone -> {code, time millis}
    final Map<String, String> lastSms = new LinkedHashMap<>();    // phone -> last code sent
    final Map<Integer, Order> orders = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> optionOverrides = new LinkedHashMap<>();
    final Map<String, List<Map<String, Object>>> news = new LinkedHashMap<>();
    final Map<String, Integer> newsVersion = new LinkedHashMap<>();
    int nextOrderId = 1001, nextNewsId = 1;

    Taxi(Data data, String publicBase) {
        this.data = data;
        this.publicBase = publicBase;
        for (Data.Service s : data.byKey.values()) {
            news.put(s.key, new ArrayList<>());
            newsVersion.put(s.key, 0);
            for (Object o : Json.list(s.raw.get("news"))) addNews(s.key, Json.str(Json.map(o), "header", ""), Json.str(Json.map(o), "body", ""));
        }
    }

    static String now() { return LocalDateTime.now().format(TIME); }

    static Reply ok(Map<String, Object> data) { return new Reply(200, Json.obj("code", 0, "descr", "OK", "data", data)); }

    static Reply err(int code, String descr) { return new Reply(200, Json.obj("code", code, "descr", descr, "data", Json.obj())); }

    /** Phone without a leading '+', or null when it is not 10-15 digits. */
    static String phone(String raw) {
        String p = raw == null ? "" : raw.trim();
        if (p.startsWith("+")) p = p.substring(1);
        return p.matches("\\d{10,15}") ? p : null;
    }

    // ---- the API -----------------------------------------------------------------------------

    Reply handle(String method, String name, Map<String, String> q, Map<String, Object> body, String auth, String tmKey, String groupKey) {
        if (name.equals("get_group")) return getGroup(groupKey);
        if (name.equals("get_server_time")) return ok(Json.obj("server_time", now()));
        Data.Service s = tmKey == null ? null : data.byKey.get(tmKey);
        if (s == null) return err(NO_SERVICE, tmKey == null || tmKey.isEmpty() ? "X-TM-Key header is missing" : "unknown service key " + tmKey);
        boolean post = List.of("create_order", "calc_order_cost", "cancel_order", "feed_back", "get_addresses_in_radius").contains(name);
        if (post && body == null) return err(BAD_REQUEST, name + " needs a JSON object in a POST body");
        Client c = auth == null ? null : clients.get(tokens.get(auth));
        switch (name) {
            case "start_auth": return startAuth(q);
            case "fast_auth": return fastAuth(q);
            case "finish_auth": return finishAuth(q);
            case "check_auth": {
                String p = phone(q.get("phone"));
                return c != null && (q.get("phone") == null || c.phone.equals(p)) ? ok(Json.obj()) : err(AUTH, "not authorized");
            }
            case "get_crew_groups": return ok(Json.obj("crew_groups", idNames(s.crewGroups)));
            case "get_requirements": return ok(Json.obj("crew_props", idNames(s.requirements)));
            case "get_options": return ok(options(s.key));
            case "get_taxi_info": return ok(officeInfo(s));
            case "get_news_version": return ok(Json.obj("version", newsVersion.get(s.key)));
            case "get_news": return ok(Json.obj("news", news.get(s.key)));
            case "get_addresses_like": return addressesLike(s, q);
            case "get_addresses_in_radius": return addressesInRadius(s, body);
            case "calc_order_cost": return calcCost(s, body);
            default:
        }
        if (!List.of("create_order", "get_my_orders", "get_order_state", "cancel_order", "feed_back", "get_client_info").contains(name))
            return new Reply(404, Json.obj("code", 404, "descr", "no such method: " + name, "data", Json.obj()));
        if (c == null) return err(AUTH, auth == null || auth.isEmpty() ? "X-Auth header is missing" : "unknown auth token");
        switch (name) {
            case "create_order": return createOrder(s, c, body);
            case "get_my_orders": {
                List<Object> list = new ArrayList<>();
                for (Order o : orders.values())
                    if (o.key.equals(s.key) && o.phone.equals(c.phone) && !o.state.equals("finished") && !o.state.equals("aborted"))
                        list.add(Json.obj("id", o.id, "source", o.addresses.isEmpty() ? "" : Json.str(o.addresses.get(0), "address", ""),
                                "source_time", o.sourceTime, "state", o.state));
                return ok(Json.obj("orders", list));
            }
            case "get_order_state": {
                Order o = own(s, c, q.get("order_id"));
                return o == null ? err(NO_ORDER, "order not found") : ok(orderJson(o, false));
            }
            case "cancel_order": {
                Order o = own(s, c, Json.str(body, "order_id", null));
                if (o == null) return err(NO_ORDER, "order not found");
                if (!CANCELLABLE.contains(o.state)) return err(CANNOT_CANCEL, "an order in state " + o.state + " cannot be cancelled");
                o.state = "aborted";
                o.abortReason = "Отменён клиентом";
                return ok(Json.obj("order_id", o.id));
            }
            case "feed_back": {
                Order o = own(s, c, Json.str(body, "order_id", null));
                if (o == null) return err(NO_ORDER, "order not found");
                long rating = (long) Json.num(body, "rating", -1);
                if (!o.state.equals("finished")) return err(CANNOT_RATE, "only a finished order can be rated");
                if (o.rating != null) return err(CANNOT_RATE, "this order has been rated already");
                if (rating < 1 || rating > 5) return err(BAD_REQUEST, "rating must be 1..5");
                o.rating = (int) rating;
                return ok(Json.obj("order_id", o.id, "rating", o.rating));
            }
            default: // get_client_info
                return c.balance == null ? err(NO_CLIENT_INFO, "no client info for " + c.phone) : ok(new LinkedHashMap<>(c.balance));
        }
    }

    private Reply getGroup(String groupKey) {
        if (!data.groupKey().equals(groupKey))
            return new Reply(403, Json.obj("code", 100, "descr", "wrong X-Group-Key", "data", Json.obj()));
        List<Object> keys = new ArrayList<>();
        for (Data.Service s : data.byKey.values()) {
            List<Object> geo = new ArrayList<>();
            for (String city : s.cities) {
                Map<String, Object> m = data.cities.get(city);
                geo.add(Json.obj("name", city, "latitude", m.get("latitude"), "longitude", m.get("longitude"), "radius", m.get("radius"), "visible", true));
            }
            keys.add(Json.obj("tm_key", s.key, "title", s.title, "icons_path", publicBase + "/icons/" + s.icon, "geo_objects", geo));
        }
        return ok(Json.obj("group", Json.obj("key", data.groupKey(), "name", Json.str(data.services, "group_name", ""), "tm_keys", keys)));
    }

    private Reply startAuth(Map<String, String> q) {
        String p = phone(q.get("phone"));
        if (p == null) return err(BAD_PHONE, "phone must be 10-15 digits");
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(p, new String[] {code, Long.toString(System.currentTimeMillis())});
        lastSms.put(p, code);
        Client c = clients.computeIfAbsent(p, Client::new);
        if (q.get("name") != null) c.name = q.get("name");
        System.out.println("SMS to +" + p + ": " + code);
        System.out.flush();
        return ok(Json.obj());
    }

    private Reply fastAuth(Map<String, String> q) {
        String p = phone(q.get("phone"));
        if (p == null) return err(BAD_PHONE, "phone must be 10-15 digits");
        Client c = clients.get(p);
        if (c == null || !c.confirmed) return err(AUTH, "phone is not confirmed, request an SMS code");
        if (q.get("name") != null && !q.get("name").isEmpty()) c.name = q.get("name");
        return ok(Json.obj("auth_token", newToken(p)));
    }

    private Reply finishAuth(Map<String, String> q) {
        String p = phone(q.get("phone"));
        if (p == null) return err(BAD_PHONE, "phone must be 10-15 digits");
        String[] code = codes.get(p);
        if (code == null) return err(BAD_CODE, "no code was requested for this phone");
        if (!code[0].equals(q.get("code") == null ? "" : q.get("code").trim())) return err(BAD_CODE, "wrong code");
        long lifetime = (long) Json.num(data.services, "code_lifetime_seconds", 600);
        if (System.currentTimeMillis() - Long.parseLong(code[1]) > lifetime * 1000) return err(OLD_CODE, "the code is too old, request a new one");
        codes.remove(p);
        Client c = clients.computeIfAbsent(p, Client::new);
        if (!c.confirmed) c.balance = new LinkedHashMap<>(NEW_BALANCE);
        c.confirmed = true;
        return ok(Json.obj("auth_token", newToken(p)));
    }

    private String newToken(String phone) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        tokens.put(sb.toString(), phone);
        return sb.toString();
    }

    private static List<Object> idNames(List<Map<String, Object>> list) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : list) out.add(Json.obj("id", m.get("id"), "name", m.get("name")));
        return out;
    }

    Map<String, Object> options(String key) {
        Map<String, Object> m = new LinkedHashMap<>(data.options.getOrDefault(key, Json.obj()));
        m.putAll(optionOverrides.getOrDefault(key, Json.obj()));
        return m;
    }

    private String money(Data.Service s, double v) {
        String f = Json.str(options(s.key), "currency_format", "%.0f руб.");
        try { return String.format(Locale.ROOT, f, v); } catch (RuntimeException e) { return Math.round(v) + " руб."; }
    }

    private Map<String, Object> officeInfo(Data.Service s) {
        Map<String, Object> t = s.tariff;
        StringBuilder rates = new StringBuilder("Тариф «" + Json.str(t, "name", "Городской") + "»\n");
        rates.append("Посадка: ").append(money(s, Json.num(t, "boarding", 0))).append('\n');
        rates.append("Километр пути: ").append(money(s, Json.num(t, "per_km", 0))).append('\n');
        rates.append("Минимальная стоимость: ").append(money(s, Json.num(t, "min_cost", 0))).append('\n');
        for (Map<String, Object> g : s.crewGroups)
            rates.append("Класс «").append(g.get("name")).append("»: коэффициент ").append(String.format(Locale.ROOT, "%.2f", Json.num(g, "factor", 1)).replaceAll("\\.?0+$", "")).append('\n');
        for (Map<String, Object> r : s.requirements)
            rates.append("Услуга «").append(r.get("name")).append("»: ").append(Json.num(r, "price", 0) > 0 ? "+" + money(s, Json.num(r, "price", 0)) : "бесплатно").append('\n');
        Map<String, Object> m = new LinkedHashMap<>(s.office);
        m.put("tariffs", rates.toString().trim());
        m.put("logo", publicBase + "/icons/" + s.icon + "/128x128.png");
        return m;
    }

    private void addNews(String key, String header, String body) {
        news.get(key).add(Json.obj("id", nextNewsId++, "header", header, "body", body, "create_time", now()));
        newsVersion.merge(key, 1, Integer::sum);
    }

    // ---- addresses ---------------------------------------------------------------------------

    private Reply addressesLike(Data.Service s, Map<String, String> q) {
        int max = (int) Json.num(Json.obj("m", q.get("max_addresses_count")), "m", 100);
        List<Data.Place> found = data.like(s.cities, "true".equals(q.get("get_streets")), "true".equals(q.get("get_points")),
                "true".equals(q.get("get_houses")), q.getOrDefault("street", ""), q.getOrDefault("house", ""), q.getOrDefault("city", ""));
        return places(found, max);
    }

    private Reply addressesInRadius(Data.Service s, Map<String, Object> body) {
        if (!body.containsKey("lat") || !body.containsKey("lon")) return err(BAD_REQUEST, "lat and lon are required");
        double radius = Json.num(body, "radius", 100);
        return places(data.near(s.cities, Json.num(body, "lat", 0), Json.num(body, "lon", 0), radius), (int) Json.num(body, "max_addresses_count", 50));
    }

    private static Reply places(List<Data.Place> found, int max) {
        if (found.isEmpty()) return err(NO_ADDRESS, "no address found");
        List<Object> list = new ArrayList<>();
        for (Data.Place p : found) if (list.size() < Math.max(1, max)) list.add(p.toJson());
        return ok(Json.obj("addresses", list));
    }

    // ---- orders ------------------------------------------------------------------------------

    private static List<Map<String, Object>> addresses(Map<String, Object> body) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : Json.list(body.get("addresses"))) {
            Map<String, Object> a = Json.map(o);
            if (a != null) out.add(Json.obj("address", Json.str(a, "address", ""), "lat", Json.num(a, "lat", 0), "lon", Json.num(a, "lon", 0)));
        }
        return out;
    }

    private static boolean located(Map<String, Object> a) { return Json.num(a, "lat", 0) != 0 || Json.num(a, "lon", 0) != 0; }

    /** Route length in km over the addresses that have coordinates. */
    static double routeKm(List<Map<String, Object>> addresses) {
        double m = 0;
        Map<String, Object> prev = null;
        for (Map<String, Object> a : addresses) {
            if (!located(a)) continue;
            if (prev != null) m += Data.distance(Json.num(prev, "lat", 0), Json.num(prev, "lon", 0), Json.num(a, "lat", 0), Json.num(a, "lon", 0));
            prev = a;
        }
        return m / 1000;
    }

    /** max(min_cost, (boarding + per_km * km) * class factor) + prices of the requirements, in whole roubles. */
    static long cost(Data.Service s, double km, Long group, List<Long> reqs) {
        Map<String, Object> t = s.tariff;
        Map<String, Object> g = group == null ? null : Data.Service.byId(s.crewGroups, group);
        double sum = Math.max(Json.num(t, "min_cost", 0), (Json.num(t, "boarding", 0) + Json.num(t, "per_km", 0) * km) * Json.num(g, "factor", 1));
        for (Long r : reqs) sum += Json.num(Data.Service.byId(s.requirements, r), "price", 0);
        return Math.round(sum);
    }

    /** Reads crew_group and requirements of an order body into o; returns an error text or null. */
    private static String crewWishes(Data.Service s, Map<String, Object> body, Order o) {
        if (body.get("crew_group") != null) {
            o.crewGroup = (long) Json.num(body, "crew_group", -1);
            if (Data.Service.byId(s.crewGroups, o.crewGroup) == null) return "unknown crew_group " + body.get("crew_group");
        }
        for (Object r : Json.list(body.get("requirements"))) {
            long id = (long) Json.num(Json.obj("r", r), "r", -1);
            if (Data.Service.byId(s.requirements, id) == null) return "unknown requirement " + r;
            o.requirements.add(id);
        }
        return null;
    }

    private Reply calcCost(Data.Service s, Map<String, Object> body) {
        Order o = new Order();
        String bad = crewWishes(s, body, o);
        if (bad != null) return err(BAD_REQUEST, bad);
        List<Map<String, Object>> a = addresses(body);
        if (a.isEmpty() || !located(a.get(0))) return err(BAD_ORDER, "the pickup address has no coordinates, the cost cannot be calculated");
        return ok(Json.obj("cost", cost(s, routeKm(a), o.crewGroup, o.requirements)));
    }

    private Reply createOrder(Data.Service s, Client c, Map<String, Object> body) {
        Map<String, Object> opt = options(s.key);
        Order o = new Order();
        String bad = crewWishes(s, body, o);
        if (bad != null) return err(BAD_REQUEST, bad);
        o.addresses = addresses(body);
        if (o.addresses.isEmpty() || (Json.str(o.addresses.get(0), "address", "").isBlank() && !located(o.addresses.get(0))))
            return err(BAD_ORDER, "the pickup address is empty");
        Map<String, Object> last = o.addresses.get(o.addresses.size() - 1);
        if (Json.bool(opt, "destination_required", false)
                && (o.addresses.size() < 2 || (Json.str(last, "address", "").isBlank() && !located(last))))
            return err(BAD_ORDER, "a destination is required");
        o.createTime = now();
        o.isNow = Json.bool(body, "source_time_is_now", true);
        if (o.isNow) o.sourceTime = o.createTime;
        else {
            try {
                LocalDateTime t = LocalDateTime.parse(Json.str(body, "source_time", ""), TIME);
                long days = (long) Json.num(opt, "prior_order_days_before_limit", 0);
                if (!Json.bool(opt, "use_prior_orders", false)) return err(BAD_ORDER, "prior orders are not accepted");
                if (days > 0 && t.isAfter(LocalDateTime.now().plusDays(days))) return err(BAD_ORDER, "a prior order can be at most " + days + " days ahead");
                o.sourceTime = t.format(TIME);
            } catch (DateTimeParseException e) {
                return err(BAD_REQUEST, "source_time must be yyyyMMddHHmmss");
            }
        }
        o.id = nextOrderId++;
        o.key = s.key;
        o.phone = c.phone;
        o.comment = Json.str(body, "comment", "");
        orders.put(o.id, o);
        return ok(Json.obj("order_id", o.id));
    }

    private Order own(Data.Service s, Client c, String id) {
        try {
            Order o = orders.get((int) Double.parseDouble(id.trim()));
            return o != null && o.key.equals(s.key) && o.phone.equals(c.phone) ? o : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    Map<String, Object> orderJson(Order o, boolean full) {
        Map<String, Object> m = Json.obj("order_id", o.id, "state", o.state, "addresses", o.addresses, "source_time", o.sourceTime,
                "create_time", o.createTime, "is_prior", !o.isNow);
        if (o.crewGroup != null) m.put("crew_group", o.crewGroup);
        m.put("requirements", o.requirements);
        m.put("comment", o.comment);
        if (o.crew != null) {
            Map<String, Object> ci = new LinkedHashMap<>(o.crew);
            ci.put("lat", o.crewLat);
            ci.put("lon", o.crewLon);
            m.put("crew_info", ci);
        }
        if (o.bill != null) m.put("bill", o.bill);
        if (o.abortReason != null) m.put("abort_reason", o.abortReason);
        if (full) {
            m.put("tm_key", o.key);
            m.put("phone", o.phone);
            m.put("source_time_is_now", o.isNow);
            m.put("rating", o.rating);
        }
        return m;
    }

    // ---- admin requests ----------------------------------------------------------------------

    /** Moves an order on; returns the order or an error text. */
    Object setState(String id, String state) {
        Order o;
        try { o = orders.get(Integer.parseInt(id == null ? "" : id.trim())); } catch (NumberFormatException e) { o = null; }
        if (o == null) return "no order " + id;
        if (!STATES.contains(state)) return "state must be one of " + STATES;
        if (o.state.equals("finished") || o.state.equals("aborted")) return "order " + o.id + " is " + o.state + " already";
        Data.Service s = data.byKey.get(o.key);
        Map<String, Object> pickup = null, drop = null;
        for (Map<String, Object> a : o.addresses) if (located(a)) { if (pickup == null) pickup = a; drop = a; }
        Map<String, Object> opt = options(o.key);
        double pLat = pickup != null ? Json.num(pickup, "lat", 0) : Json.num(opt, "map_latitude", 0);
        double pLon = pickup != null ? Json.num(pickup, "lon", 0) : Json.num(opt, "map_longitude", 0);
        if (WITH_CREW.contains(state) && o.crew == null && !s.crews.isEmpty()) {
            List<Object> busy = new ArrayList<>();
            for (Order x : orders.values())
                if (x.crew != null && x.key.equals(o.key) && !x.state.equals("finished") && !x.state.equals("aborted")) busy.add(x.crew.get("crew_id"));
            o.crew = s.crews.get(o.id % s.crews.size());
            for (Map<String, Object> cr : s.crews) if (!busy.contains(cr.get("crew_id"))) { o.crew = cr; break; }
        }
        double shift = o.crew == null ? 0 : (long) Json.num(o.crew, "crew_id", 0) % 3 - 1; // -1, 0 or 1
        switch (state) {
            case "crew_assigned": o.crewLat = pLat + 0.005; o.crewLon = pLon + 0.004 * (shift == 0 ? 1 : shift); break; // ~600 m away
            case "crew_at_place": o.crewLat = pLat + 0.0002; o.crewLon = pLon; break;
            case "client_inside": case "calc_completed": o.crewLat = pLat; o.crewLon = pLon; break;
            case "finished":
                o.crewLat = drop != null ? Json.num(drop, "lat", 0) : pLat;
                o.crewLon = drop != null ? Json.num(drop, "lon", 0) : pLon;
                o.bill = bill(s, o);
                break;
            case "aborted": o.abortReason = "Отменён диспетчером"; break;
            default:
        }
        o.state = state;
        return orderJson(o, true);
    }

    /** The bill of a finished order: tariff cost of the route, paid from bonuses, then the account, then cash. */
    private Map<String, Object> bill(Data.Service s, Order o) {
        double km = routeKm(o.addresses);
        double sum = cost(s, km, o.crewGroup, o.requirements), bonus = 0, cashless = 0;
        Client c = clients.get(o.phone);
        Map<String, Object> b = c == null ? null : c.balance;
        if (b != null) {
            double bonusBalance = Json.num(b, "bonus_balance", 0), balance = Json.num(b, "balance", 0);
            if (Json.bool(b, "can_use_bonus", false) && bonusBalance > 0
                    && (!Json.bool(b, "use_min_balance_for_use_bonus", false) || bonusBalance >= Json.num(b, "min_balance_for_use_bonus", 0)))
                bonus = Math.min(bonusBalance, sum);
            if ((Json.bool(b, "use_cashless", false) || balance > 0)
                    && (!Json.bool(b, "use_min_balance_for_use_cashless", false) || balance >= Json.num(b, "min_balance_for_use_cashless", 0))) {
                double floor = Json.bool(b, "use_min_balance", false) ? Json.num(b, "min_balance", 0) : 0;
                cashless = Math.max(0, Math.min(sum - bonus, balance - floor));
            }
            b.put("bonus_balance", cents(bonusBalance - bonus));
            b.put("balance", cents(balance - cashless));
        }
        double speed = Math.max(1, Json.num(s.tariff, "avg_speed_kmh", 30));
        return Json.obj("sum", sum, "cash_sum", cents(sum - bonus - cashless), "cashless_sum", cents(cashless), "bonus_sum", cents(bonus), "bank_card_sum", 0.0,
                "trip_time", Math.max(60, Math.round(km / speed * 3600)), "trip_distance", Math.round(km));
    }

    static double cents(double v) { return Math.round(v * 100) / 100.0; }

    /** Sets balance fields of a client ("remove" drops the client info); returns the balance or an error text. */
    Object setBalance(Map<String, String> q) {
        String p = phone(q.get("phone"));
        if (p == null) return "phone must be 10-15 digits";
        Client c = clients.computeIfAbsent(p, Client::new);
        if ("true".equals(q.get("remove"))) { c.balance = null; return Json.obj("phone", p, "client_info", null); }
        if (c.balance == null) c.balance = new LinkedHashMap<>(NEW_BALANCE);
        for (Map.Entry<String, String> e : q.entrySet()) {
            Object def = NEW_BALANCE.get(e.getKey());
            if (def == null) continue;
            if (def instanceof Boolean) c.balance.put(e.getKey(), Boolean.parseBoolean(e.getValue()));
            else try { c.balance.put(e.getKey(), Double.parseDouble(e.getValue())); } catch (NumberFormatException ex) { return "bad number for " + e.getKey(); }
        }
        Map<String, Object> m = new LinkedHashMap<>(c.balance);
        m.put("phone", p);
        return m;
    }

    /** Sets (or, without a value, removes) an option override; returns the service's options or an error text. */
    Object setOption(String key, String name, String value) {
        if (key == null || !data.byKey.containsKey(key)) return "unknown service key " + key;
        if (name == null || name.isEmpty()) return "name is required";
        Map<String, Object> o = optionOverrides.computeIfAbsent(key, k -> new LinkedHashMap<>());
        if (value == null) o.remove(name);
        else {
            Object v;
            try { v = Json.parse(value); } catch (IllegalArgumentException e) { v = value; }
            o.put(name, v);
        }
        return options(key);
    }

    Object postNews(String key, String header, String body) {
        if (key == null || !data.byKey.containsKey(key)) return "unknown service key " + key;
        if (header == null || header.isEmpty()) return "header is required";
        addNews(key, header, body == null ? "" : body);
        return Json.obj("version", newsVersion.get(key), "news", news.get(key));
    }

    List<Object> allOrders(String key) {
        List<Object> out = new ArrayList<>();
        for (Order o : orders.values()) if (key == null || o.key.equals(key)) out.add(orderJson(o, true));
        return out;
    }

    void reset() {
        clients.clear();
        tokens.clear();
        codes.clear();
        lastSms.clear();
        orders.clear();
        optionOverrides.clear();
    }

    /** Moves the time of the pending code of a phone back, to try expired codes. */
    String backdateCode(String p, long seconds) {
        String[] c = codes.get(p);
        if (c == null) return null;
        c[1] = Long.toString(Long.parseLong(c[1]) - seconds * 1000);
        return c[0];
    }
}
