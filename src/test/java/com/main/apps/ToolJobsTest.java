package com.main.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.main.apps.activity.AboutActivity;
import com.main.apps.activity.AppGridActivity;
import com.main.apps.activity.FeedbackActivity;
import com.main.apps.activity.GameDetailActivity;
import com.main.apps.activity.GameStrategyActivity;
import com.main.apps.activity.MainActivity;
import com.main.apps.activity.MarketAboutActivity;
import com.main.apps.activity.PhoneClearManager;
import com.main.apps.activity.PhoneSpeedUpActivity;
import com.main.apps.activity.SelectAppList;
import com.main.apps.activity.SelfStartManager;
import com.main.apps.activity.SettingActivity;
import com.main.apps.activity.StrategyActivity;
import com.main.apps.activity.StrategyDetailActivity;
import com.main.apps.activity.WebActivity;
import com.main.apps.browser.BrowserActivity;
import com.main.apps.database.DbContent;
import com.main.apps.dialog.UpdateAlertDialog;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.SettingInfo;
import com.main.apps.entity.FolderInfoEntity;
import com.main.apps.fileexplorer.FileExplorer;
import com.main.apps.fileexplorer.FileUtil;
import com.main.apps.fragment.AppGridFragment;
import com.main.apps.fragment.MainPageFragment;
import com.main.apps.fragment.StrategyFragment;
import com.main.apps.service.CommonService;
import com.main.apps.util.Util;
import com.main.apps.view.HorizontalGridView;
import com.main.apps.widget.AppsCommonFolderActivity;
import com.main.apps.widget.FloatWidgetActivity;
import com.main.apps.widget.FloatWidgetManager;
import com.main.apps.widget.HotAppsWidget;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import marketserver.MarketServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** The folder, widget, strategy, browser and tool jobs, each from its own start, against the market server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ToolJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MarketServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = MarketServer.start(0);
        System.setProperty("market.server", mServer.base());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        System.clearProperty("market.server");
        mServer.stop();
    }

    /** Idles the main looper until the condition holds (background threads post their results to it). */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** Builds the screen the app started last. */
    private <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The row view the list shows for a position, clicked through the app's own listeners. */
    private static View row(Adapter adapter, int position, ViewGroup parent) {
        return adapter.getView(position, null, parent);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static PackageInfo install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.requestedPermissions = new String[] { "android.permission.RECEIVE_BOOT_COMPLETED" };
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(pkg, new ColorDrawable());
        return info;
    }

    @Test
    public void folderShortcutShowsTheServersFolderApps() {
        Robolectric.buildActivity(AppsCommonFolderActivity.class).setup();
        AppGridActivity grid = next(AppGridActivity.class);
        GridView apps = (GridView) grid.findViewById(R.id.gridview);
        waitFor(() -> apps.getAdapter().getCount() > 1);
        ArrayList<String> titles = new ArrayList<String>();
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            titles.add(((AppInfo) apps.getAdapter().getItem(i)).title);
        }
        assertTrue(titles.toString(), titles.contains("天天酷跑"));
        assertEquals(grid.getString(R.string.btn_add), titles.get(titles.size() - 1));
        assertEquals(grid.getString(R.string.title_commonlist), text(grid, R.id.tv_title));
        // "+" picks a launcher app for the folder
        assertFalse(hasManualApp(apps));
        int plus = apps.getAdapter().getCount() - 1;
        apps.performItemClick(row(apps.getAdapter(), plus, apps), plus, 0);
        Intent pick = shadowOf(grid).getNextStartedActivityForResult().intent;
        SelectAppList select = Robolectric.buildActivity(SelectAppList.class, pick).setup().get();
        // a cell holds the 48dp icon of its wrap-content frame
        assertTrue(((HorizontalGridView) select.findViewById(R.id.gridview)).itemHeight > Util.dip2px(select, 48));
        waitFor(() -> firstGrid(select.findViewById(R.id.gridview)) != null
                && firstGrid(select.findViewById(R.id.gridview)).getAdapter().getCount() > 0);
        firstGrid(select.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        select.findViewById(R.id.btn_ok).performClick();
        shadowOf(grid).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        waitFor(() -> hasManualApp(apps));
    }

    private static boolean hasManualApp(GridView apps) {
        return IntStream.range(0, apps.getAdapter().getCount()).anyMatch(i -> ((AppInfo) apps.getAdapter().getItem(i)).isManualAddedApp);
    }

    private static GridView firstGrid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView grid = firstGrid(((ViewGroup) view).getChildAt(i));
            if (grid != null) {
                return grid;
            }
        }
        return null;
    }

    @Test
    public void homeWidgetFillsItsFolderAndOpensIt() {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(HotAppsWidget.class, R.layout.layout_widget_common);
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals(app.getString(R.string.title_common), ((TextView) widget.findViewById(R.id.tv_widget_title)).getText());
        waitFor(() -> DbContent.AppInfo.getAppList(75).stream().anyMatch(a -> "com.demo.kupao".equals(a.pkg)));
        widget.findViewById(R.id.layout_view).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AppGridActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(75, opened.getIntExtra("appType", 0));
    }

    @Test
    public void floatingWindowShowsAtTheStartAndOpensTheFolderScreen() {
        // the manager is made once a process: one an earlier test made holds that test's Application
        ReflectionHelpers.setStaticField(FloatWidgetManager.class, "mInstance", null);
        Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Intent service = shadowOf(app).getNextStartedService();
        while (!"g".equals(service.getStringExtra("action"))) {
            service = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(CommonService.class, service).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        waitFor(() -> windows.getViews().size() == 2); // the launcher screen's window, then the floating window
        windows.getViews().get(1).findViewById(R.id.iv_navigate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FloatWidgetActivity folders = next(FloatWidgetActivity.class);
        // a new folder, then its grid
        folders.findViewById(R.id.btn_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.edittext)).setText("Work");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GridView grid = (GridView) folders.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getCount() > 0
                && "Work".equals(((FolderInfoEntity) grid.getAdapter().getItem(grid.getAdapter().getCount() - 1)).title));
        int last = grid.getAdapter().getCount() - 1;
        grid.performItemClick(row(grid.getAdapter(), last, grid), last, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(folders.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof AppGridFragment);
    }

    @Test
    public void strategiesFromGameListToArticle() {
        // the home screen's strategy tab
        AboutActivity host = Robolectric.buildActivity(AboutActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new StrategyFragment()).commit();
        shadowOf(Looper.getMainLooper()).idle();
        ListView kinds = (ListView) host.findViewById(R.id.listview);
        waitFor(() -> kinds.getAdapter() != null && kinds.getAdapter().getCount() > 0);
        row(kinds.getAdapter(), 0, kinds).findViewById(R.id.layout_left).performClick();
        StrategyActivity list = next(StrategyActivity.class);
        ListView games = (ListView) list.findViewById(R.id.listview);
        waitFor(() -> games.getAdapter().getCount() > 1);
        row(games.getAdapter(), 0, games).findViewById(R.id.btn_manager).performClick();
        StrategyDetailActivity detail = next(StrategyDetailActivity.class);
        ListView classes = (ListView) detail.findViewById(R.id.lv_strategy);
        waitFor(() -> classes.getAdapter().getCount() > 0);
        row(classes.getAdapter(), 0, classes).findViewById(R.id.layout_left).performClick();
        GameStrategyActivity strategies = next(GameStrategyActivity.class);
        ListView articles = (ListView) ((ViewGroup) strategies.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> articles.getAdapter() != null && articles.getAdapter().getCount() > 0);
        articles.performItemClick(row(articles.getAdapter(), 0, articles), 0, 0);
        Intent article = shadowOf(app).getNextStartedActivity();
        assertEquals(GameDetailActivity.class.getName(), article.getComponent().getClassName());
        // the game's start button downloads its APK from the server and installs it
        detail.findViewById(R.id.btn_start).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue(new File(install.getData().getPath()).length() > 0);
    }

    @Test
    public void homeGuideOpensTheServersArticle() throws Exception {
        // the market home's first tab
        AboutActivity host = Robolectric.buildActivity(AboutActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MainPageFragment()).commit();
        shadowOf(Looper.getMainLooper()).idle();
        ListView guides = (ListView) host.findViewById(R.id.lv_main);
        row(guides.getAdapter(), 0, guides).findViewById(R.id.layout_left).performClick();
        GameDetailActivity article = next(GameDetailActivity.class);
        String url = shadowOf((android.webkit.WebView) article.findViewById(R.id.webview)).getLastLoadedUrl();
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<title>新手入门</title>"));
    }

    @Test
    public void browserShowsTheServersTabsAndSearches() {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        LinearLayout tabs = (LinearLayout) browser.findViewById(R.id.layout_tab);
        waitFor(() -> tabs.getChildCount() > 0);
        EditText search = (EditText) browser.findViewById(R.id.edit_search_key);
        // typed into, the box has the focus (Robolectric's activity reports only the focus it is told)
        assertTrue(search.requestFocus());
        shadowOf(browser).setCurrentFocus(search);
        search.setText("weather");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        android.webkit.WebView sub = (android.webkit.WebView) browser.findViewById(R.id.subwebview);
        assertTrue(shadowOf(sub).getLastLoadedUrl(), shadowOf(sub).getLastLoadedUrl().endsWith("weather"));
    }

    /** Managed dialogs as Android makes them (Robolectric's activity skips onCreateDialog(int, Bundle)); robolectric.properties. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity mActivity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return Shadow.directlyOn(mActivity, Activity.class, "showDialog", ClassParameter.from(int.class, id),
                    ClassParameter.from(Bundle.class, args));
        }
    }

    @Test
    public void settingsCheckUpdateClearCacheAndFeedback() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = settings.getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
        click(settings, "pref_check_update");
        waitFor(() -> {
            Intent started = shadowOf(app).peekNextStartedActivity();
            return started != null && UpdateAlertDialog.class.getName().equals(started.getComponent().getClassName());
        });
        shadowOf(app).getNextStartedActivity();


        File partial = new File(App.getInstance().getApkCacheDir(), "com.demo.notes.apk.tmp");
        assertTrue(partial.createNewFile());
        click(settings, "pref_clear_cache");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !partial.exists());

        click(settings, "pref_feedback");
        FeedbackActivity feedback = next(FeedbackActivity.class);
        LinearLayout form = (LinearLayout) ((ViewGroup) feedback.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("more games");
        form.getChildAt(2).performClick();
        waitFor(() -> mServer.feedbacks.size() == 1);
        assertEquals("more games", mServer.feedbacks.get(0).getString("opinion"));
    }

    /** A tap on a setting, handed to the screen's own preference listener. */
    private static void click(android.preference.PreferenceActivity settings, String key) {
        android.preference.Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void aboutPagesShowTheDocumentsAndTheVersion() {
        click(Robolectric.buildActivity(SettingActivity.class).setup().get(), "pref_about");
        MarketAboutActivity about = next(MarketAboutActivity.class);
        click(about, "pref_user_experience");
        WebActivity doc = next(WebActivity.class);
        assertEquals("file:///android_asset/user_experience.htm",
                shadowOf((android.webkit.WebView) doc.findViewById(R.id.webview)).getLastLoadedUrl());
        boolean before = SettingInfo.getInstance().userExperience;
        doc.getSupportActionBar().getCustomView().findViewById(R.id.userexperience_switch).performClick();
        assertEquals(!before, SettingInfo.getInstance().userExperience);
        AboutActivity version = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(text(version, R.id.tv_version_code).contains("V1.0"));
    }

    @Test
    public void fileExplorerMakesRenamesCopiesAndDeletes() throws Exception {
        // the card's path as the app read it once a process (an earlier test's card, in a full run)
        File root = new File(FileUtil.SDCARD);
        root.mkdirs();
        File note = new File(root, "note.txt");
        assertTrue(note.createNewFile());
        FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class).setup().get();
        ListView files = (ListView) explorer.findViewById(R.id.listview);
        waitFor(() -> files.getAdapter().getCount() > 0);
        // new folder
        explorer.getSupportActionBar().getCustomView().findViewById(R.id.mkdir_btn).performClick();
        AlertDialog mkdir = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) mkdir.findViewById(R.id.mkdir_foldername)).setText("box");
        mkdir.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> new File(root, "box").isDirectory() && files.getAdapter().getCount() > 1);
        // copy note.txt into box
        select(explorer, files, "note.txt");
        explorer.getSupportActionBar().getCustomView().findViewById(R.id.copy_file).performClick();
        open(files, "box");
        waitFor(() -> !hasRow(files, "note.txt"));
        explorer.getSupportActionBar().getCustomView().findViewById(R.id.paste_btn).performClick();
        waitFor(() -> new File(root, "box/note.txt").exists() && hasRow(files, "note.txt"));
        assertTrue(note.exists());
        // rename the copy, then delete it
        select(explorer, files, "note.txt");
        explorer.getSupportActionBar().getCustomView().findViewById(R.id.rename_file).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.mkdir_foldername)).setText("memo.txt");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> new File(root, "box/memo.txt").exists() && hasRow(files, "memo.txt"));
        select(explorer, files, "memo.txt");
        explorer.getSupportActionBar().getCustomView().findViewById(R.id.delete_file).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !new File(root, "box/memo.txt").exists() && !hasRow(files, "memo.txt"));
        // the folder becomes the APK directory
        explorer.getSupportActionBar().getCustomView().findViewById(R.id.default_dir).performClick();
        open(files, "返回上一级");
        waitFor(() -> hasRow(files, "box"));
        rowNamed(files, "box").findViewById(R.id.item_checkbox).performClick();
        explorer.getSupportActionBar().getCustomView().findViewById(R.id.save_dir).performClick();
        assertEquals(new File(root, "box").getPath(), SettingInfo.getInstance().apkcachedir);
    }

    @Test
    public void copyingAnEmptyFolderOntoItsNamesakeKeepsTheSource() throws Exception {
        File root = new File(FileUtil.SDCARD);
        File album = new File(root, "album");
        assertTrue(album.mkdirs() && new File(root, "shelf/album").mkdirs());
        FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class).setup().get();
        ListView files = (ListView) explorer.findViewById(R.id.listview);
        select(explorer, files, "album");
        explorer.getSupportActionBar().getCustomView().findViewById(R.id.copy_file).performClick();
        open(files, "shelf");
        waitFor(() -> !hasRow(files, "shelf"));
        explorer.getSupportActionBar().getCustomView().findViewById(R.id.paste_btn).performClick();
        Dialog copying = ShadowDialog.getLatestDialog();
        waitFor(() -> !copying.isShowing());
        assertTrue(album.isDirectory());
    }

    private static boolean hasRow(ListView files, String name) {
        return rowNamed(files, name) != null;
    }

    private static View rowNamed(ListView files, String name) {
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            View row = row(files.getAdapter(), i, files);
            if (((TextView) row.findViewById(R.id.item_path)).getText().toString().endsWith(name)) {
                return row;
            }
        }
        return null;
    }

    /** A long press enters the edit mode, the row's box selects the file. */
    private static void select(FileExplorer explorer, ListView files, String name) {
        waitFor(() -> hasRow(files, name));
        rowNamed(files, name).performLongClick();
        rowNamed(files, name).findViewById(R.id.item_checkbox).performClick();
    }

    private static void open(ListView files, String name) {
        waitFor(() -> hasRow(files, name));
        rowNamed(files, name).performClick();
    }

    /** The device's per-process memory, which Robolectric's activity manager does not report. */
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                infos[i].dalvikPrivateDirty = 2048;
            }
            return infos;
        }
    }

    @Test
    @Config(shadows = ProcessMemory.class)
    public void speedUpStopsTheRunningUserApps() {
        install("com.demo.notes", "Notes");
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.demo.notes", 4242, null);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Arrays.asList(process));
        PhoneSpeedUpActivity speedUp = Robolectric.buildActivity(PhoneSpeedUpActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) speedUp.findViewById(R.id.list_app);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals("Notes", ((AppInfo) list.getExpandableListAdapter().getChild(0, 0)).title);
        speedUp.findViewById(R.id.btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.demo.notes", shadowOf(am).getBackgroundPackage());
        assertEquals("释放了2.0MB", text(speedUp, R.id.availableSize));
        assertEquals(View.VISIBLE, speedUp.findViewById(R.id.clear_finish_layout).getVisibility());
    }

    @Test
    public void trashCleanDeletesTheFoundApkThroughTheEngine() throws Exception {
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/old.apk");
        apk.getParentFile().mkdirs();
        java.nio.file.Files.copy(new File("target/market-res.apk").toPath(), apk.toPath());
        PhoneClearManager clear = Robolectric.buildActivity(PhoneClearManager.class).setup().get();
        ExpandableListView list = (ExpandableListView) clear.findViewById(R.id.list_app);
        waitFor(() -> list.getVisibility() == View.VISIBLE
                && clear.getString(R.string.clear_all_btn).equals(text(clear, R.id.btn)));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(list, clear.findViewById(R.id.tasks_view).getParent().getParent().getParent());
        clear.findViewById(R.id.btn).performClick();
        waitFor(() -> clear.getString(R.string.clear_return_home).equals(text(clear, R.id.btn)));
        assertFalse(apk.exists());
    }

    @Test
    public void clearListSortsCachesMoreThan2GbApart() {
        PhoneClearManager clear = Robolectric.buildActivity(PhoneClearManager.class).get();
        AppInfo small = new AppInfo();
        small.cachesize = 1024;
        AppInfo big = new AppInfo();
        big.cachesize = 3L * 1024 * 1024 * 1024;
        ArrayList<AppInfo> caches = new ArrayList<AppInfo>(Arrays.asList(small, big));
        Collections.sort(caches, clear.new SortComparator());
        assertSame(big, caches.get(0));
    }

    @Test
    public void bootStartManagerListsUserAppsAndNeedsRootToDisable() {
        install("com.demo.boot", "Boot Demo");
        SelfStartManager manager = Robolectric.buildActivity(SelfStartManager.class).setup().get();
        ExpandableListView list = (ExpandableListView) manager.findViewById(R.id.list_app);
        waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        AppInfo boot = (AppInfo) list.getExpandableListAdapter().getChild(0, 0);
        assertEquals("Boot Demo", boot.title);
        View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        row.findViewById(R.id.btn_manager).performClick();
        assertEquals(manager.getString(R.string.root_info), ShadowToast.getTextOfLatestToast());
    }
}
