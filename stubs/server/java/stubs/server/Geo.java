// Stand-in for the map provider's place search, reverse geocoding and routing servers (Vietmap v3 place API,
// Directions v5 routing), computed over the stand-in's own small road and place files.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Answers place search, reverse geocoding and routing from in-memory road and place lists, as Gson
 * objects shaped like the Vietmap and Directions v5 answers. Search keeps places whose
 * accent-folded name and address hold every query word, nearest the focus first, at most ten.
 * Reverse geocoding takes the nearest place within 0.3 km, else the nearest road point within 300
 * m. Routing snaps both ends to the closest road segment, joins road vertices into a graph keyed
 * by coordinates rounded to 1e-6 degrees, runs Dijkstra by travel time, and merges consecutive
 * edges of one road into one step.
 */
public final class Geo {

    public static final class Road {
        public int id;
        public String name;
        public double[][] coordinates;
        public int maxSpeed;
        public int maxSpeedMotorcycle;
    }

    public static final class Place {
        public String ref_id;
        public String name;
        public String address;
        public double lat;
        public double lng;
    }

    /** A point of the road network nearest to a query point. */
    public static final class Snap {
        public Road road;
        public int seg;
        public double lat, lng, distM;
    }

    public final List<Road> roads;
    public final List<Place> places;

    Geo(List<Road> roads, List<Place> places) {
        this.roads = roads;
        this.places = places;
    }

    private static final Gson GSON = new Gson();

