// Stand-in for every outside server the app talks to: the backend REST API, the OIDC (Keycloak-shaped) sign-in
// server, the live events hub (Hub), place search and routing (Geo) and the image upload host. In-memory state
// loaded from the stubdata/ files on the class path; one HTTP server on 127.0.0.1.
package stubs.server;

import com.google.gson.*;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.*;
import okio.Buffer;

public final class StubServer {

    public static final String CLIENT_ID = "bridador-mobile";
    public static final String REDIRECT_URI = "bridador://login";
    private static final String REALM = "realms/bridador/protocol/openid-connect/";

    public static final class User {
        public int id;
        public String subjectId, email, displayName, role;
        public List<String> roles;
        public double pointBalance;
        public boolean isPremium;
        public String premiumEndDate;
        public String qrPaymentLink;
        public transient List<String> providers;
    }

    public static final class Event {
        public int id;
        @SerializedName("reporter_Id") public int reporterId;
        public int eventType;
        public String description;
        public List<String> pictureUrls;
        public float trustScore;
        public int confirmCount, incorrectCount;
        public boolean isActive;
        public String createdAt, updatedAt;
        public double latitude, longitude;
        /** The user who reported it, also when the report is anonymous. */
        public transient int ownerId;
        /** Voter id to true for confirm, false for incorrect. */
        public transient Map<Integer, Boolean> votes = new HashMap<>();
        public transient Set<Integer> flags = new HashSet<>();
    }

    public static final class Trip {
        public int id;
        public String originName, destinationName;
        public double originLat, originLng, destLat, destLng, distanceKm, durationMinutes;
        public String overviewPolyline, startedAt, completedAt;
        public boolean wasCompleted;
        public transient int userId;
    }

    public static final class Transaction {
        public int id;
        public double amount;
        public String type, description, createdAt;
        public transient int userId;
    }

    public static final class Feedback {
        public int id;
        public String message;
        public boolean isAnonymous;
        public String createdAt;
        /** Null when anonymous. */
        public transient Integer userId;
    }

    public static final class Plan {
        public int id;
        public String name;
        public double priceInPoints;
        public int durationDays;
    }

    public static final class Upload {
        public String publicId;
        public byte[] bytes;
    }

    public static final class Session {
        public String id;
        public int userId;
        public volatile boolean active = true;
    }

    private record Code(int userId, String challenge, String redirectUri, long expiresAt) { }

    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final byte[] jwtKey = new byte[32];
    private final MockWebServer server = new MockWebServer();

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<Integer, Event> events = new LinkedHashMap<>();
    public final Map<Integer, Trip> trips = new LinkedHashMap<>();
    public final List<Transaction> transactions = new ArrayList<>();
    public final List<Feedback> feedback = new ArrayList<>();
    /** Uploaded images by public id ("folder/name"). */
    public final Map<String, Upload> uploads = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    public final List<Plan> plans;
    public final List<JsonObject> signs, cameras, constructionSites;
    public final Geo geo;
    public final Hub hub = new Hub();
    /** "METHOD path" of every request the server answered, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final String cloudName = "bridador-stub", apiKey = "614723985102476", apiSecret;
    /** Paths (as "api/roads/nearby") that answer 503 while listed; a test may fill it. */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();
    /** Lifetimes in seconds; a test may shorten them. */
    public volatile long accessTtl = 300, refreshTtl = 30L * 24 * 3600;
    /** Tests only: runs on the request's thread before it is answered, e.g. to hold one back. */
    public volatile Consumer<RecordedRequest> beforeAnswer;

    private final Map<String, Code> codes = new HashMap<>();
    private final Map<Integer, Deque<Long>> createTimes = new HashMap<>();
    private int eventSeq, tripSeq, txSeq, feedbackSeq;

    private StubServer() {
        random.nextBytes(jwtKey);
        byte[] secret = new byte[12];
        random.nextBytes(secret);
        apiSecret = HexFormat.of().formatHex(secret);
        JsonArray all = load("users.json", JsonArray.class);
        for (JsonElement e : all) {
            User u = gson.fromJson(e, User.class);
            u.providers = gson.fromJson(e.getAsJsonObject().get("providers"), new TypeToken<List<String>>() { }.getType());
            users.put(u.id, u);
        }
        plans = load("plans.json", new TypeToken<List<Plan>>() { }.getType());
        signs = load("signs.json", new TypeToken<List<JsonObject>>() { }.getType());
        cameras = load("cameras.json", new TypeToken<List<JsonObject>>() { }.getType());
        constructionSites = load("construction_sites.json", new TypeToken<List<JsonObject>>() { }.getType());
        geo = new Geo(load("roads.json", new TypeToken<List<Geo.Road>>() { }.getType()),
                load("places.json", new TypeToken<List<Geo.Place>>() { }.getType()));
    }

