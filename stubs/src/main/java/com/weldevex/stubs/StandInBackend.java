/*
 * A plain stand-in for the SDK's backend, for tests and the example only; it is not the real service.
 * HTTPS on 127.0.0.1:443 answers every host the SDK names (stubs/hosts maps them here, stubs/target/truststore.p12
 * trusts its keytool-made certificate), and a websocket on 127.0.0.1:54040 answers dev mode. Every answer is
 * computed from what was sent: the bodies are kept per path and user, and later answers are built from them.
 */
package com.weldevex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInBackend {

    public static final int HTTPS_PORT = 443;
    public static final int WS_PORT = 54040;
    /** The loopback address to bind; the hosts file handed to the JVM must point there. */
    public static final String ADDRESS = System.getProperty("standin.address", "127.0.0.1");
    /** Dev mode hands out a session (sessionKey, sessionValue); the implementation helper's calls carry it back. */
    public static final String SESSION_KEY = "dySession";
    static final String EVENTS = "/services/events";
    private static final String OWNER = "weldevex-stand-in";
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    private static final String[] ROUTES = {"events", EVENTS, "identifyUser", "/services/identify", "settings", "/services/settings",
            "errorLog", "/services/errorLog", "logVariation", "/services/logVariation", "rcomEvent", "/services/rcomEvent",
            "recommendation", "/services/recommend", "optConsent", "/services/consent", "dynamicVar", "/services/dynamicVar"};
    private static StandInBackend sInstance;

    private final Map<String, Map<String, List<JSONObject>>> mKept = new HashMap<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private final Map<String, Long> mModified = new HashMap<>();
    private final Map<String, String> mSessions = new HashMap<>();
    private final Map<String, JSONObject> mProducts = new LinkedHashMap<>();
    private final JSONObject mSettings = new JSONObject();
    private final HttpsServer mHttps;
    private final ExecutorService mHttpThreads;
    private final DevModeSocket mSocket = new DevModeSocket();
    private final Thread mOwner = new Thread(this::own, OWNER);
    private boolean mSimulation;

    /**
     * Starts the stand-in once per JVM. An instance left by another class loader (another Robolectric sandbox)
     * is stopped first, so the one started last holds the ports.
     */
    public static synchronized StandInBackend start() {
        if (sInstance == null) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (OWNER.equals(t.getName())) {
                    t.interrupt();
                    join(t);
                }
            }
            try {
                sInstance = new StandInBackend();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in backend failed to start", e);
            }
        }
        return sInstance;
    }

    public static void main(String[] args) {
        join(start().mOwner);
    }

    /** The section id the init answer gives for this secret. */
    public static String sectionOf(String secret) {
        return String.valueOf(8000000 + Math.floorMod(secret.hashCode(), 1000000));
    }

    private StandInBackend() throws Exception {
        Properties props = new Properties();
        try (InputStream in = StandInBackend.class.getResourceAsStream("/standin.properties")) {
            props.load(in);
        }
        char[] pass = System.getProperty("standin.storePass", props.getProperty("storePass")).toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keyStore", props.getProperty("keyStore")))) {
            store.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        JSONArray feed = new JSONObject(new String(resource("feed.json"), StandardCharsets.UTF_8)).getJSONArray("products");
        for (int i = 0; i < feed.length(); i++) {
            mProducts.put(feed.getJSONObject(i).getString("sku"), feed.getJSONObject(i));
        }
        for (String name : new String[]{"mobileScript.js", "data.json"}) {
            byte[] data = resource("www/" + name);
            if (data != null) {
                setFile(name, new String(data, StandardCharsets.UTF_8));
            }
        }

        mHttps = HttpsServer.create(new InetSocketAddress(ADDRESS, HTTPS_PORT), 0);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mHttps.createContext("/", this::handle);
        mHttpThreads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-https");
            t.setDaemon(true);
            return t;
        });
        mHttps.setExecutor(mHttpThreads);
        mHttps.start();
        mSocket.setReuseAddr(true);
        mSocket.start();
        if (!mSocket.mStarted.await(10, TimeUnit.SECONDS) || mSocket.mFailure != null) {
            mHttps.stop(0);
            mHttpThreads.shutdownNow();
            throw new IOException("websocket did not start", mSocket.mFailure);
        }
        mOwner.setDaemon(true);
        mOwner.start();
    }

    /** Stops both servers and frees the ports; start() then makes a new instance. */
    public void stop() {
        mOwner.interrupt();
        join(mOwner);
    }

    /** The owner thread holds the servers until it is interrupted, by stop() or by a start() in another class loader. */
    private void own() {
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException ignored) {
        }
        mHttps.stop(0);
        mHttpThreads.shutdownNow();
        try {
            mSocket.stop(1000);
        } catch (InterruptedException ignored) {
        }
        synchronized (StandInBackend.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    private static void join(Thread t) {
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The bodies posted to a path (e.g. "/services/events") by a user (the uid / userID in the body), oldest first. */
    public synchronized List<JSONObject> getKept(String path, String uid) {
        Map<String, List<JSONObject>> byUser = mKept.get(path);
        List<JSONObject> kept = byUser == null ? null : byUser.get(uid);
        return kept == null ? new ArrayList<>() : new ArrayList<>(kept);
    }

    /** Replaces or adds a served file (a script "x.js" is listed in the init answer as "xURL"); its Last-Modified always moves forward. */
    public synchronized void setFile(String name, String content) {
        Long before = mModified.get(name);
        long now = System.currentTimeMillis() / 1000 * 1000;
        mFiles.put(name, content.getBytes(StandardCharsets.UTF_8));
        mModified.put(name, before == null ? now : Math.max(now, before + 1000));
    }

    /** A value the settings answer carries from now on (e.g. "sendMsgsIntervalSec"). */
    public synchronized void putSetting(String key, Object value) throws JSONException {
        mSettings.put(key, value);
    }

    /** Whether the next startDevMode opens the simulation panel instead of the implementation helper. */
    public synchronized void setSimulationMode(boolean simulation) {
        mSimulation = simulation;
    }

    /** Sends devModeUpdated to every connected device, with the variation to preview (objectType, variation, ...). */
    public void sendDevModeUpdated(JSONObject varToPreview) throws JSONException {
        mSocket.broadcast(new JSONObject().put("response", "devModeUpdated").put("varToPreview", varToPreview).toString());
    }

    public void sendDevModeDisconnected() throws JSONException {
        mSocket.broadcast(new JSONObject().put("response", "devModeDisconnected").toString());
    }

    private final class DevModeSocket extends WebSocketServer {
        final CountDownLatch mStarted = new CountDownLatch(1);
        volatile Exception mFailure;

        DevModeSocket() {
            super(new InetSocketAddress(ADDRESS, WS_PORT));
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            try {
                JSONObject in = new JSONObject(text);
                if ("startDevMode".equals(in.optString("action"))) {
                    String session = UUID.randomUUID().toString();
                    boolean simulation;
                    synchronized (StandInBackend.this) {
                        keep("startDevMode", in); // read by getKept("startDevMode", uid)
                        mSessions.put(session, uidOf(in));
                        simulation = mSimulation || in.optBoolean("simulation");
                    }
                    conn.send(new JSONObject().put("response", simulation ? "simulationModeStarted" : "devModeConnected")
                            .put("sessionKey", SESSION_KEY).put("sessionValue", session).put("uid", uidOf(in)).toString());
                }
            } catch (JSONException e) {
                conn.send("{\"error\":\"not JSON\"}");
            }
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
            if (conn == null) {
                mFailure = e;
                mStarted.countDown();
            }
        }

        @Override
        public void onStart() {
            mStarted.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }
    }

    // ---------------------------------------------------------------------------------------------- HTTPS

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        int status = 200;
        Object out;
        try {
            JSONObject in = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            synchronized (this) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                if ("GET".equals(ex.getRequestMethod()) && mFiles.containsKey(name)) {
                    serveFile(ex, name);
                    return;
                }
                if (path.endsWith(".png") || path.endsWith(".jpg")) {
                    send(ex, 200, "image/png", image(path));
                    return;
                }
                if ("POST".equals(ex.getRequestMethod())) {
                    keep(path, in);
                }
                out = answer(path, in, query, ex);
            }
        } catch (JSONException | RuntimeException e) {
            status = e instanceof JSONException ? 400 : 500;
            out = error(String.valueOf(e));
        }
        if (out == null) {
            status = 404;
            out = error("no route for " + path);
        }
        send(ex, status, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object answer(String path, JSONObject in, Map<String, String> query, HttpExchange ex) throws JSONException {
        String uid = uidOf(in);
        switch (path) {
            case "/services/customer/init":
                return init(in);
            case "/services/settings":
                return settings(host(ex));
            case "/services/recommend":
                return recommend(in);
            case "/userAffinities":
                return affinities(query.get("sec"), query.get("uid"));
            case "/productActivityData":
                return productActivity(in);
            case "/public/triggers/userdata":
                return simulation(query.get("dyid"));
            case "/services/implHelper/isAuthorized":
                return new JSONObject().put("authorized", mSessions.containsKey(in.optString("sessionValue"))).put("uid", uid);
            case "/services/implHelper/audiences":
                return audiences(uid);
            case "/services/implHelper/validateEvents":
                return validate(in);
            default:
                for (int i = 1; i < ROUTES.length; i += 2) {
                    if (ROUTES[i].equals(path)) {
                        return new JSONObject().put("uid", uid).put("kept", getKept(path, uid).size())
                                .putOpt("customerUserIdentifier", in.opt("customerUserIdentifier"));
                    }
                }
                return null;
        }
    }

    private void keep(String path, JSONObject in) {
        mKept.computeIfAbsent(path, k -> new HashMap<>()).computeIfAbsent(uidOf(in), k -> new ArrayList<>()).add(in);
    }

    /** Section from the secret, files on the cdn host under that section, geo and weather from the device's locale and clock. */
    private JSONObject init(JSONObject in) throws JSONException {
        String secret = in.optString("secret");
        if (secret.isEmpty()) {
            return error("no secret");
        }
        String section = sectionOf(secret);
        String base = "https://cdn.weldevex.com/" + section + "/";
        String locale = in.optString("lang", in.optString("language", in.optString("locale")));
        String[] parts = locale.split("[-_]");
        String country = parts.length > 1 ? parts[1].toUpperCase(Locale.ROOT) : "";
        int hour = in.optString("time").matches("\\d\\d:\\d\\d") ? Integer.parseInt(in.optString("time").substring(0, 2)) : -1;
        JSONObject scripts = new JSONObject();
        for (String name : mFiles.keySet()) {
            if (name.endsWith(".js")) {
                scripts.put(name.replace(".js", "URL"), base + name);
            }
        }
        return new JSONObject().put("sectionId", section)
                .put("scriptsURL", scripts)
                .put("dataURL", new JSONObject().put("dataURL", base + "data.json"))
                .put("geoData", new JSONObject().put("countryCode", country).put("language", parts[0]).put("ip", "127.0.0.1"))
                .put("weatherData", new JSONObject().put("isDay", hour >= 6 && hour < 18)
                        .put("temperatureC", 5 + Math.floorMod((country + ZonedDateTime.now().getMonthValue()).hashCode(), 25)));
    }

    /** Hosts and paths of this backend as the device reached it, plus what a test put. */
    private JSONObject settings(String host) throws JSONException {
        JSONObject res = new JSONObject(mSettings.toString());
        for (int i = 0; i < ROUTES.length; i += 2) {
            res.put(ROUTES[i] + "Address", ROUTES[i + 1]);
        }
        return res.put("restHost", host).put("rcomHost", "rcom.weldevex.com")
                .put("mobileConnectorHost", host.replaceFirst("^rest", "mobile-connector")).put("mobileConnectorWebSocketPort", WS_PORT);
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] data = mFiles.get(name);
        long modified = mModified.get(name);
        String hash = Integer.toHexString(Arrays.hashCode(data));
        boolean same = hash.equals(ex.getRequestHeaders().getFirst("hashedExps"));
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        try {
            same |= since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= modified;
        } catch (RuntimeException ignored) {
        }
        ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(modified).atZone(ZoneOffset.UTC)));
        ex.getResponseHeaders().set("hashedExps", hash);
        send(ex, same ? 304 : 200, name.endsWith(".js") ? "application/javascript" : "application/json", same ? null : data);
    }

    // ---------------------------------------------------------------------------------------------- recommendations

    private JSONObject recommend(JSONObject in) throws JSONException {
        JSONObject ctx = in.optJSONObject("ctx");
        String type = ctx == null ? "" : ctx.optString("type").toUpperCase(Locale.ROOT);
        List<String> anchors = strings(ctx == null ? null : ctx.optJSONArray("data"));
        JSONObject widget = in.optJSONArray("data") == null ? null : in.optJSONArray("data").optJSONObject(0);
        if (widget == null) {
            return error("no widget asked for");
        }
        List<JSONObject> items = ranked(type, anchors);
        filter(items, widget.optJSONArray("rules"));
        filter(items, widget.optJSONArray("filtering"));
        int max = widget.optInt("maxProducts");
        if (max > 0 && items.size() > max) {
            items = items.subList(0, max);
        }
        int total = items.size();
        if (widget.has("page")) {
            int size = Math.max(1, widget.optInt("pageSize"));
            int from = Math.min(total, Math.max(0, widget.optInt("page")) * size);
            items = items.subList(from, Math.min(total, from + size));
        }
        JSONArray slots = new JSONArray();
        for (JSONObject p : items) {
            String sku = p.getString("sku");
            slots.put(new JSONObject().put("sku", sku).put("item", in.optBoolean("skusOnly") ? new JSONObject().put("sku", sku) : p));
        }
        return new JSONObject().put("wId", widget.opt("wId")).put("fId", widget.optInt("fId")).put("total", total).put("slots", slots)
                .put("expData", new JSONObject().put("wId", widget.opt("wId")).put("ctxType", type).put("page", widget.optInt("page")));
    }

    /**
     * In-stock products: those sharing categories with the context (the product, the cart items, or the category
     * names) first, then the most viewed and carted, then feed order. The context's own products are left out.
     */
    private List<JSONObject> ranked(String type, List<String> anchors) {
        final LinkedHashSet<String> cats = new LinkedHashSet<>();
        boolean skus = type.equals("PRODUCT") || type.equals("CART");
        for (String anchor : anchors) {
            if (skus) {
                cats.addAll(strings(mProducts.containsKey(anchor) ? mProducts.get(anchor).optJSONArray("categories") : null));
            } else if (type.equals("CATEGORY")) {
                cats.add(anchor);
            }
        }
        final Map<String, Integer> popularity = new HashMap<>();
        for (List<JSONObject> bodies : mKept.getOrDefault(EVENTS, new HashMap<>()).values()) {
            for (JSONObject ev : events(bodies)) {
                List<String> touched = new ArrayList<>();
                productsOf(ev, touched);
                touched.forEach(sku -> popularity.merge(sku, 1, Integer::sum));
            }
        }
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject p : mProducts.values()) {
            if (p.optBoolean("in_stock", true) && !(skus && anchors.contains(p.optString("sku")))) {
                res.add(p);
            }
        }
        res.sort((a, b) -> {
            int byCats = shared(b, cats) - shared(a, cats);
            return byCats != 0 ? byCats : popularity.getOrDefault(b.optString("sku"), 0) - popularity.getOrDefault(a.optString("sku"), 0);
        });
        return res;
    }

    private static int shared(JSONObject product, LinkedHashSet<String> cats) {
        int n = 0;
        for (String c : strings(product.optJSONArray("categories"))) {
            n += cats.contains(c) ? 1 : 0;
        }
        return n;
    }

    /**
     * The widget's rules {"field": a feed column, "op": "is" (default) or "contains", "value": v} and the app's filters
     * {"type": "include" (default) or "exclude", "field", "values": [...]}; an array column matches by any element.
     */
    private static void filter(List<JSONObject> items, JSONArray rules) {
        for (int r = 0; rules != null && r < rules.length(); r++) {
            JSONObject rule = rules.optJSONObject(r);
            if (rule == null) {
                continue;
            }
            List<String> values = rule.optJSONArray("values") != null ? strings(rule.optJSONArray("values")) : Arrays.asList(rule.optString("value"));
            boolean include = !"exclude".equalsIgnoreCase(rule.optString("type"));
            boolean contains = "contains".equalsIgnoreCase(rule.optString("op"));
            for (Iterator<JSONObject> it = items.iterator(); it.hasNext(); ) {
                Object field = it.next().opt(rule.optString("field"));
                List<String> have = field instanceof JSONArray ? strings((JSONArray) field) : Arrays.asList(String.valueOf(field));
                boolean match = false;
                for (String v : have) {
                    for (String want : values) {
                        match |= contains ? v.toLowerCase(Locale.ROOT).contains(want.toLowerCase(Locale.ROOT)) : v.equalsIgnoreCase(want);
                    }
                }
                if (match != include) {
                    it.remove();
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------- a user's events

    /** What a user's events add up to: category contexts, viewed products, cart and interest scores. */
    private final class Journey {
        final List<List<String>> categories = new ArrayList<>();
        final LinkedHashSet<String> viewed = new LinkedHashSet<>();
        final Map<String, Integer> cart = new LinkedHashMap<>();
        final Map<String, Map<String, Double>> interest = new LinkedHashMap<>();

        Journey(String uid) {
            for (JSONObject ev : events(getKept(EVENTS, uid))) {
                JSONObject ctx = ev.optJSONObject("ctx");
                JSONObject props = ev.optJSONObject("eventProps") == null ? new JSONObject() : ev.optJSONObject("eventProps");
                String type = ctx == null ? "" : ctx.optString("type").toUpperCase(Locale.ROOT);
                List<String> data = strings(ctx == null ? null : ctx.optJSONArray("data"));
                if (type.equals("CATEGORY") && !data.isEmpty()) {
                    categories.add(0, data);
                    for (String c : data) {
                        interest.computeIfAbsent("categories", k -> new LinkedHashMap<>()).merge(c, 1.0, Double::sum);
                    }
                } else if (type.equals("PRODUCT") && !data.isEmpty()) {
                    viewed.remove(data.get(0));
                    viewed.add(data.get(0));
                    weigh(data.get(0), 1);
                } else if (type.equals("CART")) {
                    cart.clear();
                    data.forEach(sku -> cart.put(sku, 1));
                }
                switch (props.optString("dyType")) {
                    case "add-to-cart-v1":
                        cart.merge(props.optString("productId"), Math.max(1, props.optInt("quantity", 1)), Integer::sum);
                        weigh(props.optString("productId"), 3);
                        break;
                    case "remove-from-cart-v1":
                        cart.remove(props.optString("productId"));
                        break;
                    case "sync-cart-v1":
                    case "purchase-v1":
                        boolean bought = props.optString("dyType").equals("purchase-v1");
                        cart.clear();
                        JSONArray items = props.optJSONArray("cart");
                        for (int i = 0; items != null && i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item != null && bought) {
                                weigh(item.optString("productId"), 5);
                            } else if (item != null) {
                                cart.put(item.optString("productId"), Math.max(1, item.optInt("quantity", 1)));
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        private void weigh(String sku, double weight) {
            JSONObject p = mProducts.get(sku);
            if (p != null) {
                for (String c : strings(p.optJSONArray("categories"))) {
                    interest.computeIfAbsent("categories", k -> new LinkedHashMap<>()).merge(c, weight, Double::sum);
                }
                interest.computeIfAbsent("brand", k -> new LinkedHashMap<>()).merge(p.optString("brand"), weight, Double::sum);
            }
        }
    }

    /** Scores per category and brand, the strongest being 1. */
    private JSONObject affinities(String section, String uid) throws JSONException {
        JSONObject scores = new JSONObject();
        for (Map.Entry<String, Map<String, Double>> attr : new Journey(uid).interest.entrySet()) {
            double top = attr.getValue().values().stream().mapToDouble(Double::doubleValue).max().orElse(1);
            JSONObject values = new JSONObject();
            for (Map.Entry<String, Double> e : attr.getValue().entrySet()) {
                values.put(e.getKey(), Math.round(e.getValue() / top * 100) / 100.0);
            }
            scores.put(attr.getKey(), values);
        }
        return new JSONObject().put("sec", section).put("uid", uid).put("affinity", scores);
    }

    /** The simulation panel's data: recent categories, viewed products, cart, and the triggers they set off. */
    private JSONObject simulation(String uid) throws JSONException {
        Journey journey = new Journey(uid);
        JSONArray contexts = new JSONArray();
        for (List<String> cats : journey.categories) {
            contexts.put(new JSONObject().put("categories", new JSONArray(cats)));
        }
        List<String> viewed = new ArrayList<>(journey.viewed);
        Collections.reverse(viewed);
        JSONArray triggers = new JSONArray();
        if (!journey.cart.isEmpty()) {
            triggers.put(new JSONObject().put("name", "Cart abandonment (" + journey.cart.size() + " items)"));
        }
        viewed.removeAll(journey.cart.keySet());
        if (!viewed.isEmpty()) {
            triggers.put(new JSONObject().put("name", "Browse abandonment (" + viewed.get(0) + ")"));
        }
        return new JSONObject().put("recentCategories", new JSONObject().put("value", new JSONObject().put("catContextes", contexts)))
                .put("recentProducts", new JSONObject().put("value", new JSONObject().put("items", items(new ArrayList<>(journey.viewed), true))))
                .put("cart", new JSONObject().put("value", new JSONObject().put("items", items(new ArrayList<>(journey.cart.keySet()), false))))
                .put("triggers", triggers);
    }

    private static JSONArray items(List<String> skus, boolean newestFirst) throws JSONException {
        JSONArray res = new JSONArray();
        for (int i = 0; i < skus.size(); i++) {
            res.put(new JSONObject().put("productId", skus.get(newestFirst ? skus.size() - 1 - i : i)));
        }
        return res;
    }

    /**
     * The script's request {"sectionId", "userId", "skus", "timeframe": [days back, 0 for all time], "interactions",
     * "includeProductData"}: per product and timeframe, the views, add-to-carts and purchases of all users (only those
     * "interactions" names, when given), and the product's feed row when asked.
     */
    private JSONObject productActivity(JSONObject in) throws JSONException {
        JSONArray frames = in.optJSONArray("timeframe") != null ? in.optJSONArray("timeframe") : new JSONArray().put(in.optLong("timeframe"));
        String wanted = in.isNull("interactions") ? "" : in.optString("interactions").toLowerCase(Locale.ROOT);
        String[] names = {"views", "addToCart", "purchases"};
        long now = System.currentTimeMillis();
        JSONArray res = new JSONArray();
        for (String sku : strings(in.optJSONArray("skus"))) {
            JSONArray counts = new JSONArray();
            for (int f = 0; f < frames.length(); f++) {
                long since = frames.optLong(f) > 0 ? now - TimeUnit.DAYS.toMillis(frames.optLong(f)) : Long.MIN_VALUE;
                int[] n = new int[3];
                for (List<JSONObject> bodies : mKept.getOrDefault(EVENTS, new HashMap<>()).values()) {
                    for (JSONObject ev : events(bodies)) {
                        List<String> touched = new ArrayList<>();
                        int how = productsOf(ev, touched);
                        if (touched.contains(sku) && ev.optLong("timestamp", now) >= since) {
                            n[how]++;
                        }
                    }
                }
                JSONObject count = new JSONObject().put("timeframe", frames.optLong(f));
                for (int k = 0; k < 3; k++) {
                    if (names[k].toLowerCase(Locale.ROOT).startsWith(wanted)) {
                        count.put(names[k], n[k]);
                    }
                }
                counts.put(count);
            }
            JSONObject row = new JSONObject().put("sku", sku).put("activity", counts);
            if (in.optBoolean("includeProductData") && mProducts.containsKey(sku)) {
                row.put("productData", mProducts.get(sku));
            }
            res.put(row);
        }
        return new JSONObject().put("sectionId", in.optString("sectionId")).put("data", res);
    }

    /** How an event touches products: 0 viewed, 1 added to cart, 2 bought, -1 none; and which products. */
    private static int productsOf(JSONObject ev, List<String> skus) {
        JSONObject ctx = ev.optJSONObject("ctx");
        if (ctx != null && "PRODUCT".equalsIgnoreCase(ctx.optString("type"))) {
            skus.addAll(strings(ctx.optJSONArray("data")));
            return 0;
        }
        JSONObject props = ev.optJSONObject("eventProps") == null ? new JSONObject() : ev.optJSONObject("eventProps");
        if (props.optString("dyType").equals("add-to-cart-v1")) {
            skus.add(props.optString("productId"));
            return 1;
        }
        JSONArray cart = props.optJSONArray("cart");
        for (int i = 0; cart != null && i < cart.length() && props.optString("dyType").equals("purchase-v1"); i++) {
            skus.add(cart.optJSONObject(i) == null ? "" : cart.optJSONObject(i).optString("productId"));
        }
        return skus.isEmpty() ? -1 : 2;
    }

    // ---------------------------------------------------------------------------------------------- implementation helper

    /** The audiences the user's latest event reported. */
    private JSONArray audiences(String uid) {
        List<JSONObject> events = events(getKept(EVENTS, uid));
        for (int i = events.size() - 1; i >= 0; i--) {
            JSONArray auds = events.get(i).optJSONArray("audience");
            if (auds != null) {
                return new JSONArray(strings(auds));
            }
        }
        return new JSONArray();
    }

    /** A row per sent event (type, show, valid, validationErrors, originalEvent{eventName, timestamp, ctx|eventProps}). */
    private JSONArray validate(JSONObject in) throws JSONException {
        JSONArray events = in.optJSONArray("events");
        JSONArray rows = new JSONArray();
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject ev = events.getJSONObject(i);
            boolean pageView = "pageViews".equals(ev.optString("action"));
            String name = ev.optString(pageView ? "uniqueID" : "eventName");
            JSONArray errors = new JSONArray();
            JSONObject original = new JSONObject().put("eventName", name).put("timestamp", ev.optString("timestamp", String.valueOf(System.currentTimeMillis())));
            if (name.isEmpty()) {
                errors.put(pageView ? "Page view has no unique ID" : "Event has no name");
            }
            if (pageView) {
                original.put("ctx", ev.opt("ctx"));
                checkContext(ev.optJSONObject("ctx"), errors);
            } else {
                original.put("eventProps", ev.opt("eventProps"));
                checkProps(ev.optJSONObject("eventProps"), errors);
            }
            JSONObject row = new JSONObject().put("type", pageView ? "Page View Event" : "Custom Event").put("show", true)
                    .put("valid", errors.length() == 0).put("originalEvent", original);
            rows.put(errors.length() == 0 ? row : row.put("validationErrors", errors));
        }
        return rows;
    }

    private void checkContext(JSONObject ctx, JSONArray errors) {
        String type = ctx == null ? "" : ctx.optString("type");
        List<String> data = strings(ctx == null ? null : ctx.optJSONArray("data"));
        if (!Arrays.asList("HOMEPAGE", "CATEGORY", "PRODUCT", "CART", "OTHER").contains(type)) {
            errors.put("Unknown context type '" + type + "'");
        } else if (type.equals("CATEGORY") && data.isEmpty()) {
            errors.put("A CATEGORY context needs the category names");
        } else if (type.equals("PRODUCT") && data.size() != 1) {
            errors.put("A PRODUCT context needs exactly one SKU");
        }
        if (type.equals("PRODUCT") || type.equals("CART")) {
            for (String sku : data) {
                if (!mProducts.containsKey(sku)) {
                    errors.put("SKU " + sku + " is not in the product feed");
                }
            }
        }
    }

    private void checkProps(JSONObject props, JSONArray errors) {
        String dyType = props == null ? "" : props.optString("dyType");
        if (dyType.equals("add-to-cart-v1") || dyType.equals("remove-from-cart-v1")) {
            if (!mProducts.containsKey(props.optString("productId"))) {
                errors.put("productId '" + props.optString("productId") + "' is not in the product feed");
            }
            if (props.optInt("quantity", 1) < 1) {
                errors.put("quantity must be at least 1");
            }
        }
        if (dyType.equals("purchase-v1") && props.optJSONArray("cart") == null) {
            errors.put("A purchase needs its cart");
        }
        if ((dyType.equals("add-to-cart-v1") || dyType.equals("purchase-v1")) && Double.isNaN(props.optDouble("value"))) {
            errors.put(dyType + " needs a numeric value");
        }
    }

    // ---------------------------------------------------------------------------------------------- helpers

    private static List<JSONObject> events(List<JSONObject> bodies) {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject body : bodies) {
            JSONArray events = body.optJSONArray("events");
            for (int i = 0; events != null && i < events.length(); i++) {
                if (events.optJSONObject(i) != null) {
                    res.add(events.optJSONObject(i));
                }
            }
        }
        return res;
    }

    private static String uidOf(JSONObject in) {
        for (String key : new String[]{"uid", "userID", "userId", "dyid"}) {
            if (!in.optString(key).isEmpty()) {
                return in.optString(key);
            }
        }
        return "";
    }

    private static List<String> strings(JSONArray array) {
        List<String> res = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            res.add(array.optString(i));
        }
        return res;
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null ? "" : host.replaceFirst(":\\d+$", "");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> res = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                res.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return res;
    }

    /** A one-colour picture whose colour comes from its path. */
    private static byte[] image(String path) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                img.setRGB(x, y, Color.HSBtoRGB(Math.floorMod(path.hashCode(), 360) / 360f, 0.5f, 0.8f));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = StandInBackend.class.getResourceAsStream("/" + name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
