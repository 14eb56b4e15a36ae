// Stands in for the taxi services' own databases: service list, tariffs, crews, options and the address data set.

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Read-only data loaded at start from services.json, options.json and addresses.tsv. */
final class Data {
    /** One street, house or point of interest of the address data set. */
    static final class Place {
        final String city, kind, street, house, point, poiKind;
        final double lat, lon;

        Place(String city, String kind, String name, String house, double lat, double lon, String poiKind) {
            this.city = city;
            this.kind = kind;
            this.street = kind.equals("point") ? "" : name;
            this.point = kind.equals("point") ? name : "";
            this.house = kind.equals("house") ? house : "";
            this.poiKind = poiKind.isEmpty() ? "other" : poiKind;
            this.lat = lat;
            this.lon = lon;
        }

        String name() { return kind.equals("point") ? point : street; }

        /** Entry of get_addresses_like / get_addresses_in_radius. */
        Map<String, Object> toJson() {
            return Json.obj("kind", kind, "city", city, "street", street, "house", house, "point", point, "lat", lat, "lon", lon);
        }
    }

    static final class Service {
        final String key, icon, title;
        final int color;
        final List<String> cities = new ArrayList<>();
        final Map<String, Object> tariff, office, raw;
        final List<Map<String, Object>> crewGroups = new ArrayList<>(), requirements = new ArrayList<>(), crews = new ArrayList<>();

        Service(Map<String, Object> m) {
            raw = m;
            key = Json.str(m, "tm_key", "");
            icon = Json.str(m, "icon", key);
            title = Json.str(m, "title", key);
            color = Integer.parseInt(Json.str(m, "color", "#888888").substring(1), 16);
            for (Object c : Json.list(m.get("cities"))) cities.add(c.toString());
            tariff = Json.map(m.get("tariff"));
            office = Json.map(m.get("office"));
            for (Object o : Json.list(m.get("crew_groups"))) crewGroups.add(Json.map(o));
            for (Object o : Json.list(m.get("requirements"))) requirements.add(Json.map(o));
            for (Object o : Json.list(m.get("crews"))) crews.add(Json.map(o));
        }

        static Map<String, Object> byId(List<Map<String, Object>> list, long id) {
            for (Map<String, Object> m : list) if ((long) Json.num(m, "id", -1) == id) return m;
            return null;
        }
    }

    final Map<String, Object> services;          // services.json as read
    final Map<String, Service> byKey = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> cities = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> options = new LinkedHashMap<>();
    final List<Place> places = new ArrayList<>();

    Data(Path dir) throws IOException {
        services = Json.parseObject(read(dir.resolve("services.json")));
        for (Map.Entry<String, Object> e : Json.map(services.get("cities")).entrySet()) cities.put(e.getKey(), Json.map(e.getValue()));
        for (Object o : Json.list(services.get("services"))) {
            Service s = new Service(Json.map(o));
            byKey.put(s.key, s);
        }
        for (Map.Entry<String, Object> e : Json.parseObject(read(dir.resolve("options.json"))).entrySet())
            options.put(e.getKey(), Json.map(e.getValue()));
        int lineNo = 0;
        for (String line : read(dir.resolve("addresses.tsv")).split("\n")) {
            lineNo++;
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = (line.replace("\r", "") + "\t\t\t\t\t\t").split("\t", -1);
            try {
                places.add(new Place(f[0], f[1], f[2], f[3], Double.parseDouble(f[4]), Double.parseDouble(f[5]), f[6]));
            } catch (RuntimeException ex) {
                throw new IOException("addresses.tsv line " + lineNo + ": " + ex.getMessage());
            }
        }
    }

    private static String read(Path p) throws IOException {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    String groupKey() { return Json.str(services, "group_key", ""); }

    // ---- geometry -------------------------------------------------------------------------

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Lower case with ё as е, for case-insensitive matching. */
    static String norm(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT).replace('ё', 'е'); }

    static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        for (String w : norm(s).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    static int houseNumber(String h) {
        String digits = h.replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(digits);
    }

    static final Comparator<Place> BY_NAME = Comparator.comparing((Place p) -> norm(p.city))
            .thenComparing(p -> norm(p.name())).thenComparingInt(p -> houseNumber(p.house)).thenComparing(p -> p.house);

    // ---- searches ----------------------------------------------------------------------------

    /** get_addresses_like: streets and points whose name contains every word of text, houses of the street text. */
    List<Place> like(List<String> inCities, boolean streets, boolean points, boolean houses, String text, String house, String city) {
        List<String> want = words(text);
        List<Place> out = new ArrayList<>();
        for (String pass : new String[] {"street", "point", "house"}) {
            List<Place> found = new ArrayList<>();
            for (Place p : places) {
                if (!p.kind.equals(pass) || !inCities.contains(p.city)) continue;
                if (!city.isEmpty() && !norm(p.city).equals(norm(city))) continue;
                if (pass.equals("street") && streets && containsAll(p.street, want)) found.add(p);
                if (pass.equals("point") && points && containsAll(p.point, want)) found.add(p);
                if (pass.equals("house") && houses && norm(p.street).equals(norm(text)) && norm(p.house).startsWith(norm(house))) found.add(p);
            }
            if (pass.equals("house") && houses && found.isEmpty()) // no street of exactly that name: houses of streets containing it
                for (Place p : places)
                    if (p.kind.equals("house") && inCities.contains(p.city) && (city.isEmpty() || norm(p.city).equals(norm(city)))
                            && containsAll(p.street, want) && norm(p.house).startsWith(norm(house))) found.add(p);
            found.sort(BY_NAME);
            out.addAll(found);
        }
        return out;
    }

    private static boolean containsAll(String name, List<String> want) {
        if (want.isEmpty()) return false;
        String n = norm(name);
        for (String w : want) if (!n.contains(w)) return false;
        return true;
    }

    /** Houses and points within radius metres (of the given cities, or all when null), nearest first. */
    List<Place> near(List<String> inCities, double lat, double lon, double radius) {
        List<Place> out = new ArrayList<>();
        for (Place p : places)
            if (!p.kind.equals("street") && (inCities == null || inCities.contains(p.city)) && distance(lat, lon, p.lat, p.lon) <= radius)
                out.add(p);
        out.sort(Comparator.comparingDouble(p -> distance(lat, lon, p.lat, p.lon)));
        return out;
    }

    /** Geocoder free-text search: every query word is the start of a word of the place's city, name or house. */
    List<Place> geocode(String text) {
        List<String> want = words(text);
        boolean hasNumber = false;
        for (String w : want) hasNumber |= Character.isDigit(w.charAt(0));
        List<Place> out = new ArrayList<>();
        if (want.isEmpty()) return out;
        for (Place p : places) {
            List<String> have = words(p.city + " " + p.name() + " " + p.house);
            boolean all = true;
            for (String w : want) {
                boolean one = false;
                for (String h : have) one |= Character.isDigit(w.charAt(0)) ? h.equals(w) : h.startsWith(w);
                all &= one;
            }
            if (all) out.add(p);
        }
        final boolean numbered = hasNumber;
        List<String> order = numbered ? List.of("house", "street", "point") : List.of("street", "point", "house");
        out.sort(Comparator.comparingInt((Place p) -> order.indexOf(p.kind)).thenComparing(BY_NAME));
        return out;
    }
}