    private <T> T load(String file, Type type) {
        try (InputStreamReader r = new InputStreamReader(
                StubServer.class.getResourceAsStream("/stubdata/" + file), StandardCharsets.UTF_8)) {
            return gson.fromJson(r, type);
        } catch (IOException e) {
            throw new IllegalStateException("stubdata/" + file, e);
        }
    }

    public static StubServer start() {
        StubServer s = new StubServer();
        s.server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                return s.dispatchSafely(request);
            }
        });
        try {
            s.server.start(InetAddress.getByName("127.0.0.1"), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String base = s.url();
        s.users.values().forEach(u -> u.qrPaymentLink = base + "qr/" + u.id + ".png");
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    public void shutdown() {
        hub.shutdown();
        try {
            server.shutdown();
        } catch (IOException ignored) {
        }
    }

    // ---- dispatch ----

    private MockResponse dispatchSafely(RecordedRequest req) {
        Consumer<RecordedRequest> hook = beforeAnswer;
        if (hook != null) hook.accept(req);
        try {
            return dispatch(req);
        } catch (Fail f) {
            return err(f.code, f.getMessage());
        } catch (RuntimeException | IOException e) {
            return err(500, e.toString());
        }
    }

    private MockResponse dispatch(RecordedRequest req) throws IOException {
        HttpUrl u = req.getRequestUrl();
        String m = req.getMethod(), path = String.join("/", u.pathSegments());
        requests.add(m + " " + path);
        if (path.startsWith(REALM)) return oidc(req, m, path.substring(REALM.length()), u);
        if (path.equals("hubs/events") && m.equals("GET")) {
            MockResponse up = hub.upgrade(u.queryParameter("id"));
            return up != null ? up : err(404, "No Connection with that ID");
        }
        if (path.startsWith("qr/") && m.equals("GET")) return qr(path.substring(3));
        if (path.startsWith("res/" + cloudName + "/image/upload/") && m.equals("GET")) return served(path);
        if (path.equals("v1_1/" + cloudName + "/image/upload") && m.equals("POST")) return upload(req);
        if (path.startsWith("v1_1/")) return cloudinaryError(404, "Invalid cloud_name");
        if (path.equals("api/autocomplete/v3") || path.equals("api/place/v3") || path.equals("api/reverse/v3")
                || path.equals("api/navigations/route")) return maps(path, u);
        if (failing.contains(path)) return err(503, "Service unavailable");
        User me = bearer(req.getHeader("Authorization"));
        String body = req.getBody().readUtf8();
        synchronized (this) {
            return api(m, path, u, me, body);
        }
    }

    /** A REST call made by another signed-in user's app (a test plays other drivers); the answer's body. */
    public synchronized String call(int userId, String method, String path, String body) {
        HttpUrl u = HttpUrl.get(url() + path);
        MockResponse r;
        try {
            r = api(method, String.join("/", u.pathSegments()), u, users.get(userId), body);
        } catch (Fail f) {
            r = err(f.code, f.getMessage());
        }
        return r.getBody() == null ? "" : r.getBody().readUtf8();
    }

    private MockResponse api(String m, String path, HttpUrl u, User me, String body) {
        switch (m + " " + path) {
            case "GET api/users/me": return json(200, userJson(me));
            case "PUT api/users/me": {
                String name = str(obj(body), "displayName").trim();
                if (name.isEmpty() || name.length() > 100) throw new Fail(400, "Tên hiển thị không hợp lệ");
                me.displayName = name;
                return json(200, userJson(me));
            }
            case "GET api/events/nearby": {
                double lat = qd(u, "latitude"), lng = qd(u, "longitude"), km = qd(u, "radiusKm");
                return json(200, events.values().stream().filter(e -> e.isActive
                        && Geo.haversineKm(lat, lng, e.latitude, e.longitude) <= km).toList());
            }
            case "POST api/events": return createEvent(me, obj(body));
            case "GET api/events/my": return json(200, page(events.values().stream().filter(e -> e.ownerId == me.id)
                    .sorted(Comparator.comparingInt((Event e) -> e.id).reversed()).toList(), u));
            case "GET api/cloudinary/signature": {
                String folder = u.queryParameter("folder");
                if (folder == null || folder.isBlank()) throw new Fail(400, "Thiếu thư mục");
                long ts = Instant.now().getEpochSecond();
                return json(200, obj("signature", sign(Map.of("folder", folder, "timestamp", String.valueOf(ts))),
                        "timestamp", ts, "cloudName", cloudName, "apiKey", apiKey, "folder", folder));
            }
            case "GET api/roads/nearby": {
                double lat = qd(u, "latitude"), lng = qd(u, "longitude"), km = qd(u, "radiusKm");
                JsonArray a = new JsonArray();
                for (Geo.Road r : geo.roads) {
                    boolean near = false;
                    for (double[] c : r.coordinates) near |= Geo.haversineKm(lat, lng, c[1], c[0]) <= km;
                    if (near) a.add(obj("id", r.id, "coordinatesJson", gson.toJson(r.coordinates), "maxSpeed", r.maxSpeed,
                            "maxSpeedMotorcycle", r.maxSpeedMotorcycle));
                }
                return json(200, a);
            }
            case "GET api/traffic-signs/nearby": return json(200, nearby(signs, u));
            case "GET api/cameras/nearby": return json(200, nearby(cameras, u));
            case "GET api/construction-sites/nearby": return json(200, nearby(constructionSites, u));
            case "GET api/wallet/transactions": return json(200, page(transactions.stream().filter(t -> t.userId == me.id)
                    .sorted(Comparator.comparingInt((Transaction t) -> t.id).reversed()).toList(), u));
            case "GET api/subscriptions/plans": return json(200, plans);
            case "POST api/subscriptions/buy": return buy(me, obj(body));
            case "POST api/feedback": {
                JsonObject b = obj(body);
                String text = str(b, "Message").trim();
                if (text.isEmpty()) throw new Fail(400, "Nội dung góp ý không được để trống");
                Feedback f = new Feedback();
                f.id = ++feedbackSeq;
                f.message = text;
                f.isAnonymous = b.has("isAnonymous") && b.get("isAnonymous").getAsBoolean();
                f.userId = f.isAnonymous ? null : me.id;
                f.createdAt = now().toString();
                feedback.add(f);
                return json(201, f);
            }
            case "POST api/route-history": {
                Trip t = gson.fromJson(obj(body), Trip.class);
                t.id = ++tripSeq;
                t.userId = me.id;
                t.startedAt = now().toString();
                t.completedAt = null;
                t.wasCompleted = false;
                if (t.overviewPolyline == null) t.overviewPolyline = "";
                trips.put(t.id, t);
                return json(201, t);
            }
            case "GET api/route-history": return json(200, page(myTrips(me, t -> true), u));
            case "DELETE api/route-history":
                trips.values().removeIf(t -> t.userId == me.id);
                return status(204);
            case "GET api/route-history/stats": return json(200, stats(me, u.queryParameter("period")));
            case "POST hubs/events/negotiate": return json(200, hub.negotiate(me.id));
            default: return withId(m, u.pathSegments(), me);
        }
    }

    private MockResponse withId(String m, List<String> p, User me) {
        boolean ev = p.size() == 4 && p.get(1).equals("events"), rh = p.get(0).equals("api") && p.size() >= 3
                && p.get(1).equals("route-history");
        if (!(p.get(0).equals("api") && (ev || rh)) || !p.get(2).matches("\\d{1,9}")) throw new Fail(404, "Not found");
        int id = Integer.parseInt(p.get(2));
        if (ev && m.equals("POST")) {
            Event e = events.get(id);
            if (e == null) throw new Fail(404, "Không tìm thấy sự kiện");
            switch (p.get(3)) {
                case "confirm": vote(e, me, true); return json(200, e);
                case "incorrect": vote(e, me, false); return json(200, e);
                case "flag":
                    if (e.flags.add(me.id) && e.flags.size() >= 3 && e.isActive) {
                        e.isActive = false;
                        changed(e);
                    }
                    return status(204);
                default: throw new Fail(404, "Not found");
            }
        }
        if (!rh) throw new Fail(404, "Not found");
        Trip t = trips.get(id);
        if (t == null || t.userId != me.id) throw new Fail(404, "Không tìm thấy chuyến đi");
        if (p.size() == 3 && m.equals("DELETE")) {
            trips.remove(id);
        } else if (p.size() == 4 && m.equals("POST") && (p.get(3).equals("complete") || p.get(3).equals("abandon"))) {
            t.completedAt = now().toString();
            t.wasCompleted = p.get(3).equals("complete");
        } else throw new Fail(404, "Not found");
        return status(204);
    }

    // ---- users, points, plans ----

    private JsonObject userJson(User me) {
        if (me.isPremium && me.premiumEndDate != null && Instant.parse(me.premiumEndDate).isBefore(Instant.now())) {
            me.isPremium = false;
        }
        return gson.toJsonTree(me).getAsJsonObject();
    }

    private MockResponse buy(User me, JsonObject b) {
        int planId = b.has("planId") ? b.get("planId").getAsInt() : 0;
        Plan plan = plans.stream().filter(p -> p.id == planId).findFirst().orElseThrow(() -> new Fail(404, "Không tìm thấy gói"));
        if (me.pointBalance < plan.priceInPoints) throw new Fail(400, "Số dư điểm không đủ để mua " + plan.name);
        Instant from = now();
        if (me.premiumEndDate != null && Instant.parse(me.premiumEndDate).isAfter(from)) from = Instant.parse(me.premiumEndDate);
        Instant end = from.plus(Duration.ofDays(plan.durationDays));
        me.pointBalance -= plan.priceInPoints;
        me.isPremium = true;
        me.premiumEndDate = end.toString();
        Transaction t = new Transaction();
        t.id = ++txSeq;
        t.userId = me.id;
        t.amount = -plan.priceInPoints;
        t.type = "PURCHASE";
        t.description = "Mua " + plan.name + " (" + plan.durationDays + " ngày)";
        t.createdAt = now().toString();
        transactions.add(t);
        String until = DateTimeFormatter.ofPattern("dd/MM/yyyy").withZone(ZoneId.of("Asia/Ho_Chi_Minh")).format(end);
        return json(200, Map.of("message", "Mua " + plan.name + " thành công. Premium có hiệu lực đến " + until + "."));
    }

    // ---- events ----

    private MockResponse createEvent(User me, JsonObject b) {
        int type = b.has("eventType") ? b.get("eventType").getAsInt() : -1;
        if (type < 0 || type > 4) throw new Fail(400, "Loại sự kiện không hợp lệ");
        if (!b.has("latitude") || !b.has("longitude")) throw new Fail(400, "Thiếu vị trí");
        double lat = b.get("latitude").getAsDouble(), lng = b.get("longitude").getAsDouble();
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180) throw new Fail(400, "Vị trí không hợp lệ");
        long nowMs = System.currentTimeMillis();
        Deque<Long> times = createTimes.computeIfAbsent(me.id, k -> new ArrayDeque<>());
        while (!times.isEmpty() && times.peekFirst() < nowMs - 600_000) times.pollFirst();
        if (times.size() >= 5) {
            return new MockResponse().setResponseCode(429).setHeader("Content-Type", "text/plain; charset=utf-8")
                    .setBody("Bạn đã báo cáo quá nhiều sự việc. Vui lòng thử lại sau ít phút.");
        }
        times.addLast(nowMs);
        Event dup = events.values().stream().filter(e -> e.isActive && e.eventType == type
                        && Geo.haversineKm(lat, lng, e.latitude, e.longitude) <= 0.05)
                .min(Comparator.comparingDouble(e -> Geo.haversineKm(lat, lng, e.latitude, e.longitude))).orElse(null);
        if (dup != null) {
            vote(dup, me, true);
            return json(200, dup).setHeader("X-Duplicate", "true");
        }
        Event e = new Event();
        e.id = ++eventSeq;
        e.ownerId = me.id;
        e.reporterId = b.has("isAnonymous") && b.get("isAnonymous").getAsBoolean() ? 0 : me.id;
        e.eventType = type;
        e.description = b.has("description") && !b.get("description").isJsonNull() ? b.get("description").getAsString() : null;
        e.pictureUrls = b.has("pictureUrls") && b.get("pictureUrls").isJsonArray()
                ? gson.fromJson(b.get("pictureUrls"), new TypeToken<List<String>>() { }.getType()) : new ArrayList<>();
        e.trustScore = 0.5f;
        e.isActive = true;
        e.createdAt = e.updatedAt = now().toString();
        e.latitude = lat;
        e.longitude = lng;
        events.put(e.id, e);
        hub.push(Geo.geohash(lat, lng, 6), "OnEventCreated", gson.toJsonTree(e));
        return json(201, e);
    }

    /** One vote per user per event; the reporter's own votes do not count. */
    private void vote(Event e, User me, boolean confirm) {
        if (e.ownerId == me.id || e.votes.containsKey(me.id)) return;
        e.votes.put(me.id, confirm);
        if (confirm) e.confirmCount++; else e.incorrectCount++;
        e.trustScore = (e.confirmCount + 1f) / (e.confirmCount + e.incorrectCount + 2f);
        if (e.incorrectCount >= 3 && e.incorrectCount > e.confirmCount) e.isActive = false;
        changed(e);
    }

    private void changed(Event e) {
        e.updatedAt = now().toString();
        hub.push(Geo.geohash(e.latitude, e.longitude, 6), "OnEventUpdated", gson.toJsonTree(e));
    }

    // ---- route history ----

    private List<Trip> myTrips(User me, Predicate<Trip> filter) {
        return trips.values().stream().filter(t -> t.userId == me.id && filter.test(t))
                .sorted(Comparator.comparingInt((Trip t) -> t.id).reversed()).toList();
    }

    private JsonObject stats(User me, String period) {
        int days = "week".equals(period) ? 7 : "month".equals(period) ? 30 : "all".equals(period) ? 0 : -1;
        if (days < 0) throw new Fail(400, "Khoảng thời gian không hợp lệ");
        Instant since = days == 0 ? Instant.MIN : Instant.now().minus(Duration.ofDays(days));
        List<Trip> list = myTrips(me, t -> Instant.parse(t.startedAt).isAfter(since));
        double km = list.stream().mapToDouble(t -> t.distanceKm).sum();
        return obj("totalTrips", list.size(), "completedTrips", list.stream().filter(t -> t.wasCompleted).count(),
                "totalDistanceKm", Geo.round(km, 3),
                "totalDurationMinutes", Geo.round(list.stream().mapToDouble(t -> t.durationMinutes).sum(), 2),
                "averageDistanceKm", list.isEmpty() ? 0 : Geo.round(km / list.size(), 3));
    }

    // ---- maps ----

    private MockResponse maps(String path, HttpUrl u) {
        String key = u.queryParameter("apikey");
        if (key == null || key.isBlank()) throw new Fail(401, "Missing apikey");
        switch (path) {
            case "api/autocomplete/v3": {
                String text = u.queryParameter("text");
                if (text == null || text.isBlank()) throw new Fail(400, "Missing text");
                String focus = u.queryParameter("focus");
                return json(200, geo.autocomplete(text, focus == null ? null : latLng(focus)));
            }
            case "api/place/v3": {
                JsonObject p = geo.place(String.valueOf(u.queryParameter("refid")));
                if (p == null) throw new Fail(404, "Place not found");
                return json(200, p);
            }
            case "api/reverse/v3": return json(200, geo.reverse(qd(u, "lat"), qd(u, "lng")));
            default: {
                List<String> pts = u.queryParameterValues("point");
                if (pts.size() < 2) throw new Fail(400, "Two point parameters are required");
                String b = u.queryParameter("bearing");
                Double bearing = b == null || b.isBlank() ? null : Double.valueOf(b.split("[,;]")[0]);
                return json(200, geo.route(latLng(pts.get(0)), latLng(pts.get(pts.size() - 1)), bearing,
                        "true".equals(u.queryParameter("alternative"))));
            }
        }
    }

    private static double[] latLng(String s) {
        String[] p = s.split(",");
        try {
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (RuntimeException e) {
            throw new Fail(400, "Bad coordinate " + s);
        }
    }

    private static JsonArray nearby(List<JsonObject> all, HttpUrl u) {
        double lat = qd(u, "latitude"), lng = qd(u, "longitude"), km = qd(u, "radiusKm");
        JsonArray a = new JsonArray();
        for (JsonObject o : all) {
            if (Geo.haversineKm(lat, lng, o.get("latitude").getAsDouble(), o.get("longitude").getAsDouble()) <= km) a.add(o);
        }
        return a;
    }

    // ---- images ----

    private MockResponse qr(String file) throws IOException {
        User user = file.matches("\\d{1,9}\\.png") ? users.get(Integer.parseInt(file.replace(".png", ""))) : null;
        if (user == null) throw new Fail(404, "Not found");
        // The picture is a seeded random 25 by 25 grid of black and white modules with a 4-module
        // white margin. It is not an encoded QR code, so a scanner cannot read it. The same user
        // id always gives the same picture.
        int n = 25, px = 8, q = 4, size = (n + 2 * q) * px;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(user.id * 7919L);
        boolean[] bits = new boolean[n * n];
        for (int i = 0; i < bits.length; i++) bits[i] = r.nextBoolean();
        for (int i = 0; i < size * size; i++) {
            int mx = i % size / px - q, my = i / size / px - q;
            img.setRGB(i % size, i / size, mx >= 0 && my >= 0 && mx < n && my < n && bits[my * n + mx] ? 0 : 0xFFFFFF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(out.toByteArray()));
    }

    private MockResponse upload(RecordedRequest req) throws IOException {
        MediaType type = MediaType.parse(String.valueOf(req.getHeader("Content-Type")));
        String boundary = type == null ? null : type.parameter("boundary");
        if (boundary == null) return cloudinaryError(400, "Expected multipart/form-data");
        Map<String, String> params = new TreeMap<>();
        byte[] file = null;
        try (MultipartReader reader = new MultipartReader(req.getBody(), boundary)) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                String cd = String.valueOf(part.headers().get("Content-Disposition"));
                Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(cd);
                String name = nm.find() ? nm.group(1) : "";
                if (name.equals("file")) file = part.body().readByteArray();
                else params.put(name, part.body().readUtf8());
            }
        }
        if (file == null || file.length == 0) return cloudinaryError(400, "Missing required parameter - file");
        String key = params.remove("api_key"), sig = params.remove("signature");
        if (!apiKey.equals(key)) return cloudinaryError(401, "Invalid api_key " + key);
        long ts;
        try {
            ts = Long.parseLong(params.getOrDefault("timestamp", ""));
        } catch (NumberFormatException e) {
            return cloudinaryError(400, "Missing required parameter - timestamp");
        }
        if (Math.abs(Instant.now().getEpochSecond() - ts) > 3600) return cloudinaryError(401, "Stale request");
        if (!sign(params).equals(sig)) return cloudinaryError(401, "Invalid Signature " + sig);
        String folder = params.getOrDefault("folder", "");
        String id = (folder.isEmpty() ? "" : folder + "/") + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        Upload up = new Upload();
        up.publicId = id;
        up.bytes = file;
        synchronized (this) {
            uploads.put(id, up);
        }
        // This delivery URL has no version segment and always ends in .jpg. Both url and
        // secure_url are plain http. Cloudinary's URLs carry the version and the stored format,
        // and its secure_url is https.
        String url = url() + "res/" + cloudName + "/image/upload/" + id + ".jpg";
        return json(200, obj("public_id", id, "version", ts, "signature", sig, "resource_type", "image",
                "format", sniff(file).endsWith("png") ? "png" : "jpg", "bytes", file.length, "created_at", now().toString(),
                "url", url, "secure_url", url));
    }

    private MockResponse served(String path) {
        String id = path.substring(("res/" + cloudName + "/image/upload/").length()).replaceFirst("\\.jpg$", "");
        Upload up;
        synchronized (this) {
            up = uploads.get(id);
        }
        if (up == null) return cloudinaryError(404, "Resource not found - " + id);
        // The stored bytes come back unchanged with the type sniffed from them, even when the path
        // asks for .jpg of a PNG upload. Cloudinary converts the image to the format named by the
        // extension.
        return new MockResponse().setHeader("Content-Type", sniff(up.bytes)).setBody(new Buffer().write(up.bytes));
    }

    private static String sniff(byte[] b) {
        if (b.length > 3 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF) return "image/jpeg";
        return "application/octet-stream";
    }

    /** Cloudinary's signature: sorted "k=v" pairs joined by "&", then the secret, SHA-1 in hex. */
    public String sign(Map<String, String> params) {
        String s = new TreeMap<>(params).entrySet().stream().filter(e -> !e.getValue().isEmpty())
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        return HexFormat.of().formatHex(digest("SHA-1", s + apiSecret));
    }

    private static MockResponse cloudinaryError(int code, String message) {
        return json(code, obj("error", obj("message", message)));
    }

    // ---- sign-in ----

    private MockResponse oidc(RecordedRequest req, String m, String what, HttpUrl u) {
        Map<String, String> f = m.equals("POST") ? form(req.getBody().readUtf8()) : Map.of();
        if (m.equals("POST") && !CLIENT_ID.equals(f.get("client_id"))) return oauthError(401, "invalid_client", "Invalid client");
        synchronized (this) {
            switch (m + " " + what) {
                case "GET auth": return authorize(u);
                case "POST token": {
                    String grant = String.valueOf(f.get("grant_type"));
                    if (grant.equals("authorization_code")) {
                        Code c = codes.remove(String.valueOf(f.get("code")));
                        if (c == null || c.expiresAt < System.currentTimeMillis()) return oauthError(400, "invalid_grant", "Code not valid");
                        if (!c.redirectUri.equals(f.get("redirect_uri"))) return oauthError(400, "invalid_grant", "Incorrect redirect_uri");
                        String verifier = f.get("code_verifier");
                        if (verifier == null || !b64(digest("SHA-256", verifier)).equals(c.challenge)) {
                            return oauthError(400, "invalid_grant", "PKCE verification failed");
                        }
                        Session s = new Session();
                        s.id = UUID.randomUUID().toString();
                        s.userId = c.userId;
                        sessions.put(s.id, s);
                        return json(200, tokens(s));
                    }
                    if (grant.equals("refresh_token")) {
                        Session s = sessionOf(f.get("refresh_token"), "Refresh", true);
                        if (s == null || !s.active || !users.containsKey(s.userId)) {
                            return oauthError(400, "invalid_grant", "Invalid refresh token");
                        }
                        return json(200, tokens(s));
                    }
                    return oauthError(400, "unsupported_grant_type", "Unsupported grant_type");
                }
                case "POST revoke": {
                    Session s = sessionOf(f.get("token"), null, false);
                    if (s != null) s.active = false;
                    return status(200);
                }
                case "POST logout": {
                    Session s = sessionOf(f.get("refresh_token"), "Refresh", true);
                    if (s == null) return oauthError(400, "invalid_grant", "Invalid refresh token");
                    s.active = false;
                    return status(204);
                }
                case "GET logout": {
                    Session s = sessionOf(u.queryParameter("id_token_hint"), "ID", false);
                    if (s != null) s.active = false;
                    String to = u.queryParameter("post_logout_redirect_uri");
                    // Any post_logout_redirect_uri is followed without checking it against the
                    // client's allowed logout URIs. Keycloak does check it.
                    if (to != null) return new MockResponse().setResponseCode(302).setHeader("Location", to);
                    return new MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody("Đã đăng xuất");
                }
                // Other realm endpoints, such as userinfo and certs, answer 404 here, while
                // Keycloak serves them.
                default: throw new Fail(404, "Not found");
            }
        }
    }

    /**
     * No login page is shown, unlike Keycloak. The request must carry a google or facebook
     * kc_idp_hint, which Keycloak does not need. The code then goes to the first seeded user
     * linked to that provider whose email matches login_hint when one is given, and the redirect
     * back happens at once.
     */
    private MockResponse authorize(HttpUrl u) {
        String state = u.queryParameter("state"), idp = u.queryParameter("kc_idp_hint");
        String hint = u.queryParameter("login_hint"), challenge = u.queryParameter("code_challenge");
        boolean ok = CLIENT_ID.equals(u.queryParameter("client_id")) && REDIRECT_URI.equals(u.queryParameter("redirect_uri"))
                && "code".equals(u.queryParameter("response_type")) && ("google".equals(idp) || "facebook".equals(idp))
                && challenge != null && !challenge.isEmpty() && "S256".equals(u.queryParameter("code_challenge_method"));
        if (!ok) return redirect("error", "invalid_request", state);
        User user = users.values().stream().filter(x -> x.providers.contains(idp)
                && (hint == null || x.email.equalsIgnoreCase(hint))).findFirst().orElse(null);
        if (user == null) return redirect("error", "access_denied", state);
        byte[] raw = new byte[24];
        random.nextBytes(raw);
        String code = b64(raw);
        codes.put(code, new Code(user.id, challenge, REDIRECT_URI, System.currentTimeMillis() + 60_000));
        return redirect("code", code, state);
    }

    private static MockResponse redirect(String key, String value, String state) {
        String to = REDIRECT_URI + "?" + key + "=" + enc(value) + (state == null ? "" : "&state=" + enc(state));
        return new MockResponse().setResponseCode(302).setHeader("Location", to);
    }

    private JsonObject tokens(Session s) {
        User u = users.get(s.userId);
        return obj("access_token", jwt(s, "Bearer", accessTtl, "scope", "openid email profile", "email", u.email,
                        "name", u.displayName, "preferred_username", u.email),
                "expires_in", accessTtl, "refresh_expires_in", refreshTtl, "refresh_token", jwt(s, "Refresh", refreshTtl),
                "token_type", "Bearer", "id_token", jwt(s, "ID", accessTtl, "aud", CLIENT_ID, "email", u.email, "name", u.displayName),
                "session_state", s.id, "scope", "openid email profile");
    }

    private String jwt(Session s, String typ, long ttl, Object... more) {
        long now = Instant.now().getEpochSecond();
        JsonObject claims = obj("iss", url() + "realms/bridador", "sub", users.get(s.userId).subjectId, "azp", CLIENT_ID,
                "sid", s.id, "typ", typ, "iat", now, "exp", now + ttl, "jti", UUID.randomUUID().toString());
        obj(more).entrySet().forEach(e -> claims.add(e.getKey(), e.getValue()));
        // Tokens are signed with HS256 under a random key made for each server instance. Keycloak
        // signs with RS256 by default and publishes its public keys, so no outside client could
        // verify these tokens the way it verifies Keycloak's.
        String head = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        return head + "." + body + "." + b64(hmac(head + "." + body));
    }

    /** The verified claims, or null for a malformed or forged token, or an expired one when checkExp. */
    private JsonObject claims(String token, boolean checkExp) {
        String[] p = token == null ? new String[0] : token.split("\\.");
        if (p.length != 3 || !MessageDigest.isEqual(b64(hmac(p[0] + "." + p[1])).getBytes(StandardCharsets.US_ASCII),
                p[2].getBytes(StandardCharsets.US_ASCII))) return null;
        try {
            JsonObject c = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            return checkExp && c.get("exp").getAsLong() <= Instant.now().getEpochSecond() ? null : c;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Session sessionOf(String token, String typ, boolean checkExp) {
        JsonObject c = claims(token, checkExp);
        if (c == null || (typ != null && !typ.equals(c.get("typ").getAsString()))) return null;
        return sessions.get(c.get("sid").getAsString());
    }

    private User bearer(String header) {
        if (header == null || !header.startsWith("Bearer ")) throw new Fail(401, "Missing bearer token");
        String token = header.substring(7).trim();
        JsonObject c = claims(token, false);
        if (c == null) throw new Fail(401, "Invalid token signature");
        if (!"Bearer".equals(c.get("typ").getAsString())) throw new Fail(401, "Not an access token");
        if (c.get("exp").getAsLong() <= Instant.now().getEpochSecond()) throw new Fail(401, "Token expired");
        synchronized (this) {
            Session s = sessions.get(c.get("sid").getAsString());
            if (s == null || !s.active) throw new Fail(401, "Session revoked");
            String sub = c.get("sub").getAsString();
            return users.values().stream().filter(x -> x.subjectId.equals(sub)).findFirst()
                    .orElseThrow(() -> new Fail(401, "Unknown user"));
        }
    }

    private static MockResponse oauthError(int code, String error, String description) {
        return json(code, Map.of("error", error, "error_description", description));
    }

    // ---- helpers ----

    private static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS);
    }

    private static MockResponse json(int code, Object body) {
        String text = body instanceof JsonElement el ? el.toString() : gson.toJson(body);
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(text);
    }

    private static MockResponse status(int code) {
        return new MockResponse().setResponseCode(code);
    }

    private static JsonObject obj(Object... kv) {
        return Geo.obj(kv);
    }

    private static MockResponse err(int code, String message) {
        return json(code, Map.of("message", message));
    }

    private static JsonObject obj(String body) {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(400, "Invalid JSON body");
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static double qd(HttpUrl u, String name) {
        try {
            return Double.parseDouble(String.valueOf(u.queryParameter(name)));
        } catch (NumberFormatException e) {
            throw new Fail(400, "Missing or invalid parameter " + name);
        }
    }

    private static JsonObject page(List<?> all, HttpUrl u) {
        int index, size;
        try {
            index = Integer.parseInt(u.queryParameter("pageIndex") == null ? "1" : u.queryParameter("pageIndex"));
            size = Integer.parseInt(u.queryParameter("pageSize") == null ? "20" : u.queryParameter("pageSize"));
        } catch (NumberFormatException e) {
            throw new Fail(400, "Invalid page");
        }
        if (index < 1 || size < 1) throw new Fail(400, "Invalid page");
        size = Math.min(size, 100);
        int total = all.size(), pages = (total + size - 1) / size;
        long start = (long) (index - 1) * size;
        return obj("items", all.subList((int) Math.min(start, total), (int) Math.min(start + size, total)), "pageIndex", index,
                "pageSize", size, "totalPages", pages, "totalCount", total, "hasPreviousPage", index > 1, "hasNextPage", index < pages);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static byte[] digest(String alg, String s) {
        try {
            return MessageDigest.getInstance(alg).digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] hmac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
            return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
