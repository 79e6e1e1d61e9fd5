/*
 * Stand-in for the market server: a small replacement of the servers the market app talks to (catalog.example,
 * api.store.example and its pl.mirror.example mirrors, tracker.example, mirror.example, the game strategy hosts
 * api.strategy.example, api.strategyhost.example, api.gamehub.example and 203.0.113.10:1234), doing their work on
 * the catalogue it holds (Catalog) and keeping what the app sends (comments, feedback, statistics uploads).
 *
 * The app reaches it through its server setting, the system property market.server (MyHttpClient.resolveUrl):
 * http://HOST/PATH?QUERY is sent as http://127.0.0.1:PORT/HOST/PATH?QUERY, so the first path segment names the host
 * the app meant. Its own files are handed out as http://127.0.0.1:PORT/dl.example/apk/NAME.apk (and img/NAME.png).
 *
 * Start: MarketServer.start(port) (0 = any free port; loopback), or main(PORT).
 */
package marketserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import marketserver.Catalog.App;

public class MarketServer {

    private static final int STRATEGY_PAGE_SIZE = 10;

    /** the statistics and log uploads, decoded, in the order they came */
    public final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    /** the feedback posts, opinion and contact decoded */
    public final List<JSONObject> feedbacks = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** the download tracker calls: their query (url=&net=) */
    public final List<String> downloadStates = Collections.synchronizedList(new ArrayList<String>());
    private final Map<Long, List<JSONObject>> mComments = new HashMap<Long, List<JSONObject>>();

    private final HttpServer mServer;
    private final ExecutorService mPool = Executors.newCachedThreadPool();

