/*
 * Loads app trash rules from the "apptrash" table of a static SQLite handle shared by every
 * instance and turns each row into a two-level tree. Each row's app_cache column holds a JSON
 * array. parseGroup makes a sub group for each entry whose root path exists under one of the
 * search dirs, and fills it with leaf rules parsed from that entry's nested app_cache JSON string.
 * Rows with no surviving sub group are dropped. invalidate marks the shared handle so that the
 * next getDatabase call opens a fresh one.
 */
package garvorio;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.daldato.optimizer.engine.trash.AppTrashItem;
import com.daldato.optimizer.engine.trash.AppTrashItemGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppTrashRuleSet {
    private static final boolean debug = EngineConfig.debugEnabled;
    private Context context;
    private String[] searchDirs;

    /**
     * One cleanable path rule; leaf rules fill cachePath, depth and rootPath, but toTrashItem
     * copies only identity, description, file type and clean suggestion, so those path fields
     * never reach the AppTrashItem.
     */
    public static class AppTrashRule {
        public String appName;
        public int appType;
        public String pkgName;
        public String rootPath;
        public String cachePath;
        public String pathDesp;
        public int fileType;
        public int depth = 0;
        public int cleanSuggest;

        public AppTrashItem toTrashItem() {
            AppTrashItem item = new AppTrashItem();
            item.appType = this.appType;
            item.appName = this.appName;
            item.pkgName = this.pkgName;
            item.pathDesp = this.pathDesp;
            item.fileType = this.fileType;
            item.cleanSuggest = this.cleanSuggest;
            return item;
        }
    }

    /**
     * kind tells the two group levels apart: parseGroup sets 1 on the row-level group, whose items
     * are sub groups, and 2 (also the default) on each sub group, whose items are leaf rules.
     */
    public static class AppTrashGroup extends AppTrashRule {
        public String appCache;
        public int groupId;
        protected ArrayList<AppTrashRule> items = new ArrayList<>();
        public int kind = 2;

        /**
         * Neither AppTrashRule nor AppTrashGroup overrides equals, so contains compares identity:
         * only the very same instance added twice is skipped, while two rules with identical
         * fields are both kept.
         */
        public void addItem(AppTrashRule item) {
            if (!this.items.contains(item)) {
                this.items.add(item);
            }
        }

        /**
         * Returns the live list, not a copy, so callers that add to it change this group.
         */
        public List<AppTrashRule> getItems() {
            return this.items;
        }

        public AppTrashItemGroup toGroupItem() {
            AppTrashItemGroup item = new AppTrashItemGroup();
            item.groupId = this.groupId;
            item.appName = this.appName;
            item.appType = this.appType;
            item.pkgName = this.pkgName;
            return item;
        }

        /**
         * Copies only id, name, root path and package; appType, appCache and items start empty and
         * kind starts at 2, so parseGroup sets the root path and kind on the copy itself and takes
         * appType from the row group for each leaf.
         */
        public AppTrashGroup copyHeader() {
            AppTrashGroup group = new AppTrashGroup();
            group.groupId = this.groupId;
            group.appName = this.appName;
            group.rootPath = this.rootPath;
            group.pkgName = this.pkgName;
            return group;
        }
    }

    /**
     * Keeps the application context rather than the caller's; each search dir is a base that
     * rootExists resolves root paths against.
     */
    public AppTrashRuleSet(Context context, String[] searchDirs) {
        this.context = context.getApplicationContext();
        this.searchDirs = searchDirs;
    }

    /**
     * volatile, so the unlocked first check in getDatabase sees a handle published by another
     * thread.
     */
    private static volatile SQLiteDatabase sharedDatabase;
    private static boolean needReopen = false;

    /**
     * Double-checked: the unlocked test skips the lock on the common path, and the retest under
     * the class lock lets only one thread open the handle. After invalidate, the next call
     * replaces the handle and clears the flag. CacheHelper.ensureInitialized runs on every call,
     * before either test.
     */
    private SQLiteDatabase getDatabase() {
        CacheHelper.ensureInitialized(context);
        if (sharedDatabase == null || needReopen) {
            synchronized (AppTrashRuleSet.class) {
                if (sharedDatabase == null || needReopen) {
                    sharedDatabase = new CacheHelper(context).getWritableDatabase();
                    needReopen = false;
                }
            }
        }
        return sharedDatabase;
    }

    public static void invalidate() {
        synchronized (AppTrashRuleSet.class) {
            needReopen = true;
        }
    }

    /**
     * Rows come back in ascending _id order; a database error yields an empty list, and rows whose
     * JSON fails to parse or whose roots all fail are skipped.
     */
    public List<AppTrashGroup> getAllGroups() {
        List<AppTrashGroup> list = new ArrayList<>();
        String[] projection = new String[]{
                "_id", "app_name", "app_type", "package", "root_path", "app_cache"};
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getDatabase();
            cursor = database.query("apptrash", projection, null, null, null, null,
                    "_id asc");
            // Forces the query to execute inside the try, so a database error is caught here
            // instead of surfacing later from moveToNext.
            cursor.getCount();
        } catch (SQLException e) {
            if (debug) {
                YhdsLog.errorWithException("AppTrashDbTable", "database io error! ", e);
            }
            return list;
        }
        while (cursor.moveToNext()) {
            AppTrashGroup group = new AppTrashGroup();
            group.groupId = cursor.getInt(0);
            group.appName = cursor.getString(1);
            group.appType = cursor.getInt(2);
            group.pkgName = cursor.getString(3);
            group.rootPath = cursor.getString(4);
            group.appCache = cursor.getString(5);
            // A JSON error affects only this row; the loop goes on to the next one.
            try {
                group = parseGroup(group);
                if (group != null) {
                    list.add(group);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Matches the keyword as a substring of package or app_cache. For example, "com.foo" becomes
     * "%com.foo%". Any % or _ inside the keyword also acts as a LIKE wildcard, and limit 0,1 caps
     * the result at one group.
     */
    public List<AppTrashGroup> searchGroups(String keyword) {
        List<AppTrashGroup> list = new ArrayList<>();
        String[] fields = new String[]{
                "_id", "app_name", "app_type", "package", "root_path", "app_cache"};
        Cursor cursor = null;
        // Joins the projection into "_id,app_name,app_type,package,root_path,app_cache"; the
        // trailing comma is removed afterwards.
        StringBuilder fieldsBuilder = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            fieldsBuilder.append(fields[i] + ",");
        }
        fieldsBuilder.deleteCharAt(fieldsBuilder.length() - 1);
        // keyword is bound as an argument instead of being written into the sql text
        String query = String.format("select %s from %s where %s like ? or %s like ? limit 0,1;",
                fieldsBuilder.toString(), "apptrash", "package", "app_cache");
        String pattern = "%" + keyword + "%";
        if (debug) {
            YhdsLog.debug("AppTrashDbTable", "raw query, sql = " + query);
        }
        try {
            SQLiteDatabase database = getDatabase();
            cursor = database.rawQuery(query, new String[]{pattern, pattern});
            cursor.getCount();
        } catch (SQLException e) {
            if (debug) {
                YhdsLog.errorWithException("AppTrashDbTable", "database io error! ", e);
            }
            return list;
        }
        while (cursor.moveToNext()) {
            AppTrashGroup group = new AppTrashGroup();
            group.groupId = cursor.getInt(0);
            group.appName = cursor.getString(1);
            group.appType = cursor.getInt(2);
            group.pkgName = cursor.getString(3);
            group.rootPath = cursor.getString(4);
            group.appCache = cursor.getString(5);
            try {
                group = parseGroup(group);
                if (group != null) {
                    list.add(group);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return list;
    }

    // Builds one sub group per root path that exists under a search dir; null when none exists.
    private AppTrashGroup parseGroup(AppTrashGroup originalGroup) throws JSONException {
        // The row group itself becomes the output, so its items list collects sub groups, not leaf
        // rules.
        originalGroup.kind = 1;
        AppTrashGroup outputGroup = originalGroup;
        JSONArray groupArray = new JSONArray(originalGroup.appCache);
        for (int index = 0; index < groupArray.length(); index++) {
            JSONObject groupObj = groupArray.getJSONObject(index);
            String rootPath = groupObj.getString("root_path");
            // An entry with an empty root_path inherits the row's root_path.
            if (TextUtils.isEmpty(rootPath)) {
                rootPath = outputGroup.rootPath;
            }
            // An entry whose root is missing under every search dir is dropped together with all
            // its leaf rules.
            if (rootExists(rootPath)) {
                AppTrashGroup subGroup = outputGroup.copyHeader();
                subGroup.rootPath = rootPath;
                subGroup.kind = 2;
                // The nested app_cache value is a JSON string, so it is parsed a second time.
                JSONArray itemArray = new JSONArray(groupObj.getString("app_cache"));
                for (int i2 = 0; i2 < itemArray.length(); i2++) {
                    JSONObject itemObj = itemArray.getJSONObject(i2);
                    AppTrashRule item = new AppTrashRule();
                    item.fileType = itemObj.getInt("file_type");
                    item.cachePath = itemObj.getString("cache_path");
                    item.pathDesp = itemObj.getString("path_desp");
                    item.depth = itemObj.getInt("depth");
                    item.cleanSuggest = itemObj.getInt("clean_suggest");
                    item.rootPath = subGroup.rootPath;
                    item.appType = outputGroup.appType;
                    item.appName = outputGroup.appName;
                    String localPkg = itemObj.getString("package");
                    // A leaf keeps its own package only when it differs from the group's. For
                    // example, group "a.b" with leaf "a.c" keeps "a.c", while an empty or equal
                    // value takes "a.b".
                    if (TextUtils.isEmpty(localPkg) || subGroup.pkgName.equals(localPkg)) {
                        item.pkgName = subGroup.pkgName;
                    } else {
                        item.pkgName = localPkg;
                    }
                    subGroup.addItem(item);
                }
                outputGroup.addItem(subGroup);
            }
        }
        // Returns null when no entry's root existed; both callers treat null as "skip this row".
        if (outputGroup.getItems().size() <= 0) {
            return null;
        }
        if (debug) {
            YhdsLog.debug("AppTrashDbTable", "parse TrashItemGroup: groupId = " + outputGroup.groupId);
        }
        return outputGroup;
    }

    /**
     * Returns true at the first search dir containing dir/rootPath, and false when none does or
     * searchDirs is empty.
     */
    private boolean rootExists(String rootPath) {
        boolean exists = false;
        for (String dir : this.searchDirs) {
            if (new File(dir, rootPath).exists()) {
                return true;
            }
        }
        return exists;
    }
}