    /** A JSON object from alternating keys and values. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonArray arr(Object... items) {
        return GSON.toJsonTree(items).getAsJsonArray();
    }

    public static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    public static String geohash(double lat, double lng, int precision) {
        String base32 = "0123456789bcdefghjkmnpqrstuvwxyz";
        double[] la = {-90, 90}, lo = {-180, 180};
        StringBuilder sb = new StringBuilder();
        boolean even = true;
        int bit = 0, ch = 0;
        while (sb.length() < precision) {
            double[] r = even ? lo : la;
            double v = even ? lng : lat, mid = (r[0] + r[1]) / 2;
            ch <<= 1;
            if (v >= mid) { ch |= 1; r[0] = mid; } else r[1] = mid;
            even = !even;
            if (++bit == 5) { sb.append(base32.charAt(ch)); bit = 0; ch = 0; }
        }
        return sb.toString();
    }

    /** Encoded polyline with precision 1e6, latitude before longitude; points are {lat, lng}. */
    public static String polyline6(List<double[]> pts) {
        StringBuilder sb = new StringBuilder();
        long pLat = 0, pLng = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e6), lng = Math.round(p[1] * 1e6);
            enc(lat - pLat, sb);
            enc(lng - pLng, sb);
            pLat = lat;
            pLng = lng;
        }
        return sb.toString();
    }

    private static void enc(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    static String fold(String s) {
        if (s == null) return "";
        return Normalizer.normalize(s.replace('đ', 'd').replace('Đ', 'D'), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    // ---- place search ----

    JsonArray autocomplete(String text, double[] focus) {
        String[] words = fold(text).trim().split("\\s+");
        List<JsonObject> hits = new ArrayList<>();
        for (Place p : places) {
            String hay = fold(p.name + " " + p.address);
            if (Arrays.stream(words).allMatch(hay::contains)) hits.add(obj("ref_id", p.ref_id, "name", p.name, "address", p.address,
                    "display", p.name + ", " + p.address,
                    "distance", focus == null ? 0 : round(haversineKm(focus[0], focus[1], p.lat, p.lng), 3)));
        }
        hits.sort(Comparator.comparingDouble(o -> o.get("distance").getAsDouble()));
        JsonArray a = new JsonArray();
        hits.stream().limit(10).forEach(a::add);
        return a;
    }

    JsonObject place(String refId) {
        return places.stream().filter(p -> p.ref_id.equals(refId)).findFirst().map(p -> obj("lat", p.lat, "lng", p.lng,
                "name", p.name, "address", p.address, "display", p.name + ", " + p.address, "ref_id", p.ref_id)).orElse(null);
    }

    JsonArray reverse(double lat, double lng) {
        JsonArray a = new JsonArray();
        Place best = null;
        double bestKm = 0.3;
        for (Place p : places) {
            double d = haversineKm(lat, lng, p.lat, p.lng);
            if (d <= bestKm) { best = p; bestKm = d; }
        }
        if (best != null) {
            a.add(obj("lat", best.lat, "lng", best.lng, "name", best.name, "display", best.name + ", " + best.address,
                    "address", best.address, "ref_id", best.ref_id, "distance", round(bestKm, 3), "boundaries", arr()));
            return a;
        }
        Snap s = snap(lat, lng);
        if (s == null || s.distM > 300) return a;
        // Every road answer names the same district and city wherever the point lies, where a real
        // reverse geocoder names the area around the point.
        String addr = s.road.name + ", Thạch Thất, Hà Nội";
        a.add(obj("lat", round(s.lat, 6), "lng", round(s.lng, 6), "name", s.road.name, "display", addr, "address", addr,
                "ref_id", "road:" + s.road.id, "distance", round(s.distM / 1000, 3), "boundaries", arr()));
        return a;
    }

    // ---- routing ----

    /** Planar metres around a reference latitude, good enough for a few kilometres. */
    private static double[] xy(double lat, double lng, double refLat) {
        return new double[]{lng * 111320 * Math.cos(Math.toRadians(refLat)), lat * 110574};
    }

    public Snap snap(double lat, double lng) {
        Snap best = null;
        double[] q = xy(lat, lng, lat);
        for (Road r : roads) {
            for (int i = 0; i + 1 < r.coordinates.length; i++) {
                double[] a = xy(r.coordinates[i][1], r.coordinates[i][0], lat);
                double[] b = xy(r.coordinates[i + 1][1], r.coordinates[i + 1][0], lat);
                double dx = b[0] - a[0], dy = b[1] - a[1], len2 = dx * dx + dy * dy;
                double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((q[0] - a[0]) * dx + (q[1] - a[1]) * dy) / len2));
                double d = Math.hypot(a[0] + t * dx - q[0], a[1] + t * dy - q[1]);
                if (best == null || d < best.distM) {
                    best = new Snap();
                    best.road = r;
                    best.seg = i;
                    best.distM = d;
                    best.lat = r.coordinates[i][1] + t * (r.coordinates[i + 1][1] - r.coordinates[i][1]);
                    best.lng = r.coordinates[i][0] + t * (r.coordinates[i + 1][0] - r.coordinates[i][0]);
                }
            }
        }
        return best;
    }

    private static final class Graph {
        final List<double[]> nodes = new ArrayList<>();
        final Map<String, Integer> index = new HashMap<>();
        final List<List<int[]>> adj = new ArrayList<>();   // {to, roadIndex}

        int node(double lat, double lng) {
            String key = Math.round(lat * 1e6) + "," + Math.round(lng * 1e6);
            Integer i = index.get(key);
            if (i != null) return i;
            nodes.add(new double[]{lat, lng});
            adj.add(new ArrayList<>());
            index.put(key, nodes.size() - 1);
            return nodes.size() - 1;
        }

        void link(int a, int b, int road) {
            if (a == b) return;
            adj.get(a).add(new int[]{b, road});
            adj.get(b).add(new int[]{a, road});
        }
    }

    private double seconds(Graph g, int a, int b, int road) {
        double[] p = g.nodes.get(a), q = g.nodes.get(b);
        int kmh = roads.get(road).maxSpeed > 0 ? roads.get(road).maxSpeed : 60;
        return haversineKm(p[0], p[1], q[0], q[1]) * 1000 / (kmh / 3.6);
    }

    /** Dijkstra by travel time; returns the node path as {node, roadIndex of the edge into it} pairs. */
    private List<int[]> shortest(Graph g, int from, int to, Double startBearing, Map<Long, Double> penalty) {
        int n = g.nodes.size();
        double[] dist = new double[n];
        int[][] prev = new int[n][];
        Arrays.fill(dist, Double.MAX_VALUE);
        dist[from] = 0;
        PriorityQueue<double[]> pq = new PriorityQueue<>(Comparator.comparingDouble(x -> x[0]));
        pq.add(new double[]{0, from});
        while (!pq.isEmpty()) {
            double[] cur = pq.poll();
            int u = (int) cur[1];
            if (cur[0] > dist[u]) continue;
            if (u == to) break;
            for (int[] e : g.adj.get(u)) {
                double w = seconds(g, u, e[0], e[1]) * penalty.getOrDefault((long) u * n + e[0], 1.0);
                if (u == from && startBearing != null) {
                    double[] p = g.nodes.get(u), q = g.nodes.get(e[0]);
                    double diff = Math.abs(((bearing(p[0], p[1], q[0], q[1]) - startBearing) % 360 + 540) % 360 - 180);
                    if (diff > 90) w += 60;
                }
                if (dist[u] + w < dist[e[0]]) {
                    dist[e[0]] = dist[u] + w;
                    prev[e[0]] = new int[]{u, e[1]};
                    pq.add(new double[]{dist[e[0]], e[0]});
                }
            }
        }
        if (dist[to] == Double.MAX_VALUE) return null;
        List<int[]> path = new ArrayList<>();
        for (int v = to; v != from; v = prev[v][0]) path.add(0, new int[]{v, prev[v][1]});
        path.add(0, new int[]{from, -1});
        return path;
    }

    /** Directions v5 answer between two {lat, lng} points. */
    JsonObject route(double[] from, double[] to, Double startBearing, boolean alternative) {
        Snap a = snap(from[0], from[1]), b = snap(to[0], to[1]);
        if (a == null || b == null || a.distM > 1000 || b.distM > 1000) return noRoute("Điểm nằm quá xa mạng lưới đường");
        Graph g = new Graph();
        for (int r = 0; r < roads.size(); r++) {
            double[][] c = roads.get(r).coordinates;
            for (int i = 0; i + 1 < c.length; i++) g.link(g.node(c[i][1], c[i][0]), g.node(c[i + 1][1], c[i + 1][0]), r);
        }
        int s = addSnap(g, a), t = addSnap(g, b);
        if (s == t) return noRoute("Điểm đi trùng điểm đến");
        if (a.road == b.road && a.seg == b.seg) g.link(s, t, roads.indexOf(a.road));
        List<int[]> best = shortest(g, s, t, startBearing, Map.of());
        if (best == null) return noRoute("Không tìm thấy đường đi");
        JsonArray routes = new JsonArray();
        routes.add(build(g, best));
        if (alternative) {
            Map<Long, Double> pen = new HashMap<>();
            int n = g.nodes.size();
            for (int i = 1; i < best.size(); i++) {
                int u = best.get(i - 1)[0], v = best.get(i)[0];
                pen.put((long) u * n + v, 4.0);
                pen.put((long) v * n + u, 4.0);
            }
            List<int[]> alt = shortest(g, s, t, startBearing, pen);
            JsonObject first = routes.get(0).getAsJsonObject();
            if (alt != null) {
                JsonObject r2 = build(g, alt);
                if (!r2.get("geometry").equals(first.get("geometry"))
                        && r2.get("duration").getAsDouble() <= 1.6 * first.get("duration").getAsDouble()) routes.add(r2);
            }
        }
        JsonArray wps = new JsonArray();
        for (Snap sn : new Snap[]{a, b}) wps.add(obj("name", sn.road.name, "location", lngLat(sn.lat, sn.lng), "distance", round(sn.distM, 1)));
        return obj("code", "Ok", "routes", routes, "waypoints", wps);
    }

    private int addSnap(Graph g, Snap sn) {
        double[][] c = sn.road.coordinates;
        int r = roads.indexOf(sn.road), v = g.node(sn.lat, sn.lng);
        g.link(v, g.node(c[sn.seg][1], c[sn.seg][0]), r);
        g.link(v, g.node(c[sn.seg + 1][1], c[sn.seg + 1][0]), r);
        return v;
    }

    private static JsonObject noRoute(String msg) {
        return obj("code", "NoRoute", "message", msg, "routes", arr());
    }

    private JsonObject build(Graph g, List<int[]> path) {
        List<double[]> all = new ArrayList<>();
        for (int[] p : path) all.add(g.nodes.get(p[0]));
        JsonArray steps = new JsonArray();
        Map<String, Double> byName = new LinkedHashMap<>();
        double totalD = 0, totalT = 0, lastBearing = 0;
        int i = 1;
        while (i < path.size()) {
            int road = path.get(i)[1];
            List<double[]> pts = new ArrayList<>();
            pts.add(g.nodes.get(path.get(i - 1)[0]));
            double d = 0, t = 0;
            for (; i < path.size() && path.get(i)[1] == road; i++) {
                int u = path.get(i - 1)[0], v = path.get(i)[0];
                double[] q = g.nodes.get(v), p = g.nodes.get(u);
                d += haversineKm(p[0], p[1], q[0], q[1]) * 1000;
                t += seconds(g, u, v, road);
                pts.add(q);
            }
            double[] p0 = pts.get(0), p1 = pts.get(1);
            double after = bearing(p0[0], p0[1], p1[0], p1[1]);
            String name = roads.get(road).name;
            boolean depart = steps.size() == 0;
            String mod = depart ? null : modifier(after - lastBearing);
            String type = depart ? "depart" : "straight".equals(mod) ? "continue" : "turn";
            steps.add(step(pts, d, t, name, type, mod, depart ? 0 : lastBearing, after, instruction(type, mod, name)));
            double[] pe = pts.get(pts.size() - 2), pl = pts.get(pts.size() - 1);
            lastBearing = bearing(pe[0], pe[1], pl[0], pl[1]);
            byName.merge(name, d, Double::sum);
            totalD += d;
            totalT += t;
        }
        double[] end = all.get(all.size() - 1);
        steps.add(step(List.of(end, end), 0, 0, steps.get(steps.size() - 1).getAsJsonObject().get("name").getAsString(),
                "arrive", null, lastBearing, 0, "Bạn đã đến nơi"));
        String summary = String.join(", ", byName.entrySet().stream()
                .sorted((x, y) -> Double.compare(y.getValue(), x.getValue())).limit(2).map(Map.Entry::getKey).toList());
        JsonObject leg = obj("distance", round(totalD, 1), "duration", round(totalT, 1), "summary", summary, "steps", steps);
        return obj("distance", round(totalD, 1), "duration", round(totalT, 1), "weight", round(totalT, 1),
                "weight_name", "routability", "geometry", polyline6(all), "legs", arr(leg));
    }

    private static JsonObject step(List<double[]> pts, double d, double t, String name, String type, String mod,
                                   double before, double after, String instruction) {
        JsonArray at = lngLat(pts.get(0)[0], pts.get(0)[1]);
        JsonObject m = obj("location", at, "bearing_before", Math.round(before), "bearing_after", Math.round(after),
                "instruction", instruction, "type", type, "modifier", mod);
        return obj("distance", round(d, 1), "duration", round(t, 1), "weight", round(t, 1), "geometry", polyline6(pts),
                "name", name, "mode", "driving", "driving_side", "right", "maneuver", m, "intersections", arr(obj("location", at)));
    }

    private static String modifier(double delta) {
        double d = ((delta % 360) + 540) % 360 - 180;
        double a = Math.abs(d);
        String side = d > 0 ? "right" : "left";
        if (a < 20) return "straight";
        if (a < 60) return "slight " + side;
        if (a < 135) return side;
        if (a < 170) return "sharp " + side;
        return "uturn";
    }

    private static final Map<String, String> TURNS = Map.of("left", "Rẽ trái", "right", "Rẽ phải", "slight left", "Chếch trái",
            "slight right", "Chếch phải", "sharp left", "Rẽ gắt trái", "sharp right", "Rẽ gắt phải", "uturn", "Quay đầu",
            "straight", "Đi thẳng");

    private static String instruction(String type, String mod, String road) {
        return "depart".equals(type) ? "Đi theo " + road : TURNS.get(mod) + " vào " + road;
    }

    static JsonArray lngLat(double lat, double lng) {
        return arr(round(lng, 6), round(lat, 6));
    }

    static double round(double v, int digits) {
        double f = Math.pow(10, digits);
        return Math.round(v * f) / f;
    }
}
