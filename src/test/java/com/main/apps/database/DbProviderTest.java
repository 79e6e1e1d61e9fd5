package com.main.apps.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.main.apps.entity.AppInfo;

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
}
