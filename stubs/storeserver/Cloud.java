/*
 * Stand-in for the store app's cloud: the *.do API under MktHttpClient.CLOUD_URL (setting store.cloud) and the app
 * catalogue's search under MktHttpClient.CATALOG_URL (setting store.catalog). A small HTTP server on a loopback port
 * that does the endpoints' work on what it holds: the search words it was sent, the download/install logs, user
 * actions and market activations the app uploads (decoded as the app encodes them), the clerks' credit counted from
 * those logs, a lucky draw over its prize table with the claims made, the rules page, and a catalogue of real APKs
 * (stubs/marketserver/data/apk, on the classpath, and those of a folder it is given) that its search hands out and
 * that it serves itself.
 *
 * Start: Cloud.start(port) (0 = any free port), or main(PORT [APK folder]); base() and catalog() are the two settings'
 * values.
 */
package storeserver;

import com.evreria.ead.GZipUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Cloud {

    /** the catalogue: id, APK file (package and versionCode as aapt reads them), name, description, downloads */
    private static final Object[][] APPS = {
        { 2001, "notes", "com.demo.notes", 3, "便签", "记事本与待办", "5200" },
        { 2002, "flashlight", "com.demo.flashlight", 5, "手电筒", "夜里照明的手电", "18000" },
        { 2003, "tiantiankupao", "com.demo.kupao", 8, "天天酷跑", "跑酷小游戏", "320000" },
        { 2004, "puzzle", "com.demo.puzzle", 4, "消消乐", "三消益智小游戏", "96000" },
    };
    /** an APK's file name as the store app names it (MktUtil.genFileName): package, versionCode, ".apk" */
    private static final Pattern APK_NAME = Pattern.compile("(.*?)(\\d+)\\.apk");
    private static final String[] PRIZE_KEYS = { "grandPrizeInfo", "firstPrizeInfo", "secondPrizeInfo",
        "threePrizeInfo", "fourPrizeInfo" };
    private static final String[] PRIZE_LEVELS = { "特等奖", "一等奖", "二等奖", "三等奖", "四等奖" };

    /** the search words sent to addKeyword.do (the network probes' too) */
    public final List<String> keywords = Collections.synchronizedList(new ArrayList<String>());
    /** uploadAppDownload.do: the download/install logs, decoded */
    public final List<JSONObject> downloadLogs = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** addAppClickTemp.do: the user action uploads, decoded */
    public final List<JSONObject> clicks = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** uploadMarketInfo.do: the market activations, their parameters */
    public final List<Map<String, String>> activations = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** the prize table: level (100 grand prize, 1..4) to prize */
    public final Map<Integer, String> prizes = new LinkedHashMap<Integer, String>();
    /** the draw's tickets, prize levels (0 no prize): getLuckyDraw.do takes one at random */
    public final List<Integer> tickets = new ArrayList<Integer>();
    /** the winning draws by prize number: routeNumber, empNum, result, and the winner's mobileNumber once claimed */
    public final Map<String, JSONObject> draws = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());

    /** a folder of further catalogue APKs (such as the store share's apks/), named as the store app names them */
    public File shelf;

    private final Random mRandom = new Random();
    private final GZipUtil mZip = new GZipUtil();
    private final HttpServer mServer;
    private final ExecutorService mPool = Executors.newCachedThreadPool();

    private Cloud(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mPool);
        String[] names = { "智能手机一部", "蓝牙耳机一副", "充电宝一个", "数据线一根", "手机贴膜一张" };
        int[] levels = { 100, 1, 2, 3, 4 };
        for (int i = 0; i < levels.length; i++) {
            prizes.put(levels[i], names[i]);
            tickets.addAll(Collections.nCopies(1 << i, levels[i]));
        }
        tickets.addAll(Collections.nCopies(40, 0));
        mServer.start();
    }

    /** a cloud on a loopback port (0: any free one) */
    public static Cloud start(int port) throws IOException {
        return new Cloud(port);
    }

    public static void main(String[] args) throws IOException {
        Cloud cloud = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        cloud.shelf = args.length > 1 ? new File(args[1]) : null;
        System.out.println("store cloud: -Dstore.cloud=" + cloud.base() + " -Dstore.catalog=" + cloud.catalog());
    }

    /** the value for the store.cloud setting (MktHttpClient.CLOUD_URL) */
    public String base() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mServer.getAddress().getPort() + "/";
    }

    /** the value for the store.catalog setting (MktHttpClient.CATALOG_URL) */
    public String catalog() {
        return base() + "api.aspx";
    }

    public void stop() {
        mServer.stop(0);
        mPool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String answer = null;
            if (path.startsWith("apk/") || path.startsWith("img/")) {
                InputStream in = path.contains("..") ? null
                        : Cloud.class.getResourceAsStream("/marketserver/data/" + path);
                File held = shelf == null || path.contains("..") ? null : new File(shelf, path.substring(4));
                if (in == null && held != null && path.startsWith("apk/") && held.isFile()) {
                    in = new FileInputStream(held);
                }
                if (in != null) {
                    try (InputStream file = in) {
                        send(ex, 200, path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png",
                                file.readAllBytes());
                    }
                    return;
                }
            } else if (path.equals("addKeyword.do")) {
                keywords.add(q.getOrDefault("keywordName", ""));
                answer = "true";
            } else if (path.equals("selectEmpNumber.do")) {
                answer = mZip.gZip(new JSONObject().put("returnValue", 2).put("empList", new JSONArray()
                        .put(new JSONObject().put("empNumber", credit(q.getOrDefault("mobileNumber", ""))))).toString());
            } else if (path.equals("getLuckyDrawInfo.do")) {
                JSONObject info = new JSONObject();
                int i = 0;
                for (String prize : prizes.values()) {
                    info.put(PRIZE_KEYS[i++], prize);
                }
                answer = mZip.gZip(info.toString());
            } else if (path.equals("getLuckyDraw.do")) {
                answer = mZip.gZip(draw(q.get("routeNumber"), q.get("empNum")).toString());
            } else if (path.equals("updateLuckyDraw.do")) {
                JSONObject draw = draws.get(q.get("prizeNum"));
                if (draw != null && !draw.has("mobileNumber")) {
                    draw.put("mobileNumber", q.get("mobileNumber"));
                    answer = "true";
                }
            } else if (path.equals("addAppClickTemp.do")) {
                clicks.add(new JSONObject(mZip.unGZip(mZip.hexStr2Bytes(q.get("AppClickTemp")))));
                answer = "true";
            } else if (path.equals("uploadAppDownload.do")) {
                downloadLogs.add(new JSONObject(q.get("responseDate")));
                answer = "true";
            } else if (path.equals("uploadMarketInfo.do")) {
                activations.add(q);
                answer = "true";
            } else if (path.equals("page/storenumber")) {
                answer = rulesPage();
            } else if (path.equals("api.aspx") && "k".equals(q.get("m"))) {
                answer = search(q.getOrDefault("v", "")).toString();
            }
            if (answer == null) {
                send(ex, 404, "text/plain", new byte[0]);
            } else {
                send(ex, 200, (answer.startsWith("<") ? "text/html" : "text/plain") + "; charset=utf-8",
                        answer.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** a clerk's credit: one point for each app installed on a phone while the clerk was logged in */
    private int credit(String clerk) {
        Set<String> installs = new HashSet<String>();
        synchronized (downloadLogs) {
            for (JSONObject log : downloadLogs) {
                JSONArray apps = log.optJSONArray("appInfo");
                for (int i = 0; apps != null && i < apps.length(); i++) {
                    JSONObject app = apps.optJSONObject(i);
                    String phone = app.optString("mobileNumber", log.optString("storePhoneNumber"));
                    if (!clerk.isEmpty() && clerk.equals(phone) && app.optLong("installTime") > 0) {
                        installs.add(log.optString("mobileImei") + "/" + app.optString("packageName"));
                    }
                }
            }
        }
        return installs.size();
    }

    /** takes a ticket at random: the result level (0 none, also when no ticket is left) and a prize number for a win */
    private JSONObject draw(String routeNumber, String empNum) throws Exception {
        int result;
        synchronized (tickets) {
            result = tickets.isEmpty() ? 0 : tickets.remove(mRandom.nextInt(tickets.size()));
        }
        JSONObject answer = new JSONObject().put("result", result).put("prizeNum", "");
        if (result != 0) {
            synchronized (draws) {
                String prizeNum = String.format("%08d", draws.size() + 1);
                draws.put(prizeNum, new JSONObject().put("routeNumber", routeNumber).put("empNum", empNum)
                        .put("result", result));
                answer.put("prizeNum", prizeNum);
            }
        }
        return answer;
    }

    private String rulesPage() {
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>积分规则</title>"
                + "</head><body><h3>店员积分规则</h3><p>顾客在本机每安装一个应用，为登录的店员积一分。</p><h3>幸运抽奖</h3><ul>");
        int i = 0;
        for (String prize : prizes.values()) {
            page.append("<li>").append(PRIZE_LEVELS[i++]).append("：").append(prize).append("</li>");
        }
        return page.append("</ul></body></html>").toString();
    }

    /** the catalogue apps whose name or package holds the keyword */
    private JSONObject search(String keyword) throws Exception {
        JSONArray found = new JSONArray();
        for (Object[] app : APPS) {
            if (!keyword.isEmpty() && (((String) app[4]).contains(keyword) || ((String) app[2]).contains(keyword))) {
                int size;
                try (InputStream in = Cloud.class.getResourceAsStream("/marketserver/data/apk/" + app[1] + ".apk")) {
                    size = in.readAllBytes().length;
                }
                found.put(entry(app, size, app[1] + ".apk"));
            }
        }
        String[] held = shelf == null ? new String[0] : shelf.list();
        Arrays.sort(held);
        for (int i = 0; i < held.length; i++) { // named by their package
            Matcher m = APK_NAME.matcher(held[i]);
            if (m.matches() && !keyword.isEmpty() && m.group(1).contains(keyword)) {
                found.put(entry(new Object[] { 3001 + i, null, m.group(1), Integer.valueOf(m.group(2)), m.group(1), "",
                    "0" }, (int) new File(shelf, held[i]).length(), held[i]));
            }
        }
        return new JSONObject().put("a", 1).put("b", found);
    }

    /** a catalogue app as the search answers it */
    private JSONObject entry(Object[] app, int size, String file) throws Exception {
        return new JSONObject().put("a7", app[0]).put("af", app[2]).put("ac", app[3]).put("ae", app[4])
                .put("ao", app[5]).put("b0", app[6]).put("am", size)
                .put("aa", base() + "apk/" + file).put("ah", base() + "img/icon.png");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** the request's parameters, URL-decoded */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : String.valueOf(raw).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                q.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return q;
    }
}
