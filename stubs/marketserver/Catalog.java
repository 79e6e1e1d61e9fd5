/*
 * Stand-in for the market server's data (part of the replacement server, see MarketServer): a small catalogue of
 * apps whose APK files and images are under data/, with its categories, subjects, courses, hot words, ads and game
 * strategies, written as JSON with the keys the app's entity parsers read.
 */
package marketserver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Catalog {

    static final int APPS_ROOT = 27;
    static final int GAMES_ROOT = 28;

    static class App {
        final long id, category;
        final String pkg, file, title, versionName, author, description;
        final int versionCode, gamecode, star, priority;

        App(long id, String pkg, String file, String title, int versionCode, String versionName, long category,
                int gamecode, int star, int priority, String author, String description) {
            this.id = id;
            this.pkg = pkg;
            this.file = file;
            this.title = title;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.category = category;
            this.gamecode = gamecode;
            this.star = star;
            this.priority = priority;
            this.author = author;
            this.description = description;
        }
    }

    /** the market app's own latest version, for the self-update check */
    static final App SELF = new App(1000, "com.apple.gl.knifetower", "market", "应用市场", 2, "1.1", 0, 0, 8, 0,
            "Market", "修复已知问题，下载更稳定");

    static final List<App> APPS = List.of(
            new App(1001, "com.demo.notes", "notes", "便签", 3, "1.3", 101, 0, 8, 0x1000, "Demo Studio", "记事与待办清单"),
            new App(1002, "com.demo.flashlight", "flashlight", "手电筒", 5, "2.0", 101, 0, 6, 0x10, "Light Lab", "一键开关闪光灯"),
            new App(1003, "com.demo.player", "player", "视频播放器", 12, "3.1", 102, 0, 9, 0x800, "Media Co", "本地与在线视频播放"),
            new App(1004, "com.demo.kupao", "tiantiankupao", "天天酷跑", 8, "1.8", 201, 1, 9, 0x80, "Run Games", "跑酷闯关游戏"),
            new App(1005, "com.demo.puzzle", "puzzle", "消消乐", 4, "1.4", 201, 2, 7, 0x20, "Puzzle Inc", "三消益智游戏"),
            new App(1006, "com.demo.legend", "legend", "传奇世界", 21, "2.1", 202, 3, 8, 0x400, "Legend Ltd", "经典角色扮演网游"));

    /** categories: id, parent (27 apps, 28 games), title */
    static final Object[][] CATEGORIES = { { 101L, APPS_ROOT, "工具" }, { 102L, APPS_ROOT, "影音" },
            { 201L, GAMES_ROOT, "休闲" }, { 202L, GAMES_ROOT, "角色扮演" } };

    /** subjects: id, p (9 banner, 8 subject), title, visible type, children */
    static final Object[][] SUBJECTS = { { 301L, 9, "精品推荐", 2, new long[] { 302, 303 } },
            { 302L, 8, "装机必备", 3, new long[] { 1001, 1002, 1003 } },
            { 303L, 8, "热门游戏", 3, new long[] { 1004, 1005, 1006 } },
            { 304L, 8, "游戏教程", 7, new long[] { 401 } } };

    /** course groups: id, courses; courses: id, app, title */
    static final long[][] COURSE_GROUPS = { { 401, 411, 412 } };
    static final Object[][] COURSES = { { 411L, 1004L, "酷跑新手入门" }, { 412L, 1006L, "传奇世界升级攻略" } };

    /** the lists behind the market tabs (l&id=): 60 game picks, 62 game ranking */
    static final long[][] TABS = { { 60, 301, 303, 304, 1004, 1005, 1006 }, { 62, 1004, 1006, 1005 } };

    /** hot words: word, type (0 opens the app's detail), app id */
    static final Object[][] HOT_WORDS = { { "天天酷跑", 0, 1004L }, { "播放器", 1, 0L }, { "消消乐", 0, 1005L },
            { "便签", 1, 0L }, { "传奇", 1, 0L }, { "手电筒", 0, 1002L } };

    /** ads: id, title, app id (0: a list; a second ad downloads its app) */
    static final Object[][] SCREEN_ADS = { { 501L, "天天酷跑", 1004L } };
    static final Object[][] SECOND_ADS = { { 601L, "手电筒", 1002L } };

    static final String[] FOLDER_APPS = { "com.demo.kupao", "com.demo.puzzle", "com.demo.legend", "com.demo.player" };

    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<String, byte[]>();

    static final String[] RAIDER_CLASSES = { "新手入门", "高分技巧" };

    /** the market home's guide articles (the app's assets/data.json), strategy ids 1..4 */
    static final String[] GUIDES = { "新手入门", "角色介绍", "宠物坐骑", "高分技巧" };

    static App app(long id) {
        for (App a : APPS) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    static App app(String pkg) {
        for (App a : APPS) {
            if (a.pkg.equals(pkg)) {
                return a;
            }
        }
        return null;
    }

    static App game(int gamecode) {
        for (App a : APPS) {
            if (a.gamecode == gamecode && gamecode > 0) {
                return a;
            }
        }
        return null;
    }

    static Object[] row(Object[][] table, long id) {
        for (Object[] r : table) {
            if ((Long) r[0] == id) {
                return r;
            }
        }
        return null;
    }

    static String img(String base, String name) {
        return base + "/dl.example/img/" + name + ".png";
    }

    static String apkUrl(String base, App a) {
        return base + "/dl.example/apk/" + a.file + ".apk";
    }

    /** a file under data/ (apk/NAME.apk, img/NAME.png), null when there is none */
    static byte[] file(String path) {
        return FILES.computeIfAbsent(path, p -> {
            try (InputStream in = Catalog.class.getResourceAsStream("data/" + p)) {
                return in == null ? null : in.readAllBytes();
            } catch (IOException e) {
                return null;
            }
        });
    }

    static JSONObject app(String base, App a) throws JSONException {
        return new JSONObject().put("p", 1).put("a7", a.id).put("af", a.pkg).put("ae", a.title).put("ac", a.versionCode)
                .put("ab", a.versionName).put("aa", apkUrl(base, a)).put("am", file("apk/" + a.file + ".apk").length).put("ah", img(base, "icon"))
                .put("ak", "0") // the APKs are unsigned: no META-INF/*.SF, crc 0
                .put("an", a.priority).put("aj", a.author).put("ag", a.star).put("ao", a.description)
                .put("b0", a.id).put("e", categoryTitle(a.category)).put("cg", 0);
    }

    static JSONObject detail(String base, App a) throws JSONException {
        JSONObject shot = new JSONObject().put("b3", img(base, "shot")).put("b4", img(base, "shot"));
        return app(base, a).put("aq", a.description).put("z", a.title + " " + a.versionName).put("ai", 1)
                .put("bf", 1).put("c0", 0).put("c1", 0).put("c2", 1).put("av", new JSONArray().put(shot).put(shot));
    }

    static String categoryTitle(long id) {
        Object[] r = row(CATEGORIES, id);
        return r == null ? "" : (String) r[2];
    }

    /** an app, subject or course group by its id, as the list parser reads it */
    static JSONObject entity(String base, long id) throws JSONException {
        App a = app(id);
        if (a != null) {
            return app(base, a);
        }
        Object[] s = row(SUBJECTS, id);
        if (s != null) {
            long[] children = (long[]) s[4];
            JSONArray b = new JSONArray();
            for (long child : children) {
                b.put(entity(base, child));
            }
            return new JSONObject().put("i", id).put("p", s[1]).put("ap", s[2]).put("at", img(base, "banner"))
                    .put("aq", s[2]).put("ar", s[3]).put("b5", children.length).put("l", "").put("c6", 0)
                    .put("au", "").put("cd", 1).put("b", b);
        }
        for (long[] g : COURSE_GROUPS) {
            if (g[0] == id) {
                JSONArray b = new JSONArray();
                for (int i = 1; i < g.length; i++) {
                    b.put(course(base, row(COURSES, g[i])));
                }
                return new JSONObject().put("p", 21).put("a5", 1700000000000L).put("b", b);
            }
        }
        return null;
    }

    static JSONObject course(String base, Object[] c) throws JSONException {
        App a = app((Long) c[1]);
        return new JSONObject().put("i", c[0]).put("k", c[2]).put("b0", a.id).put("a6", c[2] + "：" + a.description)
                .put("a5", 1700000000000L).put("j", img(base, "icon")).put("ax", img(base, "banner"))
                .put("ae", a.title);
    }

    /** the entries of a list id: a tab, a subject's children, a category's apps, else every app */
    static List<Long> entries(long id) {
        List<Long> list = new ArrayList<Long>();
        for (long[] tab : TABS) {
            if (tab[0] == id) {
                for (int i = 1; i < tab.length; i++) {
                    list.add(tab[i]);
                }
                return list;
            }
        }
        Object[] s = row(SUBJECTS, id);
        if (s != null) {
            for (long child : (long[]) s[4]) {
                list.add(child);
            }
            return list;
        }
        for (App a : APPS) {
            if (a.category == id || row(CATEGORIES, id) == null) {
                list.add(a.id);
            }
        }
        return list;
    }

    /** apps whose title, package, author, category or description holds the key */
    static List<App> search(String key) {
        String k = key.toLowerCase(Locale.ROOT);
        List<App> list = new ArrayList<App>();
        for (App a : APPS) {
            String text = (a.title + " " + a.pkg + " " + a.author + " " + categoryTitle(a.category) + " "
                    + a.description).toLowerCase(Locale.ROOT);
            if (!k.isEmpty() && text.contains(k)) {
                list.add(a);
            }
        }
        return list;
    }

    /** apps of the same kind (apps or games) as the given one */
    static List<App> related(long id) {
        List<App> list = new ArrayList<App>();
        App app = app(id);
        for (App a : APPS) {
            if (app != null && a != app && row(CATEGORIES, a.category)[1].equals(row(CATEGORIES, app.category)[1])) {
                list.add(a);
            }
        }
        return list;
    }

    static <T> List<T> page(List<T> list, int pageIndex, int pageSize) {
        int from = Math.max(0, (pageIndex - 1) * pageSize);
        return from >= list.size() ? Collections.<T>emptyList()
                : list.subList(from, Math.min(list.size(), from + pageSize));
    }
}