    private MarketServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mPool);
    }

    public static MarketServer start(int port) throws IOException {
        MarketServer server = new MarketServer(port);
        server.mServer.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        MarketServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("market server: " + server.base() + "  (app setting: -Dmarket.server=" + server.base() + ")");
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** the value for the app's market.server setting */
    public String base() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        mServer.stop(0);
        mPool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String own = ex.getRequestHeaders().getFirst("Host");
            own = own == null ? "127.0.0.1:" + getPort() : own;
            List<String> segments = new ArrayList<String>(Arrays.asList(ex.getRequestURI().getRawPath().split("/")));
            // the app's setting may put this server's own address before the host it meant (a URL handed out here)
            segments.removeIf(s -> s.isEmpty());
            while (segments.size() > 1 && segments.get(0).equals(own)) {
                segments.remove(0);
            }
            String host = segments.isEmpty() ? "" : segments.remove(0);
            String path = "/" + String.join("/", segments);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String m = q.getOrDefault("m", "");
            String base = "http://" + own;
            boolean post = "POST".equals(ex.getRequestMethod());
            byte[] body = ex.getRequestBody().readAllBytes();

            Object answer = null;
            if (path.startsWith("/apk/") || path.startsWith("/img/")) {
                sendFile(ex, path.substring(1));
                return;
            } else if (path.equals("/api.aspx") && (host.startsWith("api.strategy") || host.startsWith("api.gamehub"))) {
                answer = strategy(base, m, q);
            } else if (path.equals("/api.aspx")) {
                answer = catalog(base, m, q);
            } else if (path.equals("/nocache/api.aspx")) {
                answer = noCache(base, m, q, post, body);
            } else if (path.equals("/Raiders/ViewRaiders")) {
                answer = raider(intOf(q, "id", 0));
            } else if (path.equals("/stats/1.txt") && post) {
                downloadStates.add(ex.getRequestURI().getRawQuery());
                answer = "ok";
            } else if (path.equals("/") && post) {
                logs.add(decode(body));
                answer = "ok";
            } else if (path.equals("/") && host.equals("mirror.example")) {
                answer = "api.store.example" + ",pl.mirror.example".repeat(5);
            }
            if (answer == null) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
            if ("1".equals(q.get("iszip")) && accept != null && accept.contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                    out.write(bytes);
                }
                bytes = zipped.toByteArray();
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            String type = !(answer instanceof String) ? "application/json" : answer.toString().startsWith("<") ? "text/html"
                    : "text/plain";
            send(ex, 200, type + "; charset=utf-8", bytes);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** the cached API, http://catalog.example/api.aspx?iszip=1&m= */
    private Object catalog(String base, String m, Map<String, String> q) throws Exception {
        int pi = intOf(q, "pi", 1);
        int ps = intOf(q, "ps", 20);
        long id = intOf(q, "id", 0);
        JSONArray b = new JSONArray();
        switch (m) {
        case "c": // categories of 27 (apps) or 28 (games)
            for (Object[] c : Catalog.CATEGORIES) {
                if (c[1].equals((int) id)) {
                    b.put(new JSONObject().put("c", c[0]).put("e", c[2]).put("d", Catalog.img(base, "icon")));
                }
            }
            break;
        case "l": // a tab, subject or category list; tid=2 the browser's home sites, tid=4 the book sites
            if ("2".equals(q.get("tid"))) {
                b.put(new JSONObject().put("k", "百度").put("au", "http://m.baidu.com").put("ay", 1));
                b.put(new JSONObject().put("k", "新浪").put("au", "http://sina.cn").put("ay", 0));
                break;
            } else if ("4".equals(q.get("tid"))) {
                b.put(new JSONObject().put("k", "小说").put("au", "http://m.baidu.com/book"));
                break;
            }
            // fall through: the same list as a subject's
        case "z": // a subject's entries (apps, or course groups)
            for (long e : Catalog.page(Catalog.entries(id), pi, ps)) {
                b.put(Catalog.entity(base, e));
            }
            break;
        case "f": // the recommended list: every app, best rated first
            List<App> apps = new ArrayList<App>(Catalog.APPS);
            apps.sort((x, y) -> y.star - x.star);
            for (App a : Catalog.page(apps, pi, ps)) {
                b.put(Catalog.app(base, a));
            }
            break;
        case "k": // search
            for (App a : Catalog.page(Catalog.search(q.getOrDefault("v", "")), pi, ps)) {
                b.put(Catalog.app(base, a));
            }
            break;
        case "a": // autocomplete: app titles and hot words holding the typed text
            Set<String> words = new LinkedHashSet<String>();
            for (App a : Catalog.search(q.getOrDefault("w", ""))) {
                words.add(a.title);
            }
            for (Object[] w : Catalog.HOT_WORDS) {
                if (!q.getOrDefault("w", "").isEmpty() && ((String) w[0]).contains(q.get("w"))) {
                    words.add((String) w[0]);
                }
            }
            b = new JSONArray(words);
            break;
        case "h": // hot words, turned by r
            List<Object[]> hot = new ArrayList<Object[]>(Arrays.asList(Catalog.HOT_WORDS));
            Collections.rotate(hot, intOf(q, "r", 0));
            for (Object[] w : Catalog.page(hot, pi, ps)) {
                b.put(new JSONObject().put("k", w[0]).put("p", w[1]).put("i", w[2]).put("ah", Catalog.img(base, "icon")));
            }
            break;
        case "s": // app detail
            App app = Catalog.app(id);
            if (app == null) {
                return new JSONObject().put("a", 0);
            }
            b.put(Catalog.detail(base, app));
            break;
        case "i": // related apps
            for (App a : Catalog.related(id)) {
                b.put(Catalog.app(base, a));
            }
            break;
        case "j": // an app's courses
            for (Object[] c : Catalog.COURSES) {
                if (c[1].equals(id)) {
                    b.put(Catalog.course(base, c));
                }
            }
            break;
        case "e": // screen ads newer than the app's last one
        case "o": // second ads
            for (Object[] ad : m.equals("e") ? Catalog.SCREEN_ADS : Catalog.SECOND_ADS) {
                if ((Long) ad[0] > id) {
                    long now = System.currentTimeMillis();
                    b.put(new JSONObject().put("i", ad[0]).put("k", ad[1]).put("cb", ad[2]).put("cc", 0)
                            .put("c8", now - 86400000L).put("c9", now + 30 * 86400000L).put("c6", 3)
                            .put("ca", Catalog.img(base, "banner"))
                            .put("au", m.equals("o") ? Catalog.apkUrl(base, Catalog.app((Long) ad[2])) : ""));
                }
            }
            break;
        case "g": // self-update check of the market app against its latest version
            App self = Catalog.SELF;
            JSONObject update = new JSONObject().put("az", 7).put("cf", 0);
            if (!self.pkg.equals(q.get("p")) || intOf(q, "v", 0) >= self.versionCode) {
                return update.put("a", 0);
            }
            String md5 = String.format("%032x", new java.math.BigInteger(1,
                    MessageDigest.getInstance("MD5").digest(Catalog.file("apk/" + self.file + ".apk"))));
            return update.put("a", 1).put("w", Catalog.apkUrl(base, self)).put("z", self.description).put("v", md5)
                    .put("x", self.versionName).put("y", self.versionCode);
        default:
            return null;
        }
        return new JSONObject().put("a", 1).put("b", b);
    }

    /** the no-cache API, http://api.store.example/nocache/api.aspx?iszip=1&m= */
    private Object noCache(String base, String m, Map<String, String> q, boolean post, byte[] body) throws Exception {
        JSONArray b = new JSONArray();
        switch (m) {
        case "u":
            if (post) { // soft-update check: the installed packages [pkg, versionCode, crc, systemCrc, kind]
                JSONArray installed = new JSONObject(decode(body)).getJSONArray("data");
                for (int i = 0; i < installed.length(); i++) {
                    App a = Catalog.app(installed.getJSONArray(i).getString(0));
                    if (a != null && a.versionCode > installed.getJSONArray(i).getInt(1)) {
                        b.put(Catalog.app(base, a));
                    }
                }
            } else { // the game folder's apps
                for (String pkg : Catalog.FOLDER_APPS) {
                    b.put(Catalog.app(base, Catalog.app(pkg)).put("b1", 0));
                }
            }
            break;
        case "f": // feedback
            JSONObject feedback = new JSONObject(new String(body, StandardCharsets.UTF_8));
            feedback.put("opinion", unbase64(feedback.getString("opinion")));
            feedback.put("contact", unbase64(feedback.getString("contact")));
            feedbacks.add(feedback);
            return new JSONObject().put("a", 1);
        case "p": // a comment
            JSONObject c = new JSONObject(new String(body, StandardCharsets.UTF_8));
            long appid = c.getLong("appid");
            if (Catalog.app(appid) == null) {
                return new JSONObject().put("a", 0);
            }
            synchronized (mComments) {
                mComments.computeIfAbsent(appid, k -> new ArrayList<JSONObject>()).add(0, new JSONObject()
                        .put("bc", unbase64(c.getString("nickname"))).put("bd", unbase64(c.getString("comment")))
                        .put("be", Math.max(1, Math.min(5, c.getInt("score")))).put("a5", System.currentTimeMillis())
                        .put("k", unbase64(c.getString("title"))));
            }
            return new JSONObject().put("a", 1);
        case "g": // an app's comments, newest first, with the count of each score
            List<JSONObject> list;
            synchronized (mComments) {
                list = new ArrayList<JSONObject>(mComments.getOrDefault((long) intOf(q, "id", 0),
                        Collections.<JSONObject>emptyList()));
            }
            int[] counts = new int[6];
            for (JSONObject one : list) {
                counts[one.getInt("be")]++;
            }
            for (JSONObject one : Catalog.page(list, intOf(q, "pi", 1), intOf(q, "ps", 20))) {
                b.put(one);
            }
            return new JSONObject().put("a", 1).put("b6", list.size()).put("b7", counts[5]).put("b8", counts[4])
                    .put("b9", counts[3]).put("ba", counts[2]).put("bb", counts[1]).put("b", b);
        default:
            return null;
        }
        return new JSONObject().put("a", 1).put("b", b);
    }

    /** the game strategy APIs (api.strategy.example, api.strategyhost.example, api.gamehub.example) */
    private Object strategy(String base, String m, Map<String, String> q) throws JSONException {
        JSONArray list = new JSONArray();
        switch (m) {
        case "c": // strategy classes: the game categories
            for (Object[] c : Catalog.CATEGORIES) {
                if (c[1].equals(Catalog.GAMES_ROOT)) {
                    list.put(new JSONObject().put("imageurl", Catalog.img(base, "banner")).put("classname", c[2]));
                }
            }
            return new JSONObject().put("state", 1).put("data", list);
        case "l": // the games of a class, by page
            List<App> games = new ArrayList<App>();
            for (App a : Catalog.APPS) {
                if (a.gamecode > 0 && Catalog.categoryTitle(a.category).equals(q.get("c"))) {
                    games.add(a);
                }
            }
            for (App a : Catalog.page(games, intOf(q, "pageindex", 1), STRATEGY_PAGE_SIZE)) {
                list.put(new JSONObject().put("packagename", a.pkg).put("androidurl", Catalog.apkUrl(base, a))
                        .put("gamecode", a.gamecode).put("gamename", a.title).put("icon", Catalog.img(base, "icon"))
                        .put("desc", "<b>" + a.title + "</b> " + a.description).put("star", a.star));
            }
            return new JSONObject().put("code", 1).put("pagecount", pages(games.size())).put("list", list);
        case "s": // a game's head image
            if (Catalog.game(intOf(q, "gamecode", 0)) != null) {
                list.put(new JSONObject().put("img", Catalog.img(base, "banner")));
            }
            return new JSONObject().put("list", list);
        case "z": // a game's strategy classes: code gamecode*10+n
            int gamecode = intOf(q, "gamecode", 0);
            for (int n = 0; Catalog.game(gamecode) != null && n < Catalog.RAIDER_CLASSES.length; n++) {
                list.put(new JSONObject().put("RaidersClassCode", gamecode * 10 + n + 1)
                        .put("RaidersClassImg", Catalog.img(base, "banner")).put("RaidersClassName", Catalog.RAIDER_CLASSES[n]));
            }
            return new JSONObject().put("code", 1).put("list", list);
        case "r": // the strategies of a class: id classcode*10+n
            int classcode = intOf(q, "classcode", 0);
            List<Long> ids = new ArrayList<Long>();
            for (long n = 1; raiderTitle(classcode * 10L + n) != null; n++) {
                ids.add(classcode * 10L + n);
            }
            for (long id : Catalog.page(ids, intOf(q, "pageindex", 1), STRATEGY_PAGE_SIZE)) {
                list.put(new JSONObject().put("RaidersId", String.valueOf(id)).put("RaidersTitle", raiderTitle(id)));
            }
            return new JSONObject().put("code", 1).put("pagecount", pages(ids.size())).put("list", list);
        default:
            return null;
        }
    }

    private static int pages(int count) {
        return Math.max(1, (count + STRATEGY_PAGE_SIZE - 1) / STRATEGY_PAGE_SIZE);
    }

    /** three strategies per class of each game */
    private static String raiderTitle(long id) {
        long classcode = id / 10;
        App game = Catalog.game((int) (classcode / 10));
        int cls = (int) (classcode % 10) - 1;
        if (game == null || cls < 0 || cls >= Catalog.RAIDER_CLASSES.length || id % 10 < 1 || id % 10 > 3) {
            return null;
        }
        return game.title + Catalog.RAIDER_CLASSES[cls] + "（" + id % 10 + "）";
    }

    /** a strategy page, http://203.0.113.10:1234/Raiders/ViewRaiders?id= (1..4: the home page's guides) */
    private static String raider(long id) {
        String title = id >= 1 && id <= Catalog.GUIDES.length ? Catalog.GUIDES[(int) id - 1] : raiderTitle(id);
        return title == null ? null : "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + title + "的图文攻略。</p></body></html>";
    }

    private void sendFile(HttpExchange ex, String path) throws IOException {
        byte[] data = path.contains("..") ? null : Catalog.file(path);
        if (data == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String type = path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png";
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, type, data);
            return;
        }
        String[] r = range.substring(6).split("-", 2);
        int start = Integer.parseInt(r[0].trim());
        int end = r[1].trim().isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(r[1].trim()));
        if (start >= data.length || start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(ex, 416, type, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        send(ex, 206, type, Arrays.copyOfRange(data, start, end + 1));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * A body as the app encodes it (HttpController: gzip(AES(text)) less its 10-byte gzip header): raw inflate,
     * the gzip trailer after the deflate stream left aside, then AES with the app's key.
     */
    static String decode(byte[] body) throws Exception {
        Inflater inflater = new Inflater(true);
        inflater.setInput(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!inflater.finished()) {
            int n = inflater.inflate(buffer);
            if (n == 0 && inflater.needsInput()) {
                throw new DataFormatException("truncated body");
            }
            out.write(buffer, 0, n);
        }
        inflater.end();
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("AES_KEY_16_BYTES".getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(out.toByteArray()), StandardCharsets.UTF_8);
    }

    private static String unbase64(String text) {
        return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static int intOf(Map<String, String> q, String key, int fallback) {
        try {
            return Integer.parseInt(q.get(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
