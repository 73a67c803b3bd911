// Stand-in for the app's REST server (RetrofitClient.BASE_URL), which can't be had here. It serves
// every route of Api/RetrofitInterface.kt under /v2/ in the envelope of Model/Response, keeps its
// state in memory (seeded from seed.json) and adds dispatcher routes under /v2/dispatcher/ that only
// runs and tests use. Not part of the app's classes.
package net.dorlarix.driver.stub;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    /** A refusal: the HTTP status and the message sent in errors[].message. */
    public static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int status;
        public ApiError(int status, String message) { super(message); this.status = status; }
    }

    /** Order status ids. 11 (on the road) is the one the app acts on: it reports its location. */
    public static final int OPEN = 1, ASSIGNED = 10, ON_ROAD = 11, ARRIVED = 12, FINISHED = 13, CANCELED = 14;
    /** actions-history status ids. */
    static final int PENDING = 0, IN_PROGRESS = 1, DONE = 3;
    static final String ROLE = "interCityDriver";
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    static class User {
        String id, mobile, fullname = "", createdAt, updatedAt, loggedInAt, nationalId, driverID, vehicleID;
        JsonObject license, bank;
        int walletId;
        Load current;
        final List<Load> works = new ArrayList<>();
        final List<JsonObject> wallet = new ArrayList<>();
    }

    static class Step {
        String id, label, effect, by, finishedAt;
        int status = PENDING;
    }

    static class Load {
        JsonObject seed;
        String id, finishedAt;
        int orderId, status = OPEN;
        User driver;
        JsonObject billOfLading;
        final Map<User, JsonObject> enlisted = new LinkedHashMap<>();
        final List<Step> steps = new ArrayList<>();
    }

    private final SecureRandom random = new SecureRandom();
    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;

    private final JsonObject seed;
    private final Map<Integer, JsonObject> cities = new HashMap<>(), provinces = new HashMap<>(), providers = new HashMap<>();
    private final Map<String, JsonObject> driverCards = new HashMap<>(), fleetCards = new HashMap<>();
    private final List<Load> loads = new ArrayList<>();
    private final Map<String, User> users = new LinkedHashMap<>(), tokens = new HashMap<>();
    private final Map<String, String> pendingCodes = new HashMap<>(), lastCodes = new HashMap<>();
    private final List<JsonObject> locations = new ArrayList<>(), devices = new ArrayList<>(), cancelRequests = new ArrayList<>();
    private volatile boolean underMaintenance;
    private volatile String latestVersion, oldestVersion, updateUrl, failNext;
    private int nextId = 1, nextWalletItem = 1;
    private long nextBillOfLading = 9800001;

    public StubServer(int port) {
        this.requestedPort = port;
        seed = readSeed();
        JsonObject settings = seed.getAsJsonObject("settings");
        setLatestVersion(str(settings, "latestVersion"));
        setOldestVersion(str(settings, "oldestSupportedVersion"));
        updateUrl = str(settings, "updateUrl");
        underMaintenance = settings.get("underMaintenance").getAsBoolean();
        for (JsonElement e : seed.getAsJsonArray("provinces")) provinces.put(id(e), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("cities")) cities.put(id(e), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("billOfLadingProviders")) providers.put(id(e), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("driverCards")) driverCards.put(str(e.getAsJsonObject(), "number"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("fleetCards")) fleetCards.put(str(e.getAsJsonObject(), "number"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("loads")) {
            Load l = new Load();
            l.seed = e.getAsJsonObject();
            l.orderId = l.seed.get("orderId").getAsInt();
            l.id = "load-" + l.orderId;
            loads.add(l);
        }
    }

    private static int id(JsonElement e) { return e.getAsJsonObject().get("id").getAsInt(); }

    /** seed.json from the class path (stubs/server is a test resource dir), else -Dstub.seed, else stubs/server/. */
    private static JsonObject readSeed() {
        try {
            InputStream in = StubServer.class.getResourceAsStream("/seed.json");
            if (in == null) in = new FileInputStream(System.getProperty("stub.seed", "stubs/server/seed.json"));
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return GSON.fromJson(r, JsonObject.class);
            }
        } catch (IOException e) {
            throw new IllegalStateException("seed.json not found", e);
        }
    }

    // ---- life cycle and the Java API for tests ---------------------------------------------------

    public synchronized void start() throws IOException {
        // Unlike the app's real server, which the app reaches over the network, this one binds to
        // the loopback address only, so it answers only clients on the same machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    public void setUnderMaintenance(boolean on) { underMaintenance = on; }
    public void setLatestVersion(String v) { version(v); latestVersion = v; }
    public void setOldestVersion(String v) { version(v); oldestVersion = v; }
    /** The next request whose path after /v2/ contains {@code route} is answered with 500; null clears it. */
    public void failNext(String route) { failNext = route; }

    /** The last code sent to this mobile (98… or 09… form), or null. */
    public synchronized String lastCode(String mobile) { return lastCodes.get(international(mobile)); }
    /** Copies of the stored reports: {orderId, mobile, latitude, longitude, createdAt}. */
    public synchronized List<JsonObject> locations() { return copy(locations); }
    /** {userId, mobile, deviceId, token, os, system, updatedAt}; one per deviceId. */
    public synchronized List<JsonObject> devices() { return copy(devices); }
    /** {orderId, mobile, message, createdAt}. */
    public synchronized List<JsonObject> cancelRequests() { return copy(cancelRequests); }
    /** The enlistments for a load (by _id or orderId): {mobile, comment, latitude, longitude, createdAt}. */
    public synchronized List<JsonObject> enlistments(String orderId) {
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<User, JsonObject> e : load(orderId).enlisted.entrySet()) {
            JsonObject o = e.getValue().deepCopy();
            o.addProperty("mobile", e.getKey().mobile);
            out.add(o);
        }
        return Collections.unmodifiableList(out);
    }

    private static List<JsonObject> copy(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) out.add(o.deepCopy());
        return Collections.unmodifiableList(out);
    }

    /**
     * The dispatcher approves a driver's enlistment (by the load's _id or orderId): the load becomes
     * that driver's current order. A null mobile picks the only enlisted driver.
     */
    public synchronized JsonObject approve(String orderId, String mobile) {
        Load l = load(orderId);
        if (l.status != OPEN) throw new ApiError(409, "این بار دیگر باز نیست");
        User u;
        if (mobile != null) {
            u = users.get(international(mobile));
            if (u == null || !l.enlisted.containsKey(u)) throw new ApiError(409, "این راننده برای این بار درخواست نداده است");
        } else if (l.enlisted.size() == 1) {
            u = l.enlisted.keySet().iterator().next();
        } else if (l.enlisted.isEmpty()) {
            throw new ApiError(409, "هیچ راننده‌ای برای این بار درخواست نداده است");
        } else {
            throw new ApiError(422, "راننده را مشخص کنید");
        }
        if (u.current != null) throw new ApiError(409, "این راننده سفارش جاری دارد");
        for (Load other : loads) other.enlisted.remove(u);
        l.enlisted.clear();
        l.driver = u;
        l.status = ASSIGNED;
        for (JsonElement e : seed.getAsJsonArray("steps")) {
            Step s = new Step();
            s.id = l.id + "-s" + (l.steps.size() + 1);
            s.label = str(e.getAsJsonObject(), "label");
            s.effect = str(e.getAsJsonObject(), "effect");
            s.by = str(e.getAsJsonObject(), "by");
            l.steps.add(s);
        }
        l.steps.get(0).status = IN_PROGRESS;
        u.current = l;
        u.works.add(0, l);
        return osOrder(l);
    }

    /** The dispatcher cancels a load (accepting the driver's cancel request, if any): it becomes a canceled work. */
    public synchronized JsonObject cancel(String orderId) {
        Load l = load(orderId);
        if (l.status == FINISHED || l.status == CANCELED) throw new ApiError(409, "این سفارش قبلا بسته شده است");
        l.status = CANCELED;
        l.finishedAt = now();
        l.enlisted.clear();
        if (l.driver != null) l.driver.current = null;
        return json("_id", l.id, "status", json("id", l.status));
    }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 3000);
        s.start();
        System.out.println("Stand-in REST server on http://127.0.0.1:" + s.port() + "/v2/ (login codes are printed here)");
    }

    // ---- HTTP ------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] in = readAll(ex.getRequestBody());
        // Any path under /files/, even a name nothing refers to, gets the same fixed image with
        // status 200. A real file host serves the named file instead.
        if (path.startsWith("/files/")) { // logos and bill-of-lading images
            send(ex, 200, "image/png", PNG);
            return;
        }
        int status = 200;
        JsonElement data = JsonNull.INSTANCE;
        String error = null;
        String route = path.startsWith("/v2/") ? path.substring(4).replaceAll("/+$", "") : null;
        try {
            synchronized (this) {
                if (route == null) throw new ApiError(404, "مسیر یافت نشد");
                String fail = failNext;
                if (fail != null && route.contains(fail)) {
                    failNext = null;
                    throw new ApiError(500, "خطای داخلی سرور");
                }
                String text = new String(in, StandardCharsets.UTF_8).trim();
                JsonElement body = text.isEmpty() ? new JsonObject() : GSON.fromJson(text, JsonElement.class);
                if (!body.isJsonObject()) throw new ApiError(400, "بدنه درخواست باید یک شیء JSON باشد");
                data = route(ex, ex.getRequestMethod() + " " + route, body.getAsJsonObject());
            }
        } catch (ApiError e) {
            status = e.status;
            error = e.getMessage();
        } catch (JsonParseException | IllegalStateException | ClassCastException | UnsupportedOperationException | NumberFormatException e) {
            status = 400;
            error = "بدنه درخواست نامعتبر است";
        } catch (RuntimeException e) {
            status = 500;
            error = String.valueOf(e);
        }
        String description = status < 300 ? "OK" : status == 401 ? "Unauthorized" : status == 404 ? "Not Found" : status == 409 ? "Conflict"
                : status == 422 ? "Unprocessable Entity" : status < 500 ? "Bad Request" : "Server Error";
        JsonArray errors = new JsonArray();
        if (error != null) {
            JsonArray where = new JsonArray();
            if (route != null) where.add(route);
            errors.add(json("message", error, "path", where, "type", description));
        }
        JsonObject r = json("code", status,
                "meta", json("code", String.valueOf(status), "description", description, "message", error == null ? "" : error,
                        "underMaintenance", underMaintenance),
                "data", data, "errors", errors);
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(r).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** The path parameters when "METHOD a/{x}/b" matches the request line, else null. */
    private static List<String> m(String req, String pattern) {
        String[] a = req.split("[ /]"), p = pattern.split("[ /]");
        if (a.length != p.length) return null;
        List<String> params = new ArrayList<>();
        for (int i = 0; i < p.length; i++) {
            if (p[i].startsWith("{")) params.add(a[i]);
            else if (!p[i].equals(a[i])) return null;
        }
        return params;
    }

    private JsonElement route(HttpExchange ex, String req, JsonObject body) {
        List<String> p;
        // dispatcher: runs and tests only, no token
        if ((p = m(req, "POST dispatcher/orders/{id}/approve")) != null) return approve(p.get(0), str(body, "mobile"));
        if ((p = m(req, "POST dispatcher/orders/{id}/cancel")) != null) return cancel(p.get(0));
        if (m(req, "POST dispatcher/settings") != null) return settings(body);
        if (m(req, "POST dispatcher/fail-next") != null) { failNext(str(body, "route")); return settings(new JsonObject()); }
        // without a token
        if (m(req, "POST auth/mobile-login") != null) return sendCode(ex, body);
        if (m(req, "POST auth/login") != null) return login(body);
        if ((p = m(req, "POST config/available-updates/{platform}")) != null) return versionControl(p.get(0), body);
        // the rest needs a token that auth/login gave ({role} is interCityDriver, the app's only role)
        User u = auth(ex);
        if (m(req, "GET config") != null) return json("fleet", json("data", seed.getAsJsonArray("fleet").deepCopy()));
        if (m(req, "GET interCityDriver/profile") != null) return json("token", token(ex), "user", userJson(u));
        if (m(req, "POST interCityDriver/profile") != null) return updateProfile(u, body);
        if (m(req, "GET interCityDriver/stats") != null) return stats(u);
        if (m(req, "POST interCityDriver/verify-profile") != null) return verifyProfile(u, body);
        if (m(req, "POST user/devices") != null) return deviceStore(u, body);
        if (m(req, "GET interCityDriver/available-orders") != null) return availableOrders(u);
        if ((p = m(req, "POST interCityDriver/enlist/{id}")) != null) return enlist(u, load(p.get(0)), body);
        if ((p = m(req, "GET interCityDriver/orders/cancel-enlistment/{id}")) != null) return cancelEnlistment(u, load(p.get(0)));
        if ((p = m(req, "GET interCityDriver/orders/{id}/actions-history")) != null) return actionsHistory(u, load(p.get(0)));
        if ((p = m(req, "GET interCityDriver/orders/{id}")) != null) return orderShow(u, load(p.get(0)));
        if (m(req, "GET interCityDriver/current-order") != null) return currentOrder(ex, u);
        if ((p = m(req, "POST interCityDriver/actions/{id}/action-accomplished")) != null) return accomplish(u, p.get(0));
        if ((p = m(req, "POST interCityDriver/orders/{id}/location")) != null) return location(u, load(p.get(0)), body);
        if ((p = m(req, "POST interCityDriver/orders/{id}/cancel-request")) != null) return cancelRequest(u, load(p.get(0)), body);
        if (m(req, "GET interCityDriver/revenue") != null) return revenue(u);
        if (m(req, "GET interCityDriver/wallet/balance") != null) return json("balance", balance(u), "currency", "irr");
        if (m(req, "GET interCityDriver/wallet/history") != null) {
            JsonArray a = new JsonArray();
            for (int i = u.wallet.size() - 1; i >= 0; i--) a.add(u.wallet.get(i).deepCopy());
            return a;
        }
        throw new ApiError(404, "مسیر یافت نشد");
    }

    // ---- auth ------------------------------------------------------------------------------------

    /** Makes a random 4-digit code and prints it: this stands in for the SMS gateway too. */
    private JsonElement sendCode(HttpExchange ex, JsonObject body) {
        String query = ex.getRequestURI().getQuery();
        if (query != null && query.contains("role=") && !query.contains("role=" + ROLE)) throw new ApiError(400, "نقش کاربر معتبر نیست");
        String mobile = str(body, "mobile");
        if (mobile == null || !mobile.matches("989\\d{9}")) throw new ApiError(422, "شماره موبایل معتبر نیست");
        String code = String.format("%04d", random.nextInt(10000));
        pendingCodes.put(mobile, code);
        lastCodes.put(mobile, code);
        System.out.println("[stub sms] " + mobile + ": code " + code);
        return json("mobile", mobile);
    }

    private JsonElement login(JsonObject body) {
        String mobile = str(body, "username"), code = str(body, "password");
        if (mobile == null || code == null || !code.equals(pendingCodes.get(mobile))) throw new ApiError(401, "کد تایید اشتباه است");
        pendingCodes.remove(mobile);
        User u = users.get(mobile);
        if (u == null) {
            u = new User();
            u.id = newId();
            u.mobile = mobile;
            u.createdAt = now();
            u.walletId = users.size() + 1;
            users.put(mobile, u);
        }
        u.loggedInAt = u.updatedAt = now();
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return json("token", token, "user", userJson(u));
    }

    /** The app sends the Authorization header as it stored it: "Bearer " + token. A bare token is accepted too. */
    private static String token(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null) return null;
        h = h.trim();
        return h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : h;
    }

    private User auth(HttpExchange ex) {
        String t = token(ex);
        if (t == null || t.isEmpty()) throw new ApiError(401, "توکن ارسال نشده است");
        User u = tokens.get(t);
        if (u == null) throw new ApiError(401, "توکن معتبر نیست");
        return u;
    }

    // ---- profile, config, version ----------------------------------------------------------------

    private JsonObject userJson(User u) {
        JsonObject bank = u.bank != null ? u.bank.deepCopy() : json("_id", "", "shebaCode", "", "bankName", "", "city", "", "fullName", "");
        return json("roles", json(ROLE, true), "_id", u.id, "username", u.mobile, "mobile", u.mobile,
                "createdAt", u.createdAt, "updatedAt", u.updatedAt, "loggedInAt", u.loggedInAt, "fullname", u.fullname,
                "interCityDriverProfileStatus", json("verified", u.nationalId != null && u.driverID != null && u.vehicleID != null),
                "bankInfo", bank, "nationalId", u.nationalId, "driverID", u.driverID, "vehicleID", u.vehicleID,
                "drivingLicense", u.license == null ? null : u.license.deepCopy());
    }

    /** Merges the non-null fields of ProfilePost, checking them all before changing anything. A blank name is ignored. */
    private JsonElement updateProfile(User u, JsonObject body) {
        String fullname = str(body, "fullname"), nationalId = str(body, "nationalId");
        String driverID = str(body, "driverID"), vehicleID = str(body, "vehicleID");
        JsonObject license = obj(body, "drivingLicense"), bank = obj(body, "bankInfo");
        if (nationalId != null && !nationalCodeOk(nationalId)) throw new ApiError(422, "کد ملی معتبر نیست");
        if (driverID != null) {
            JsonObject card = driverCards.get(driverID);
            if (card == null) throw new ApiError(422, "شماره کارت هوشمند راننده یافت نشد");
            String nid = nationalId != null ? nationalId : u.nationalId;
            if (nid != null && !nid.equals(str(card, "nationalId"))) throw new ApiError(422, "کد ملی با کارت هوشمند راننده مطابقت ندارد");
        }
        if (vehicleID != null && !fleetCards.containsKey(vehicleID)) throw new ApiError(422, "شماره هوشمند ناوگان یافت نشد");
        if (license != null) {
            int grade = license.has("grade") ? license.get("grade").getAsInt() : 0;
            if (blankToNull(str(license, "id")) == null || grade < 1 || grade > 3) throw new ApiError(422, "مشخصات گواهینامه معتبر نیست");
        }
        if (bank != null) {
            String sheba = str(bank, "shebaCode");
            if (sheba == null || !sheba.matches("IR\\d{22}")) throw new ApiError(422, "شماره شبا باید IR و ۲۲ رقم باشد");
            for (String k : new String[]{"city", "bankName", "fullName"})
                if (blankToNull(str(bank, k)) == null) throw new ApiError(422, "لطفا همه فیلدهای بانکی را وارد کنید");
        }
        if (blankToNull(fullname) != null) u.fullname = fullname.trim();
        if (nationalId != null) u.nationalId = nationalId;
        if (driverID != null) u.driverID = driverID;
        if (vehicleID != null) u.vehicleID = vehicleID;
        if (license != null) u.license = license.deepCopy();
        if (bank != null)
            u.bank = json("_id", u.bank != null ? str(u.bank, "_id") : newId(), "shebaCode", str(bank, "shebaCode"),
                    "bankName", str(bank, "bankName"), "city", str(bank, "city"), "fullName", str(bank, "fullName"));
        u.updatedAt = now();
        return userJson(u);
    }

    /** Iranian national code: 10 digits, the last a check digit. */
    static boolean nationalCodeOk(String c) {
        if (!c.matches("\\d{10}") || c.matches("(\\d)\\1{9}")) return false;
        int s = 0;
        for (int i = 0; i < 9; i++) s += (c.charAt(i) - '0') * (10 - i);
        int r = s % 11, d = c.charAt(9) - '0';
        return r < 2 ? d == r : d == 11 - r;
    }

    /** From the finished works: their count and the straight-line distance between origin and destination. */
    private JsonElement stats(User u) {
        int count = 0;
        double km = 0;
        for (Load l : u.works) {
            if (l.status != FINISHED) continue;
            count++;
            JsonObject a = loc(l, "origin"), b = loc(l, "destination");
            km += haversine(a.get("latitude").getAsDouble(), a.get("longitude").getAsDouble(),
                    b.get("latitude").getAsDouble(), b.get("longitude").getAsDouble());
        }
        // nothing in the app or its server's spec rates a driver, so rating stays null ("۰ از ۵" in the app)
        return json("rating", null, "orders_count", count, "distance_traveled", (float) (Math.round(km * 10) / 10.0));
    }

    private static JsonObject loc(Load l, String end) { return l.seed.getAsJsonObject(end).getAsJsonObject("location"); }

    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** A driver card and/or a fleet smart number; the half not asked about comes from what the user has stored. */
    private JsonElement verifyProfile(User u, JsonObject body) {
        String driverID = blankToNull(str(body, "driverID")), vehicleID = blankToNull(str(body, "vehicleID"));
        boolean accepted = body.has("accepted") && !body.get("accepted").isJsonNull() && body.get("accepted").getAsBoolean();
        if (driverID == null && vehicleID == null) throw new ApiError(422, "شماره کارت هوشمند راننده یا ناوگان را وارد کنید");
        JsonObject card = driverCards.get(driverID != null ? driverID : String.valueOf(u.driverID));
        if (driverID != null && card == null) throw new ApiError(404, "کارت هوشمند راننده یافت نشد");
        JsonObject fleet = fleetCards.get(vehicleID != null ? vehicleID : String.valueOf(u.vehicleID));
        if (vehicleID != null && fleet == null) throw new ApiError(404, "شماره هوشمند ناوگان یافت نشد");
        if (vehicleID != null && accepted) {
            u.vehicleID = vehicleID;
            u.updatedAt = now();
        }
        String[] name = u.fullname.split(" ", 2);
        JsonObject license = card != null ? card.getAsJsonObject("license") : u.license != null ? u.license : json("id", "", "grade", 0);
        return json("mobile", card != null ? str(card, "mobile") : u.mobile,
                "national_id", card != null ? str(card, "nationalId") : u.nationalId != null ? u.nationalId : "",
                "first_name", card != null ? str(card, "firstName") : name[0],
                "lastname", card != null ? str(card, "lastName") : name.length > 1 ? name[1] : "",
                "driving_license", license.deepCopy(),
                "plate_number", fleet != null ? fleet.getAsJsonObject("plate").deepCopy() : json("part_a", 0, "part_b", "", "part_c", 0, "part_z", 0),
                "fleet", fleet != null ? fleet.getAsJsonObject("fleet").deepCopy() : json("id", 0, "type", 0));
    }

    private JsonElement deviceStore(User u, JsonObject body) {
        String deviceId = blankToNull(str(body, "deviceId")), token = blankToNull(str(body, "token"));
        if (deviceId == null || token == null) throw new ApiError(422, "شناسه دستگاه و توکن لازم است");
        for (Iterator<JsonObject> it = devices.iterator(); it.hasNext(); ) if (deviceId.equals(str(it.next(), "deviceId"))) it.remove();
        JsonObject d = json("userId", u.id, "mobile", u.mobile, "deviceId", deviceId, "token", token,
                "os", str(body, "os") != null ? str(body, "os") : "android",
                "system", str(body, "system") != null ? str(body, "system") : "fcm", "updatedAt", now());
        devices.add(d);
        return d.deepCopy();
    }

    private JsonElement versionControl(String platform, JsonObject body) {
        if (!"android".equals(platform)) throw new ApiError(404, "سکوی ناشناخته");
        String v = str(body, "version");
        if (v == null) throw new ApiError(422, "نسخه ارسال نشده است");
        int[] posted = version(v), latest = version(latestVersion);
        return json("forced", compare(posted, version(oldestVersion)) < 0, "updateAvailable", compare(posted, latest) < 0,
                "url", updateUrl, "platform", platform, "major", latest[0], "minor", latest[1], "patch", latest[2]);
    }

    private JsonElement settings(JsonObject body) {
        if (body.has("underMaintenance")) setUnderMaintenance(body.get("underMaintenance").getAsBoolean());
        if (str(body, "latestVersion") != null) setLatestVersion(str(body, "latestVersion"));
        if (str(body, "oldestVersion") != null) setOldestVersion(str(body, "oldestVersion"));
        return json("underMaintenance", underMaintenance, "latestVersion", latestVersion, "oldestVersion", oldestVersion, "failNext", failNext);
    }

    /** "1.2.3", "1.2" or "1.2.3-debug" as {1, 2, 3}. */
    private static int[] version(String v) {
        Matcher mt = Pattern.compile("^\\s*v?(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?").matcher(v);
        if (!mt.find()) throw new ApiError(422, "نسخه معتبر نیست: " + v);
        int[] r = new int[3];
        for (int i = 0; i < 3; i++) r[i] = mt.group(i + 1) == null ? 0 : Integer.parseInt(mt.group(i + 1));
        return r;
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < 3; i++) if (a[i] != b[i]) return Integer.compare(a[i], b[i]);
        return 0;
    }

    // ---- loads -----------------------------------------------------------------------------------

    /** By the load's _id or its numeric orderId. */
    private Load load(String id) {
        for (Load l : loads) if (l.id.equals(id) || String.valueOf(l.orderId).equals(id)) return l;
        throw new ApiError(404, "سفارش یافت نشد");
    }

    /** {city: {id, name}, province: {id, name}}. */
    private JsonObject place(Load l, String end) {
        int cityId = l.seed.getAsJsonObject(end).get("city").getAsInt();
        JsonObject c = cities.get(cityId);
        return json("city", json("id", cityId, "name", str(c, "name")), "province", provinces.get(c.get("provinceId").getAsInt()).deepCopy());
    }

    /** Model/Order/osOrigin (and osDestination, cOrigin, cDestination). */
    private JsonObject end(Load l, String end) {
        JsonObject s = l.seed.getAsJsonObject(end), place = place(l, end);
        place.getAsJsonObject("city").add("provinceId", place.getAsJsonObject("province").get("id"));
        return json("contacts", s.getAsJsonArray("contacts").deepCopy(),
                "address", json("_id", l.id + "-" + end, "address", str(s, "address"), "place", place,
                        "location", s.getAsJsonObject("location").deepCopy()));
    }

    /** Commissions are percentages of the user's price; the driver's share is what is left. */
    private static JsonObject payment(Load l) {
        JsonObject s = l.seed.getAsJsonObject("payment");
        long price = s.get("userPrice").getAsLong(), total = 0;
        JsonArray commissions = new JsonArray();
        for (JsonElement e : s.getAsJsonArray("commissions")) {
            int pct = e.getAsJsonObject().get("percentage").getAsInt();
            long amount = price * pct / 100;
            total += amount;
            commissions.add(json("_id", l.id + "-c" + (commissions.size() + 1), "type", e.getAsJsonObject().get("type").getAsInt(),
                    "amount", amount, "percentage", pct));
        }
        return json("method", s.get("method").getAsInt(), "driverShare", price - total, "userPrice", price, "commissions", commissions);
    }

    private static int share(Load l) { return payment(l).get("driverShare").getAsInt(); }

    /** Model/Order/osOrder. */
    private JsonObject osOrder(Load l) {
        JsonObject s = l.seed, fleet = s.getAsJsonObject("fleet").deepCopy();
        fleet.addProperty("_id", l.id + "-fleet");
        JsonArray packages = new JsonArray();
        for (JsonElement e : s.getAsJsonArray("packages")) packages.add(json("label", e.getAsString()));
        return json("_id", l.id, "currency", "irr", "content", str(s, "content"),
                "origin", end(l, "origin"), "destination", end(l, "destination"), "payment", payment(l),
                "weight", s.get("weight").getAsInt(), "value", s.get("value").getAsLong(), "orderId", l.orderId,
                "packages", packages, "fleet", fleet, "billOfLadingInfo", l.billOfLading == null ? null : l.billOfLading.deepCopy());
    }

    /** The fields Model/Order/Order and Model/Works/wWork share. */
    private JsonObject listItem(Load l) {
        return json("_id", l.id, "order_id", l.orderId, "share", share(l), "currency", "irr", "content", str(l.seed, "content"),
                "content_type", str(l.seed, "contentType"), "original_order", osOrder(l), "weight", l.seed.get("weight").getAsInt(),
                "pickup_date", str(l.seed, "pickupDate"), "origin", place(l, "origin"), "destination", place(l, "destination"),
                "bill_of_lading_provider", l.seed.get("billOfLadingProvider").getAsInt());
    }

    private static JsonObject page(JsonArray docs) {
        return json("currentPage", 1, "documents", docs, "pageSize", Math.max(docs.size(), 1),
                "totalDocuments", docs.size(), "totalPages", docs.size() == 0 ? 0 : 1);
    }

    /** The open loads, each with whether this driver has enlisted for it; the top-level flag: for any of them. */
    private JsonElement availableOrders(User u) {
        JsonArray docs = new JsonArray();
        boolean any = false;
        for (Load l : loads) {
            if (l.status != OPEN) continue;
            JsonObject o = listItem(l);
            o.addProperty("enlisted", l.enlisted.containsKey(u));
            any |= l.enlisted.containsKey(u);
            docs.add(o);
        }
        JsonObject o = page(docs);
        o.addProperty("enlisted", any);
        return o;
    }

    private JsonElement enlist(User u, Load l, JsonObject body) {
        if (l.status != OPEN) throw new ApiError(409, "این بار دیگر در دسترس نیست");
        if (u.current != null) throw new ApiError(409, "شما یک سفارش جاری دارید");
        if (l.enlisted.containsKey(u)) throw new ApiError(409, "قبلا برای این بار درخواست داده‌اید");
        JsonObject c = obj(body, "coordinates");
        if (c == null) throw new ApiError(422, "موقعیت مکانی ارسال نشده است");
        Double lat = num(c, "latitude"), lng = num(c, "longitude");
        if (lat != null && Math.abs(lat) > 90 || lng != null && Math.abs(lng) > 180) throw new ApiError(422, "موقعیت مکانی معتبر نیست");
        l.enlisted.put(u, json("comment", str(body, "comment"), "latitude", lat, "longitude", lng, "createdAt", now()));
        return json("_id", l.id, "enlisted", true);
    }

    private JsonElement cancelEnlistment(User u, Load l) {
        if (l.enlisted.remove(u) == null) throw new ApiError(409, "درخواستی برای این بار ثبت نشده است");
        return json("_id", l.id, "enlisted", false);
    }

    private JsonElement orderShow(User u, Load l) {
        if (l.status != OPEN && l.driver != u) throw new ApiError(404, "سفارش یافت نشد");
        return json("order", osOrder(l));
    }

    // ---- the current order and its steps ---------------------------------------------------------

    /** Model/CurrentOrder/cAction: the next step the driver can do, or (active false) the earlier step still missing. */
    private static JsonObject action(Load l) {
        if (l.status == FINISHED || l.status == CANCELED) {
            boolean f = l.status == FINISHED;
            return json("active", false, "id", "", "label", f ? "حمل شده" : "لغو شده",
                    "dependency", f ? "این سفارش به پایان رسیده است" : "این سفارش لغو شده است");
        }
        int i = 0;
        while (l.steps.get(i).status == DONE) i++;
        Step s = l.steps.get(i);
        String dependency = "";
        if (s.by != null) { // a step the server records (a location report): the driver's next step waits for it
            dependency = "ابتدا مرحله «" + s.label + "» باید انجام شود";
            for (int j = i + 1; j < l.steps.size(); j++) if (l.steps.get(j).by == null) { s = l.steps.get(j); break; }
        }
        return json("active", dependency.isEmpty(), "id", s.id, "label", s.label, "dependency", dependency);
    }

    /** Model/CurrentOrder/CurrentOrder, or null data when the driver has none. */
    private JsonElement currentOrder(HttpExchange ex, User u) {
        Load l = u.current;
        if (l == null) return JsonNull.INSTANCE;
        JsonObject order = osOrder(l);
        order.addProperty("type", l.seed.get("type").getAsInt());
        order.add("status", json("id", l.status));
        order.addProperty("pickupDate", str(l.seed, "pickupDate"));
        JsonObject p = providers.get(l.seed.get("billOfLadingProvider").getAsInt());
        String host = ex.getRequestHeaders().getFirst("Host");
        String logo = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/files/provider-" + p.get("id").getAsInt() + ".png";
        return json("order", order, "action", action(l),
                "billOfLadingProvider", json("name", str(p, "name"), "address", str(p, "address"), "logo", logo));
    }

    private JsonElement actionsHistory(User u, Load l) {
        if (l.driver != u) throw new ApiError(404, "سفارش یافت نشد");
        JsonArray docs = new JsonArray();
        for (Step s : l.steps) docs.add(json("_id", s.id, "label", s.label, "finishedAt", s.finishedAt, "status", json("id", s.status)));
        return json("documents", docs);
    }

    private JsonElement accomplish(User u, String actionId) {
        Load l = u.current;
        if (l == null) throw new ApiError(404, "سفارش جاری ندارید");
        int i = 0;
        while (i < l.steps.size() && !l.steps.get(i).id.equals(actionId)) i++;
        if (i == l.steps.size()) throw new ApiError(404, "این مرحله در سفارش جاری شما نیست");
        Step s = l.steps.get(i);
        if (s.status == DONE) throw new ApiError(409, "این مرحله قبلا انجام شده است");
        if (s.by != null) throw new ApiError(422, "این مرحله را سامانه ثبت می‌کند");
        for (int j = 0; j < i; j++)
            if (l.steps.get(j).status != DONE) throw new ApiError(422, "ابتدا مرحله «" + l.steps.get(j).label + "» باید انجام شود");
        done(l, s);
        return json("_id", l.id, "status", json("id", l.status), "action", action(l));
    }

    /** Marks a step done, applies its effect and puts the next step in progress; the last one finishes the order. */
    private void done(Load l, Step s) {
        s.status = DONE;
        s.finishedAt = now();
        if ("billOfLading".equals(s.effect)) {
            long id = nextBillOfLading++;
            l.billOfLading = json("id", id, "date", now(), "image", "http://127.0.0.1:" + port() + "/files/bill-of-lading-" + id + ".png");
        }
        if ("onRoad".equals(s.effect)) l.status = ON_ROAD;
        if ("arrived".equals(s.effect)) l.status = ARRIVED;
        for (Step next : l.steps) {
            if (next.status != DONE) {
                next.status = IN_PROGRESS;
                return;
            }
        }
        finish(l);
    }

    /** Pays the user's price into the wallet (type 3) less each commission as a debit (type 1): the net is the driver's share. */
    private void finish(Load l) {
        User u = l.driver;
        l.status = FINISHED;
        l.finishedAt = now();
        u.current = null;
        JsonObject pay = payment(l);
        walletItem(u, l, pay.get("userPrice").getAsLong(), 3);
        for (JsonElement c : pay.getAsJsonArray("commissions")) walletItem(u, l, c.getAsJsonObject().get("amount").getAsLong(), 1);
    }

    private void walletItem(User u, Load l, long amount, int type) {
        u.wallet.add(json("id", nextWalletItem++, "wallet_id", u.walletId, "order_id", l.orderId, "amount", amount,
                "type", type, "createdAt", now()));
    }

    /** Types 1, 2 and 4 are debits, as the app's WalletAdapter shows them. */
    private static long balance(User u) {
        long b = 0;
        for (JsonObject w : u.wallet) {
            int t = w.get("type").getAsInt();
            b += (t == 1 || t == 2 || t == 4 ? -1 : 1) * w.get("amount").getAsLong();
        }
        return b;
    }

    private static void requireCurrent(User u, Load l) {
        if (u.current != l) throw new ApiError(404, "این سفارش، سفارش جاری شما نیست");
    }

    /** Stores the report; while the load is on the road it also completes the location step. */
    private JsonElement location(User u, Load l, JsonObject body) {
        requireCurrent(u, l);
        Double lat = num(body, "latitude"), lng = num(body, "longitude");
        if (lat == null || lng == null || Math.abs(lat) > 90 || Math.abs(lng) > 180) throw new ApiError(422, "موقعیت مکانی معتبر نیست");
        JsonObject o = json("orderId", l.id, "mobile", u.mobile, "latitude", lat, "longitude", lng, "createdAt", now());
        locations.add(o);
        if (l.status == ON_ROAD)
            for (Step s : l.steps)
                if (s.status != DONE) {
                    if ("location".equals(s.by)) done(l, s);
                    break;
                }
        return o.deepCopy();
    }

    private JsonElement cancelRequest(User u, Load l, JsonObject body) {
        requireCurrent(u, l);
        String message = str(body, "message");
        if (message == null) throw new ApiError(422, "متن درخواست لغو ارسال نشده است");
        JsonObject o = json("orderId", l.id, "mobile", u.mobile, "message", message, "createdAt", now());
        cancelRequests.add(o);
        return o.deepCopy();
    }

    /** Model/Works/Works: every order the driver was given, newest first, and the revenue of the finished ones. */
    private JsonElement revenue(User u) {
        JsonArray docs = new JsonArray();
        long month = 0, total = 0;
        String thisMonth = now().substring(0, 7);
        for (Load l : u.works) {
            JsonObject o = listItem(l);
            o.addProperty("is_canceled", l.status == CANCELED);
            o.addProperty("is_finished", l.status == FINISHED);
            o.add("action", action(l));
            docs.add(o);
            if (l.status == FINISHED) {
                total += share(l);
                if (l.finishedAt.startsWith(thisMonth)) month += share(l);
            }
        }
        JsonObject o = page(docs);
        o.addProperty("currency", "irr");
        o.addProperty("current_month_revenue", String.valueOf(month));
        o.addProperty("total_revenue", String.valueOf(total));
        return o;
    }

    // ---- small helpers ---------------------------------------------------------------------------

    /** A JSON object from key, value pairs; values are JSON elements, strings, numbers, booleans or null. */
    static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Double num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsDouble();
    }

    private static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsJsonObject();
    }

    private static String blankToNull(String s) { return s == null || s.trim().isEmpty() ? null : s.trim(); }

    private static String international(String mobile) { return mobile == null ? null : mobile.replaceFirst("^0", "98"); }

    private String newId() { return String.format("5f%022x", nextId++); }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
