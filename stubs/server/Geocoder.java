// Stands in for the Yandex geocoder (geocode-maps.yandex.ru/1.x/?geocode=...&format=json), answering from the address data set.

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Geocoder {
    static final Pattern LON_LAT = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");
    static final double REVERSE_RADIUS_M = 300;

    private final Data data;

    Geocoder(Data data) { this.data = data; }

    /** Returns the JSON reply, or null when geocode is missing (HTTP 400). */
    Map<String, Object> answer(Map<String, String> q) {
        String geocode = q.get("geocode");
        if (geocode == null || geocode.isBlank()) return null;
        int results = (int) Json.num(Json.obj("r", q.get("results")), "r", 10);
        int skip = (int) Json.num(Json.obj("s", q.get("skip")), "s", 0);
        List<Data.Place> found = new ArrayList<>();
        Matcher m = LON_LAT.matcher(geocode);
        if (m.matches()) { // reverse: "lon,lat" -> the nearest house or point
            List<Data.Place> near = data.near(null, Double.parseDouble(m.group(2)), Double.parseDouble(m.group(1)), REVERSE_RADIUS_M);
            if (!near.isEmpty()) found.add(near.get(0));
        } else {
            double[] ll = pair(q.get("ll")), spn = pair(q.get("spn"));
            boolean restrict = "1".equals(q.get("rspn")) && ll != null && spn != null;
            for (Data.Place p : data.geocode(geocode))
                if (!restrict || (Math.abs(p.lon - ll[0]) <= spn[0] / 2 && Math.abs(p.lat - ll[1]) <= spn[1] / 2)) found.add(p);
        }
        List<Object> members = new ArrayList<>();
        for (int i = skip; i < found.size() && members.size() < results; i++) members.add(Json.obj("GeoObject", geoObject(found.get(i))));
        Map<String, Object> meta = Json.obj("request", geocode, "results", Integer.toString(results), "found", Integer.toString(found.size()));
        if (skip > 0) meta.put("skip", Integer.toString(skip));
        return Json.obj("response", Json.obj("GeoObjectCollection", Json.obj(
                "metaDataProperty", Json.obj("GeocoderResponseMetaData", meta), "featureMember", members)));
    }

    private static double[] pair(String s) {
        if (s == null) return null;
        Matcher m = LON_LAT.matcher(s);
        return m.matches() ? new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))} : null;
    }

    private Map<String, Object> geoObject(Data.Place p) {
        Map<String, Object> city = data.cities.getOrDefault(p.city, Json.obj());
        String region = Json.str(city, "region", p.city), district = Json.str(city, "district", p.city);
        String name = p.kind.equals("house") ? p.street + ", " + p.house : p.name();
        String line = p.city + ", " + name;
        String text = "Россия, " + (region.equals(p.city) ? "" : region + ", ") + line;
        Map<String, Object> locality = Json.obj("LocalityName", p.city);
        if (p.kind.equals("point")) locality.put("Premise", Json.obj("PremiseName", p.point));
        else {
            Map<String, Object> street = Json.obj("ThoroughfareName", p.street);
            if (p.kind.equals("house")) street.put("Premise", Json.obj("PremiseNumber", p.house));
            locality.put("Thoroughfare", street);
        }
        String kind = p.kind.equals("point") ? p.poiKind : p.kind;
        String precision = p.kind.equals("house") ? "exact" : p.kind.equals("street") ? "street" : "other";
        Map<String, Object> details = Json.obj("Country", Json.obj("AddressLine", line, "CountryNameCode", "RU", "CountryName", "Россия",
                "AdministrativeArea", Json.obj("AdministrativeAreaName", region,
                        "SubAdministrativeArea", Json.obj("SubAdministrativeAreaName", district, "Locality", locality))));
        double d = p.kind.equals("street") ? 0.01 : 0.002;
        return Json.obj(
                "metaDataProperty", Json.obj("GeocoderMetaData", Json.obj("kind", kind, "text", text, "precision", precision, "AddressDetails", details)),
                "description", p.city + (region.equals(p.city) ? "" : ", " + region) + ", Россия",
                "name", name,
                "boundedBy", Json.obj("Envelope", Json.obj("lowerCorner", pos(p.lon - d, p.lat - d), "upperCorner", pos(p.lon + d, p.lat + d))),
                "Point", Json.obj("pos", pos(p.lon, p.lat)));
    }

    private static String pos(double lon, double lat) { return String.format(Locale.ROOT, "%.6f %.6f", lon, lat); }
}
