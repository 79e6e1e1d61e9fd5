package com.daldato.server;

// Stand-in: a small replacement for the optimizer engine's servers (not the maker's code), for running and
// testing the engine on this machine. Point the engine at it with the system property engine.server
// (garvorio.ServerUrls), e.g. -Dengine.server=http://127.0.0.1:8125.
// Start: java -cp <classes:nanohttpd> com.daldato.server.EngineServer [port] [data dir with <id>/<version> files]
// It does, on the data it holds, the work of the requests the engine makes: data packages (list, download),
// antispam and ad reports (decrypted and kept), the ad cloud scan, achievement info, number-label query, label categories and
// the SMS cloud scan.

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class EngineServer extends NanoHTTPD {
    private static final String[] TAGS = {"响铃一声", "诈骗", "保险", "金融", "中介", "猎头", "广告", "外卖", "快递", "骚扰"};
    private static final String[] SPAM_WORDS = {"中奖", "代开发票", "汇款"};

    /** id -> version -> package file */
    private final Map<String, TreeMap<Integer, byte[]>> packages = new HashMap<String, TreeMap<Integer, byte[]>>();
    /** the decrypted report events, in the order received */
    private final List<JSONObject> reports = new ArrayList<JSONObject>();
    /** number -> tag id -> times reported */
    private final Map<String, TreeMap<Integer, Integer>> labels = new HashMap<String, TreeMap<Integer, Integer>>();
    /** apk md5 -> ad platforms found in it, as the ad reports give them */
    private final Map<String, String> adInfos = new HashMap<String, String>();

    public EngineServer(int port) {
        super("127.0.0.1", port);
    }

    public static void main(String[] args) throws Exception {
        EngineServer server = new EngineServer(args.length > 0 ? Integer.parseInt(args[0]) : 8125);
        File[] ids = args.length > 1 ? new File(args[1]).listFiles() : null;
        for (int i = 0; ids != null && i < ids.length; i++) {
            for (File f : ids[i].listFiles()) {
                server.putPackage(ids[i].getName(), Integer.parseInt(f.getName()), Files.readAllBytes(f.toPath()));
            }
        }
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("engine server on http://127.0.0.1:" + server.getListeningPort());
    }

    public synchronized void putPackage(String id, int version, byte[] data) {
        if (!packages.containsKey(id)) {
            packages.put(id, new TreeMap<Integer, byte[]>());
        }
        packages.get(id).put(version, data);
    }

    public synchronized List<JSONObject> getReports() {
        return new ArrayList<JSONObject>(reports);
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        try {
            String path = session.getUri();
            String body = null;
            if (path.equals("/aip/adinfo")) {
                return json(new JSONObject().put("responseHeader", new JSONObject().put("status", 200))
                        .put("response", adInfo(new JSONObject(gunzip(session)).getJSONArray("apps"))));
            } else if (session.getMethod() == Method.POST) {
                Map<String, String> files = new HashMap<String, String>();
                session.parseBody(files);
                body = files.get("postData");
            }
            if (path.equals("/toolsmisc")) {
                return json(packageList());
            } else if (path.startsWith("/toolsmisc/file/")) {
                String[] parts = path.split("/");
                byte[] data = packages.get(parts[3]).get(Integer.valueOf(parts[4]));
                return newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                        new ByteArrayInputStream(data), data.length);
            } else if (path.equals("/3.1/report/op/add")) {
                JSONArray events = new JSONArray(decrypt(body));
                for (int i = 0; i < events.length(); i++) {
                    keep(events.getJSONObject(i));
                }
                return ok(achievement());
            } else if (path.equals("/2.0/user")) {
                return ok(achievement());
            } else if (path.equals("/4.0/report/query")) {
                return ok(new JSONObject().put("datas", query(new JSONObject(decrypt(body)).getJSONArray("phones"))));
            } else if (path.equals("/3.1/reporttag/list")) {
                return ok(categories());
            } else if (path.equals("/antispam/1.0/scan_sms")) {
                return ok(new JSONObject().put("datas", scanSms(new JSONArray(decrypt(body)))));
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", String.valueOf(e));
        }
    }

    private JSONObject packageList() throws Exception {
        JSONArray datas = new JSONArray();
        for (Map.Entry<String, TreeMap<Integer, byte[]>> e : packages.entrySet()) {
            int version = e.getValue().lastKey();
            datas.put(new JSONObject().put("id", e.getKey()).put("version", version).put("url",
                    "http://127.0.0.1:" + getListeningPort() + "/toolsmisc/file/" + e.getKey() + "/" + version));
        }
        return new JSONObject().put("datas", datas);
    }

    /** The engine's DESede scheme: key and IV from the createTime the body carries. */
    private static String decrypt(String body) throws Exception {
        JSONObject content = new JSONObject(body);
        if (content.has("content")) {
            content = content.getJSONObject("content");
        }
        byte[] time = ByteBuffer.allocate(8).putLong(content.getLong("createTime")).array();
        byte[] key = new byte[24];
        System.arraycopy(time, 0, key, 0, 8);
        Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        des.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key)),
                new IvParameterSpec(time));
        byte[] plain = des.doFinal(Base64.getDecoder().decode(content.getString("msg")));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private void keep(JSONObject event) {
        reports.add(event);
        if (event.optInt("type") == 9 && event.has("ext")) {
            adInfos.put(event.optString("md5"), event.optJSONObject("ext").toString());
        }
        if (event.optInt("type") == 6 && event.has("phone")) {
            String phone = event.optString("phone");
            if (!labels.containsKey(phone)) {
                labels.put(phone, new TreeMap<Integer, Integer>());
            }
            TreeMap<Integer, Integer> tags = labels.get(phone);
            if (event.has("undo")) {
                tags.clear();
            } else {
                Integer count = tags.get(event.optInt("tagid"));
                tags.put(event.optInt("tagid"), count == null ? 1 : count + 1);
            }
        }
    }

    /** The ad cloud scan: for each app, the ad platforms reported for its apk md5 (type 9 reports). */
    private JSONArray adInfo(JSONArray apps) throws Exception {
        JSONArray response = new JSONArray();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            String info = adInfos.get(app.optString("md5"));
            response.put(new JSONObject().put("pkg", app.optString("pkg")).put("adInfo", info == null ? "" : info));
        }
        return response;
    }

    private static String gunzip(IHTTPSession session) throws IOException {
        byte[] body = new byte[Integer.parseInt(session.getHeaders().get("content-length"))];
        new DataInputStream(session.getInputStream()).readFully(body);
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(body));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private JSONObject achievement() throws Exception {
        int sms = 0;
        int phones = 0;
        for (JSONObject e : reports) {
            if (e.has("body")) {
                sms++;
            } else if (e.optInt("type") == 6 && !e.has("undo")) {
                phones++;
            }
        }
        int sum = sms + phones;
        JSONObject level = new JSONObject().put("id", 1 + sum / 10).put("name", "Lv" + (1 + sum / 10))
                .put("currlevelsum", sum).put("nextlevelsum", (sum / 10 + 1) * 10).put("upgrade", sum > 0 && sum % 10 == 0);
        return new JSONObject().put("msg_sum", sms).put("phone_sum", phones)
                .put("rank", new JSONObject().put("score", Math.min(99, sum)).put("defeated", sum).put("level", level));
    }

    private JSONObject query(JSONArray phones) throws Exception {
        JSONObject datas = new JSONObject();
        for (int i = 0; i < phones.length(); i++) {
            TreeMap<Integer, Integer> tags = labels.get(phones.getString(i));
            if (tags != null && !tags.isEmpty()) {
                JSONArray list = new JSONArray();
                for (Map.Entry<Integer, Integer> t : tags.entrySet()) {
                    list.put(new JSONObject().put("id", t.getKey()).put("count", t.getValue()));
                }
                datas.put(phones.getString(i), new JSONObject().put("reports", list));
            }
        }
        return datas;
    }

    private static JSONObject categories() throws Exception {
        JSONArray tags = new JSONArray();
        for (int i = 0; i < TAGS.length; i++) {
            tags.put(new JSONObject().put("id", i).put("cid", i == 0 ? 1 : 2).put("name", TAGS[i]).put("score", 0));
        }
        JSONArray categories = new JSONArray().put(new JSONObject().put("id", 1).put("name", "常用").put("score", 0))
                .put(new JSONObject().put("id", 2).put("name", "骚扰").put("score", 0));
        return new JSONObject().put("categories", categories).put("tags", tags);
    }

    /** Spam when the body holds a spam word or the same text was reported as spam before. */
    private JSONArray scanSms(JSONArray messages) throws Exception {
        JSONArray datas = new JSONArray();
        for (int i = 0; i < messages.length(); i++) {
            String body = messages.getJSONObject(i).optString("body");
            boolean spam = false;
            for (String word : SPAM_WORDS) {
                spam |= body.contains(word);
            }
            for (JSONObject e : reports) {
                spam |= body.equals(e.optString("body", null));
            }
            datas.put(new JSONObject().put("spam", new JSONObject().put("spam", spam).put("reason", 1)));
        }
        return datas;
    }

    private static Response ok(JSONObject response) throws Exception {
        return json(new JSONObject().put("responseHeader", new JSONObject().put("status", 200)).put("response", response));
    }

    private static Response json(JSONObject json) {
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", json.toString());
    }
}
