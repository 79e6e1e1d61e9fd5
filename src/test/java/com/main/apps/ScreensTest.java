package com.main.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.main.apps.activity.AboutActivity;
import com.main.apps.activity.AppDetailActivity;
import com.main.apps.activity.AppGridActivity;
import com.main.apps.activity.CommentActivity;
import com.main.apps.activity.CommonListActivity;
import com.main.apps.activity.FeedbackActivity;
import com.main.apps.activity.GameDetailActivity;
import com.main.apps.activity.GameStrategyActivity;
import com.main.apps.activity.ImagePreview;
import com.main.apps.activity.ManagerActivity;
import com.main.apps.activity.MarketActivity;
import com.main.apps.activity.PhoneSpeedUpActivity;
import com.main.apps.activity.MarketAboutActivity;
import com.main.apps.activity.ScreenAdActivity;
import com.main.apps.activity.SearchActivity;
import com.main.apps.activity.SecondAdActivity;
import com.main.apps.activity.SelectAppList;
import com.main.apps.activity.SettingActivity;
import com.main.apps.activity.StrategyActivity;
import com.main.apps.activity.StrategyDetailActivity;
import com.main.apps.activity.UninstallManagerActivity;
import com.main.apps.activity.WebActivity;
import com.main.apps.database.DbContent;
import com.main.apps.dialog.SignaDelDialog;
import com.main.apps.dialog.UpdateAlertDialog;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.BaseEntity;
import com.main.apps.entity.DownloadTask;
import com.main.apps.entity.ScreenAdInfo;
import com.main.apps.entity.ScreenShot;
import com.main.apps.fileexplorer.FileExplorer;
import com.main.apps.widget.FloatWidgetActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each screen opens without error from the Intent the app sends to it (or the launcher's, for its own icons). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A screen of the app that starts the next one, where the app starts it from an activity. */
    private Activity caller() {
        return Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    /**
     * DbProvider keeps one database per process (a static), which Robolectric keeps from test to test: the folder
     * apps the screens sort in (the folder window sorts every folder) are removed once their AsyncTasks are done.
     */
    @After
    public void clearFolderApps() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        for (int i = 0; i < 200 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        app.getContentResolver().delete(DbContent.AppInfo.CONTENT_URI, null, null);
    }

    /** Builds the screen from the last Intent the app started and checks it is up. */
    private Activity opened(Class<? extends Activity> expected) {
        return open(expected, true);
    }

    private Activity open(Class<? extends Activity> expected, boolean staysOpen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(expected, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(staysOpen, !activity.isFinishing());
        return activity;
    }

    /** Opens a screen the way the launcher does, through its own LAUNCHER entry in the manifest. */
    private Activity launched(String className, boolean staysOpen) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(className)) {
                app.startActivity(main.setClassName(app, className).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        try {
            return open(Class.forName(className).asSubclass(Activity.class), staysOpen);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static AppInfo app(long id) {
        AppInfo info = new AppInfo();
        info.sId = id;
        info.title = "Demo";
        info.packageName = "com.demo.app";
        return info;
    }

    @Test
    public void marketSideMenu() throws InterruptedException {
        DownloadTask task = DownloadTask.convert(app(3));
        task.type = DownloadTask.TYPE_MARKET;
        task.state = DownloadTask.STATE_PAUSE;
        DownloadTask.addDownloadTask(app, task);
        MarketActivity.actionMarketActivity(caller(), false);
        MarketActivity market = (MarketActivity) opened(MarketActivity.class);
        SlidingMenu menu = market.getSlidingMenu();
        TextView unfinished = (TextView) menu.getMenu().findViewById(R.id.tv_downloading_count);
        for (int i = 0; i < 100 && unfinished.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.show_unfinish_count, "1"), unfinished.getText().toString());
        market.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(menu.getMenu().isShown());
        menu.getMenu().findViewById(R.id.ll_about).performClick();
        opened(AboutActivity.class);
        market.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(menu.getMenu().isShown());
    }

    @Test
    public void appDetailAndComment() {
        AppDetailActivity.actionAppDetailActivity(app, 0, app(1));
        Activity detail = opened(AppDetailActivity.class);
        CommentActivity.actionCommentForResult(detail, 0, app(1));
        opened(CommentActivity.class);
    }

    @Test
    public void appDetailCourseTab() {
        AppDetailActivity.actionAppDetailActivity(app, 0, app(1), 1);
        opened(AppDetailActivity.class);
    }

    @Test
    public void commonLists() {
        BaseEntity subject = new BaseEntity();
        subject.sId = 9;
        subject.title = "Top";
        for (long type : new long[] { -5, -4, -9 }) {
            CommonListActivity.actionCommonListActivity(app, "Top", 0, type, subject);
            opened(CommonListActivity.class);
        }
    }

    @Test
    public void imagePreview() {
        ScreenShot shot = new ScreenShot();
        shot.bigImage = "http://img.example/1.jpg";
        ArrayList<ScreenShot> shots = new ArrayList<ScreenShot>();
        shots.add(shot);
        ImagePreview.actionImagePreview(caller(), 1, shots, 0);
        opened(ImagePreview.class);
    }

    @Test
    public void aboutFeedbackSettings() {
        Activity caller = caller();
        AboutActivity.actionAboutActivity(caller);
        opened(AboutActivity.class);
        FeedbackActivity.actionFeedbackActivityForResult(caller, 0);
        opened(FeedbackActivity.class);
        SettingActivity.actionSetting(caller);
        opened(SettingActivity.class);
        MarketAboutActivity.actionAbout(caller);
        opened(MarketAboutActivity.class);
        WebActivity.actionWebActivity(caller, "relief", "file:///android_asset/relief.htm", 0);
        opened(WebActivity.class);
    }

    @Test
    public void strategies() {
        StrategyActivity.actionAppDetailActivity(caller(), "Game");
        opened(StrategyActivity.class);
        StrategyDetailActivity.actionStrategyDetailActivity(caller(), 7, "Game", "http://dl.example/g.apk", "com.demo.game");
        opened(StrategyDetailActivity.class);
        GameStrategyActivity.actionAppDetailActivity(app, 3, "Guides");
        opened(GameStrategyActivity.class);
        GameDetailActivity.actionAppDetailActivity(caller(), "11", "Guide");
        opened(GameDetailActivity.class);
    }

    @Test
    public void searchAndManagers() {
        Activity caller = caller();
        SearchActivity.actionSearchActivity(caller, null);
        opened(SearchActivity.class);
        ManagerActivity.actionManagerActivity(caller, 0, false, false);
        opened(ManagerActivity.class);
        UninstallManagerActivity.actionUninstallManager(caller);
        opened(UninstallManagerActivity.class);
        FileExplorer.actionFileExplorer(caller);
        opened(FileExplorer.class);
    }

    @Test
    public void folderGridAndAppPicker() {
        AppGridActivity.actionAppGridActivity(app, 73, "Games");
        FragmentActivity grid = (FragmentActivity) opened(AppGridActivity.class);
        SelectAppList.actionSelectAppList(grid.getSupportFragmentManager().getFragments().get(0), 73);
        opened(SelectAppList.class);
        FloatWidgetActivity.actionFloatWidgetActivity(caller());
        opened(FloatWidgetActivity.class);
    }

    @Test
    public void adsAndDialogs() {
        Activity caller = caller();
        ScreenAdInfo ad = new ScreenAdInfo();
        ad.adImageUrl = "http://img.example/ad.jpg";
        ScreenAdActivity.actionScreenAd(caller, ad);
        opened(ScreenAdActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("dlurl", "http://dl.example/a.apk");
        bundle.putString("imageurl", "http://img.example/ad2.jpg");
        bundle.putString("title", "Ad");
        bundle.putLong("appid", 5);
        SecondAdActivity.actionSecondAdActivity(caller, bundle);
        opened(SecondAdActivity.class);
        UpdateAlertDialog.actionUpdateAlertDialog(app, "fixes", "http://dl.example/self.apk", "2.0", 2);
        opened(UpdateAlertDialog.class);
        SignaDelDialog.actionSignaDelDialog(app, "com.demo.app");
        opened(SignaDelDialog.class);
    }

    @Test
    public void launcherEntries() {
        Activity clear = launched("com.main.apps.activity.PhoneClearManager", true);
        clear.findViewById(R.id.clear_finish_layout).performClick();
        opened(PhoneSpeedUpActivity.class);
        launched("com.main.apps.activity.SelfStartManager", true);
        launched("com.main.apps.browser.BrowserActivity", true);
        launched("com.main.apps.widget.AppsCommonFolderActivity", false);
        opened(AppGridActivity.class);
        launched("com.main.apps.widget.HotGamesFolderActivity", false);
        opened(AppGridActivity.class);
    }
}
