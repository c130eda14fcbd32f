// Stand-in for the transit API (https://transit-api.example/api/*.bis) and the directions API (https://maps.googleapis.com/maps/api/directions/json): HTTPS on 127.0.0.1, answers computed from data/panama.txt.
package transit;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    static class Stop { String cd, nm; double lat, lng; }
    static class Route {
        String id, nm, desc, type; List<Stop> stops = new ArrayList<>(); double[] at;
        double speed() { return (type.equals("SUBWAY") ? 30 : 20) / 3.6; }
        double len() { return at[at.length - 1]; }
    }
    static class Veh { int id; Route r; double off, per; }
    static class Member { String pass, type; Set<String> marks = new LinkedHashSet<>(); }

    /** Values of getSetting; a test may change them (e.g. settings.put("update", "Y")). */
    public static final Map<String, String> settings = new ConcurrentHashMap<>();
    static final Map<String, Stop> stops = new LinkedHashMap<>(), places = new LinkedHashMap<>();
    static final Map<String, Route> routes = new LinkedHashMap<>();
    static final List<Veh> vehicles = new ArrayList<>();
    static final List<String[]> notices = new ArrayList<>();
    static final Map<String, Member> members = new HashMap<>();
    static final double WALK = 5 / 3.6, MAX_WALK = 1200;

    final Map<String, String> sessions = new HashMap<>();
    ServerSocket socket;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("stub.port", "443"));
        start(port);
        System.out.println("StubServer listening on https://127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    public static StubServer start(int port) throws Exception {
        load();
        char[] pw = System.getProperty("stub.storepass", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-tls.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        StubServer s = new StubServer();
        s.socket = ctx.getServerSocketFactory().createServerSocket();
        s.socket.setReuseAddress(true);
        s.socket.bind(new InetSocketAddress("127.0.0.1", port), 50);
        Thread accept = new Thread(() -> {
            while (!s.socket.isClosed()) {
                try {
                    Socket c = s.socket.accept();
                    Thread t = new Thread(() -> s.serve(c));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "StubServer");
        accept.setDaemon(true);
        accept.start();
        return s;
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** stub.data names the data file, or a folder holding panama.txt directly or in data/. */
    static synchronized void load() throws Exception {
        if (!stops.isEmpty()) return;
        Path p = Paths.get(System.getProperty("stub.data", "stubs/server/data"));
        if (Files.isDirectory(p)) p = Files.exists(p.resolve("panama.txt")) ? p.resolve("panama.txt") : p.resolve("data/panama.txt");
        for (String line : Files.readAllLines(p, UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "setting": settings.putIfAbsent(f[1], f[2]); break;
                case "stop": stops.put(f[1], stop(f[1], f[2], f[3], f[4])); break;
                case "place": places.put(f[1], stop(f[1], f[2], f[3], f[4])); break;
                case "notice": notices.add(f); break;
                case "route": {
                    Route r = new Route();
                    r.id = f[1]; r.nm = f[2]; r.desc = f[3]; r.type = f[4];
                    for (String c : f[5].split(",")) r.stops.add(stops.get(c));
                    r.at = new double[r.stops.size()];
                    for (int i = 1; i < r.at.length; i++) r.at[i] = r.at[i - 1] + dist(r.stops.get(i - 1), r.stops.get(i));
                    routes.put(r.id, r);
                    break;
                }
                case "vehicle": {
                    Veh v = new Veh();
                    v.id = Integer.parseInt(f[1]); v.r = routes.get(f[2]); v.off = Double.parseDouble(f[3]);
                    v.per = Math.max(Double.parseDouble(f[4]), Math.ceil(v.r.len() / v.r.speed()));
                    vehicles.add(v);
                    break;
                }
                case "member": {
                    Member m = new Member();
                    m.pass = f[2]; m.type = f[3];
                    members.put(f[1], m);
                    break;
                }
                case "bookmark": members.get(f[1]).marks.add(f[2] + ":" + f[3]); break;
            }
        }
    }

    static Stop stop(String cd, String nm, String lat, String lng) {
        Stop s = new Stop();
        s.cd = cd; s.nm = nm; s.lat = Double.parseDouble(lat); s.lng = Double.parseDouble(lng);
        return s;
    }

    static double dist(Stop a, Stop b) {
        double dx = (a.lng - b.lng) * Math.cos(Math.toRadians((a.lat + b.lat) / 2));
        return 111195 * Math.hypot(a.lat - b.lat, dx);
    }

    /** One request per connection. Request lines are taken as sent: the app's URLs hold raw '|' that a strict URI parser refuses. */
    void serve(Socket c) {
        try (c) {
            c.setSoTimeout(20000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] req = line(in).split(" ");
            int n = 0;
            for (String h = line(in); !h.isEmpty(); h = line(in))
                if (h.toLowerCase(Locale.ROOT).startsWith("content-length:")) n = Integer.parseInt(h.substring(15).trim());
            String target = req[1], path = target.replaceAll("\\?.*", ""), out;
            Map<String, String> q = form(target.contains("?") ? target.substring(target.indexOf('?') + 1) : null);
            q.putAll(form(new String(in.readNBytes(n), UTF_8)));
            int status = 200;
            try {
                synchronized (StubServer.class) {
                    if (path.equals("/maps/api/directions/json")) out = json(directions(q));
                    else if (path.startsWith("/api/") && path.endsWith(".bis")) out = json(api(path.substring(5, path.length() - 4), q));
                    else { status = 404; out = "{}"; }
                }
            } catch (Exception e) {
                status = 500;
                out = json(o("error", String.valueOf(e)));
            }
            byte[] b = out.getBytes(UTF_8);
            OutputStream os = c.getOutputStream();
            os.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json; charset=utf-8"
                    + "\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
            os.write(b);
            os.flush();
        } catch (Exception e) {
            // a broken or half-sent request: drop the connection
        }
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int ch = in.read(); ch != '\n'; ch = in.read()) {
            if (ch < 0) throw new EOFException();
            if (ch != '\r') b.write(ch);
        }
        return b.toString(UTF_8);
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i <= 0 || i == kv.length() - 1) continue;
            String v = kv.substring(i + 1);
            try {
                v = URLDecoder.decode(v, UTF_8);
            } catch (IllegalArgumentException e) {
                v = v.replace('+', ' ');
            }
            m.put(kv.substring(0, i), v);
        }
        return m;
    }

    static Map<String, Object> reply(int code, String msg, Object body) {
        return o("result", o("code", String.valueOf(code), "message", msg), "body", body);
    }

    static boolean has(String text, String kw) {
        return kw == null || text.toLowerCase(Locale.ROOT).contains(kw.toLowerCase(Locale.ROOT));
    }

    Map<String, Object> api(String name, Map<String, String> q) {
        long now = System.currentTimeMillis() / 1000;
        String kw = q.get("keyword"), stopCd = q.get("stopCd"), rtId = q.get("rtId"), email = q.get("email");
        Member m = members.get(sessions.get(q.get("sessionKey")));
        Map<String, Object> body = new LinkedHashMap<>();
        List<Object> list = new ArrayList<>();
        switch (name) {
            case "getSetting":
                settings.forEach((k, v) -> body.put(k, v.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(v) : v));
                return reply(0, "OK", body);
            case "getStopList": {
                List<Stop> base = new ArrayList<>(rtId == null ? stops.values()
                        : routes.containsKey(rtId) ? routes.get(rtId).stops : List.of());
                if (q.containsKey("lati") && q.containsKey("longi") && "dist".equals(q.get("sort"))) {
                    Stop c = stop(null, null, q.get("lati"), q.get("longi"));
                    base.sort(Comparator.comparingDouble(s -> dist(s, c)));
                }
                for (Stop s : base)
                    if (has(s.nm, kw) && (stopCd == null || s.cd.equals(stopCd)))
                        list.add(o("stopCd", s.cd, "stopNm", s.nm, "lati", s.lat, "longi", s.lng, "isBookmark", mark(m, "S", s.cd)));
                break;
            }
            case "getRouteList":
                for (Route r : routes.values())
                    if (has(r.nm, kw) && (rtId == null || r.id.equals(rtId)) && (stopCd == null || r.stops.contains(stops.get(stopCd))))
                        list.add(o("rtId", r.id, "rtNm", r.nm, "rtDesc", r.desc, "isBookmark", mark(m, "R", r.id)));
                break;
            case "getArrive": {
                Stop s = stopCd == null ? null : stops.get(stopCd);
                body.put("isBookmark", s == null ? "N" : mark(m, "S", s.cd));
                for (Route r : routes.values()) {
                    int k = r.stops.indexOf(s);
                    if (s == null || k < 0 || (rtId != null && !r.id.equals(rtId))) continue;
                    List<double[]> next = new ArrayList<>(); // {seconds, vehicle id, stops away}
                    for (Veh v : vehicles) {
                        if (v.r != r) continue;
                        double x = pos(v, now);
                        int last = -1;
                        if (x >= 0 && x <= r.at[k]) while (last + 1 < r.at.length && r.at[last + 1] <= x) last++;
                        next.add(new double[]{pass(v, r.at[k], now, true) - now, v.id, k - last});
                    }
                    next.sort(Comparator.comparingDouble(a -> a[0]));
                    Map<String, Object> e = o("rtId", r.id, "rtNm", r.nm, "isBookmark", mark(m, "R", r.id));
                    String[] pre = {"fst", "secnd"};
                    for (int i = 0; i < 2; i++) {
                        double[] a = i < next.size() ? next.get(i) : new double[3];
                        e.put(pre[i] + "VehId", (int) a[1]);
                        e.put(pre[i] + "Sn", (int) a[2]);
                        e.put(pre[i] + "TraTime", (int) Math.round(a[0]));
                    }
                    list.add(e);
                }
                break;
            }
            case "getRouteBusList": {
                Route r = rtId == null ? null : routes.get(rtId);
                if (r == null) return reply(0, "OK", o("stopList", list, "busList", list));
                int[] trv = new int[r.at.length];
                List<Object> buses = new ArrayList<>();
                for (Veh v : vehicles) {
                    double x = pos(v, now);
                    if (v.r != r || x < 0) continue;
                    int i = 0;
                    while (i + 2 < r.at.length && r.at[i + 1] <= x) i++;
                    double f = Math.min(1, (x - r.at[i]) / (r.at[i + 1] - r.at[i]));
                    if (f <= 0) buses.add(o("vehId", v.id, "stopCd", r.stops.get(i).cd, "distRate", 100));
                    else buses.add(o("vehId", v.id, "stopCd", r.stops.get(i + 1).cd, "distRate", f >= 1 ? 100 : (int) (f * 100)));
                    if (f > 0 && f < 1) trv[i] = 1;
                }
                for (int i = 0; i < trv.length; i++)
                    list.add(o("stopCd", r.stops.get(i).cd, "stopNm", r.stops.get(i).nm, "trvStatus", trv[i]));
                return reply(0, "OK", o("stopList", list, "busList", buses));
            }
            case "getNotice":
                for (String[] n : notices) list.add(o("subject", n[1], "lstMdfDtm", n[2], "contents", n[3]));
                break;
            case "getBookmark":
                if (m == null) return reply(2, "Session expired, please log in again", body);
                for (String mk : m.marks) {
                    String[] tc = mk.split(":", 2);
                    Route r = routes.get(tc[1]);
                    Stop s = tc[0].equals("S") ? stops.get(tc[1]) : r.stops.get(0);
                    list.add(o("type", tc[0], "code", tc[1], "name", tc[0].equals("S") ? s.nm : r.nm, "lati", s.lat, "longi", s.lng));
                }
                break;
            case "addBookmark": {
                if (m == null) return reply(2, "Session expired, please log in again", body);
                String type = q.get("type"), code = q.get("code");
                if (!("S".equals(type) && stops.containsKey(code) || "R".equals(type) && routes.containsKey(code)))
                    return reply(1, "No such stop or route", body);
                if ("D".equals(q.get("setType"))) m.marks.remove(type + ":" + code);
                else m.marks.add(type + ":" + code);
                return reply(0, "OK", body);
            }
            case "login":
            case "joinMember": {
                if (email == null || email.equals("null")) return reply(1, "Email is required", body);
                Member mm = members.get(email);
                if (name.equals("joinMember")) {
                    if (mm != null) return reply(3, "This email is already registered", body);
                    mm = new Member();
                    mm.pass = q.get("passwd"); mm.type = q.get("memberType");
                    members.put(email, mm);
                } else if (mm == null) return reply(5, "Not a member", body);
                else if (!Objects.equals(mm.pass, q.get("passwd"))) return reply(1, "Wrong email or password", body);
                String key = UUID.randomUUID().toString().replace("-", "");
                sessions.put(key, email);
                body.put("sessionKey", key);
                body.put("memberType", mm.type);
                return reply(0, "OK", body);
            }
            default:
                return reply(1, "Unknown request " + name, body);
        }
        body.put("list", list);
        return reply(0, "OK", body);
    }

    static String mark(Member m, String type, String code) {
        return m != null && m.marks.contains(type + ":" + code) ? "Y" : "N";
    }

    /** Metres along its route at time t, or -1 while the vehicle waits at the end for its next run. */
    static double pos(Veh v, double t) {
        double x = mod(t - v.off, v.per) * v.r.speed();
        return x <= v.r.len() ? x : -1;
    }

    /** The next (after) or last (!after) time the vehicle passes the point d metres along its route. */
    static double pass(Veh v, double d, double t, boolean after) {
        double w = mod(t - v.off - d / v.r.speed(), v.per);
        return after ? (w == 0 ? t : t + v.per - w) : t - w;
    }

    static double mod(double a, double b) {
        return ((a % b) + b) % b;
    }

    // ---- directions ----

    Stop point(String s) {
        if (s == null) return null;
        if (s.startsWith("place_id:")) {
            Stop p = places.get(s.substring(9));
            return p == null ? null : stop(p.cd, p.nm + ", Panama City", "" + p.lat, "" + p.lng);
        }
        // Only "place_id:" values and "lat,lng" pairs are read here. Any other origin or
        // destination text gives INVALID_REQUEST, whereas the Directions API geocodes a free-form
        // address.
        String[] ll = s.split(",");
        try {
            Stop c = stop(null, null, ll[0].trim(), ll[1].trim());
            Stop near = Collections.min(stops.values(), Comparator.comparingDouble(n -> dist(n, c)));
            c.nm = "Near " + near.nm + ", Panama City";
            return c;
        } catch (RuntimeException e) {
            return null;
        }
    }

    Map<String, Object> directions(Map<String, String> q) {
        // Neither a key nor the mode parameter is read. Every answer is a transit search, whereas
        // the Directions API answers REQUEST_DENIED without a valid key and gives driving
        // directions unless mode=transit is sent.
        String os = q.get("origin"), ds = q.get("destination");
        Stop a = point(os), b = point(ds);
        List<Object> found = new ArrayList<>(), waypoints = new ArrayList<>();
        Map<String, Object> res = o("geocoded_waypoints", waypoints, "routes", found, "status", "OK");
        if (a == null || b == null) {
            String bad = a == null ? os : ds;
            res.put("status", bad != null && bad.startsWith("place_id:") ? "NOT_FOUND" : "INVALID_REQUEST");
            return res;
        }
        for (Stop p : new Stop[]{a, b})
            waypoints.add(p.cd == null ? o("geocoder_status", "OK") : o("geocoder_status", "OK", "place_id", p.cd));
        String modes = q.getOrDefault("transit_mode", "bus|subway").toLowerCase(Locale.ROOT);
        String arr = q.get("arrival_time"), dep = q.get("departure_time");
        long now = System.currentTimeMillis() / 1000;
        long t0 = dep != null && dep.matches("\\d+") ? Long.parseLong(dep) : now;
        boolean byArrival = arr != null && arr.matches("\\d+");
        List<double[]> keys = new ArrayList<>(); // {sort key, index in found}
        // Each matching line gives one single-ride route with no transfers, and all of them are
        // returned whatever alternatives says. The Directions API returns a single route unless
        // alternatives=true, and it can combine several lines and walks in one route.
        for (Route r : routes.values()) {
            if (!modes.contains(r.type.equals("BUS") ? "bus" : "subway")) continue;
            int j = -1, i = -1;
            for (int k = 0; k < r.stops.size(); k++)
                if (j < 0 || dist(r.stops.get(k), b) < dist(r.stops.get(j), b)) j = k;
            for (int k = 0; k < j; k++)
                if (i < 0 || dist(r.stops.get(k), a) < dist(r.stops.get(i), a)) i = k;
            if (i < 0 || dist(r.stops.get(j), b) > MAX_WALK || dist(r.stops.get(i), a) > MAX_WALK) continue;
            Stop si = r.stops.get(i), sj = r.stops.get(j);
            double w1 = dist(a, si), w2 = dist(sj, b), ride = (r.at[j] - r.at[i]) / r.speed();
            double board = byArrival ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
            for (Veh v : vehicles) {
                if (v.r != r) continue;
                board = byArrival ? Math.max(board, pass(v, r.at[i], Long.parseLong(arr) - ride - w2 / WALK, false))
                        : Math.min(board, pass(v, r.at[i], t0 + w1 / WALK, true));
            }
            if (Double.isInfinite(board)) board = byArrival ? Long.parseLong(arr) - ride - w2 / WALK : t0 + w1 / WALK;
            long start = Math.round(board - w1 / WALK), on = Math.round(board), off = Math.round(board + ride);
            long end = Math.round(board + ride + w2 / WALK);
            List<Stop> line = r.stops.subList(i, j + 1), all = new ArrayList<>(List.of(a));
            all.addAll(line);
            all.add(b);
            double fare = r.type.equals("BUS") ? 0.25 : 0.35;
            List<Object> steps = List.of(walk(a, si), o("travel_mode", "TRANSIT", "duration", dur(off - on),
                    "distance", len(r.at[j] - r.at[i]), "polyline", o("points", enc(line)),
                    "start_location", ll(si), "end_location", ll(sj),
                    "transit_details", o("line", o("name", r.nm, "short_name", r.id,
                                    "vehicle", o("type", r.type, "name", r.type.equals("BUS") ? "Bus" : "Subway")),
                            "departure_time", time(on), "arrival_time", time(off),
                            "departure_stop", o("name", si.nm, "location", ll(si)),
                            "arrival_stop", o("name", sj.nm, "location", ll(sj)),
                            "headsign", r.stops.get(r.stops.size() - 1).nm, "num_stops", j - i)), walk(sj, b));
            Map<String, Object> leg = o("duration", dur(end - start), "distance", len(w1 + w2 + r.at[j] - r.at[i]),
                    "departure_time", time(start), "arrival_time", time(end),
                    "start_address", a.nm, "end_address", b.nm, "start_location", ll(a), "end_location", ll(b), "steps", steps);
            double n = -90, s = 90, e = -180, w = 180;
            for (Stop p : all) {
                n = Math.max(n, p.lat); s = Math.min(s, p.lat); e = Math.max(e, p.lng); w = Math.min(w, p.lng);
            }
            // The less_walking preference only re-sorts the same routes by walking metres here; it
            // is never used to choose different lines.
            keys.add(new double[]{"less_walking".equals(q.get("transit_routing_preference")) ? w1 + w2 : end - start, found.size()});
            found.add(o("bounds", o("northeast", o("lat", n, "lng", e), "southwest", o("lat", s, "lng", w)),
                    "fare", o("currency", "USD", "value", fare, "text", String.format(Locale.US, "$%.2f", fare)),
                    "legs", List.of(leg), "overview_polyline", o("points", enc(all)), "summary", r.nm));
        }
        keys.sort(Comparator.comparingDouble(k -> k[0]));
        List<Object> sorted = new ArrayList<>();
        for (double[] k : keys) sorted.add(found.get((int) k[1]));
        res.put("routes", sorted);
        if (sorted.isEmpty()) res.put("status", "ZERO_RESULTS");
        return res;
    }

    static Map<String, Object> walk(Stop from, Stop to) {
        double d = dist(from, to);
        return o("travel_mode", "WALKING", "duration", dur(d / WALK), "distance", len(d),
                "polyline", o("points", enc(List.of(from, to))), "start_location", ll(from), "end_location", ll(to));
    }

    static Map<String, Object> ll(Stop p) {
        return o("lat", p.lat, "lng", p.lng);
    }

    static Map<String, Object> dur(double sec) {
        long min = Math.max(1, Math.round(sec / 60)), h = min / 60;
        min %= 60;
        String t = (h > 0 ? h + (h == 1 ? " hour" : " hours") : "")
                + (min > 0 ? (h > 0 ? " " : "") + min + (min == 1 ? " min" : " mins") : "");
        return o("text", t, "value", Math.round(sec));
    }

    static Map<String, Object> len(double m) {
        return o("text", m < 1000 ? Math.round(m) + " m" : String.format(Locale.US, "%.1f km", m / 1000), "value", Math.round(m));
    }

    static Map<String, Object> time(long t) {
        SimpleDateFormat f = new SimpleDateFormat("h:mm a", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("America/Panama"));
        return o("text", f.format(new Date(t * 1000)), "time_zone", "America/Panama", "value", t);
    }

    /** The standard encoded-polyline form of the points (1e-5 degrees, deltas, 5-bit groups + 63). */
    static String enc(List<Stop> pts) {
        StringBuilder sb = new StringBuilder();
        long plat = 0, plng = 0;
        for (Stop p : pts) {
            long lat = Math.round(p.lat * 1e5), lng = Math.round(p.lng * 1e5);
            for (long v : new long[]{lat - plat, lng - plng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                for (; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                sb.append((char) (v + 63));
            }
            plat = lat;
            plng = lng;
        }
        return sb.toString();
    }

    // ---- JSON ----

    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    static void write(StringBuilder sb, Object v) {
        if (v instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (sb.charAt(sb.length() - 1) != '{') sb.append(',');
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            for (Object e : (Collection<?>) v) {
                if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
                write(sb, e);
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v == null) {
            sb.append("null");
        } else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}
