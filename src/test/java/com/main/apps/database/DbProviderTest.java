package com.main.apps.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.main.apps.entity.AppInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider's tables through DbContent: the update list (ual) in batches, a folder's (al) order. */
@RunWith(RobolectricTestRunner.class)
public class DbProviderTest {

    @Test
    public void updateListIsWrittenInBatchesAndKeepsIgnoredApps() {
        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
        for (int i = 0; i < 150; i++) {
            AppInfo app = new AppInfo();
            app.packageName = "com.demo.app" + i;
            app.title = "App " + i;
            app.versionCode = i;
            apps.add(app);
        }
        DbContent.UpdateAppInfo.addAppList(apps);
        assertEquals(150, DbContent.UpdateAppInfo.getUpdateCount());

        DbContent.UpdateAppInfo.changeIgnoreState("com.demo.app7", true);
        apps.remove(0);
        DbContent.UpdateAppInfo.addAppList(apps);

        assertEquals(148, DbContent.UpdateAppInfo.getUpdateCount());
        ArrayList<DbContent.UpdateAppInfo> all = DbContent.UpdateAppInfo.getAllUpdateAppList(true);
        assertEquals(149, all.size());
        boolean ignoredKept = false;
        for (DbContent.UpdateAppInfo info : all) {
            ignoredKept |= info.pkg.equals("com.demo.app7") && info.igneoreUpdate;
        }
        assertTrue(ignoredKept);
    }

    @Test
    public void folderAppsKeepTheOrderTheyAreDraggedTo() {
        // the provider's database is a static, kept from earlier tests: the folder starts empty
        DbContent.delete(RuntimeEnvironment.getApplication(), DbContent.AppInfo.CONTENT_URI,
                DbContent.AppInfo.COLUMN_TYPE + " = 75", null);
        for (String pkg : new String[] { "com.demo.a", "com.demo.b", "com.demo.c" }) {
            AppInfo app = new AppInfo();
            app.packageName = pkg;
            app.folderType = 75;
            app.manual = 1;
            DbContent.AppInfo.addAppList(app, 75, false);
        }

        DbContent.AppInfo.sortApp(75, 0, 2);

        ArrayList<DbContent.AppInfo> folder = DbContent.AppInfo.getAppList(75);
        assertEquals(3, folder.size());
        assertEquals("com.demo.b", folder.get(0).pkg);
        assertEquals("com.demo.c", folder.get(1).pkg);
        assertEquals("com.demo.a", folder.get(2).pkg);
    }

    @Test
    public void otaDeleteRemovesOnlyThatPackage() {
        DbContent.OTAAppInfo.addItem("http://ota.example/a.apk", "A", "com.demo.ota.a", 1, 0);
        DbContent.OTAAppInfo.addItem("http://ota.example/b.apk", "B", "com.demo.ota.b", 1, 0);

        DbContent.OTAAppInfo.deleteAppInfo("com.demo.ota.a");
        assertNull(DbContent.OTAAppInfo.getOTAItem("com.demo.ota.a"));
        assertNotNull(DbContent.OTAAppInfo.getOTAItem("com.demo.ota.b"));
    }

    @Test
    public void upgradeFromVersion5CreatesTheTablesOfVersion10() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Field open = DbProvider.class.getDeclaredField("mDatabase");
        open.setAccessible(true);
        try {
            forget(open);
            context.deleteDatabase("MainApps.db");
            SQLiteDatabase old = context.openOrCreateDatabase("MainApps.db", Context.MODE_PRIVATE, null);
            old.execSQL("CREATE TABLE al(_id INTEGER PRIMARY KEY autoincrement, type INTEGER default 1, isDelete INTEGER default 0)");
            old.setVersion(5);
            old.close();

            SQLiteDatabase db = DbProvider.getDatabase(context);
            assertEquals(DbProvider.DATEBASE_VERSION, db.getVersion());
            for (String table : new String[] { DbProvider.DATABASE_TABLE_UPDATE_APP_LIST_CACHE,
                    DbProvider.DATABASE_TABLE_SECONDAD_INFO, DbProvider.DATABASE_TABLE_OTA_APP_LIST }) {
                assertEquals(table, 1, DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' AND name = ?",
                        new String[] { table }));
            }
        } finally {
            forget(open); // later tests get a newly created database
            context.deleteDatabase("MainApps.db");
        }
    }

    private static void forget(Field open) throws Exception {
        if (open.get(null) != null) {
            ((SQLiteDatabase) open.get(null)).close();
        }
        open.set(null, null);
    }
}
