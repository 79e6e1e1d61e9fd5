package com.main.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.main.apps.activity.AppDetailActivity;
import com.main.apps.activity.CommentActivity;
import com.main.apps.activity.CommonListActivity;
import com.main.apps.activity.ImagePreview;
import com.main.apps.activity.MainActivity;
import com.main.apps.activity.MarketActivity;
import com.main.apps.activity.SearchActivity;
import com.main.apps.activity.SecondAdActivity;
import com.main.apps.download.DownloadTaskManager;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.DownloadTask;
import com.main.apps.net.HttpController;
import com.main.apps.service.CommonService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import marketserver.MarketServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The market jobs from their own start against the replacement server on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public class MarketJobsTest {
    static MarketServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        drainTasks();
        server = MarketServer.start(0);
        System.setProperty("market.server", server.base());
    }

    @After
    public void tearDown() throws Exception {
        drainTasks(); // while this test's app and server still answer
        System.clearProperty("market.server");
        server.stop();
    }

    /**
     * Waits for the tasks a test left in the app's task queue (the statistics upload pauses between posts) and for
     * the download worker, then drops the download list and the screens listening to the downloads: DbProvider's
     * database and the DownloadTaskManager are kept per process, from test to test.
     */
    static void drainTasks() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(30, TimeUnit.SECONDS);
        DownloadTaskManager downloads = DownloadTaskManager.getInstance();
        await(ReflectionHelpers.<ExecutorService>getField(downloads, "mWorker").submit(() -> { })::isDone);
        RuntimeEnvironment.getApplication().getContentResolver().delete(DownloadTask.CONTENT_URI, null, null);
        ReflectionHelpers.<List<?>>getField(downloads, "mListeners").clear();
    }

    /** Runs the main looper until the condition holds (the app's requests run on its own threads). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) { // the clock keeps pace with the app's threads
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue(done.getAsBoolean());
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    static <T extends View> void collect(View view, Class<T> type, List<View> out) {
        if (type.isInstance(view)) {
            out.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** the view showing exactly this text */
    static View find(View view, String text) {
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || text.equals(String.valueOf(((TextView) view).getHint())))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    static void click(View root, String text) {
        View view = find(root, text);
        while (!view.hasOnClickListeners()) { // the text of a button made of views
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the last Intent the app started for this activity (null: for another app) */
    static Intent started(Class<?> expected) {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
            if (expected == null ? intent.getComponent() == null
                    : intent.getComponent() != null && expected.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + expected);
    }

    static <T extends Activity> T next(Class<T> expected) {
        return Robolectric.buildActivity(expected, started(expected)).setup().get();
    }

    @Test
    public void deepLinkOpensAppDetailWithScreenshotsAndRelatedApps() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mainapps://open?w=a&id=1004&t=kupao"));
        Robolectric.buildActivity(MainActivity.class, link).setup();
        AppDetailActivity detail = next(AppDetailActivity.class);
        await(() -> texts(detail).contains("相关应用"));
        assertTrue(texts(detail), texts(detail).contains("天天酷跑  1.8"));

        List<View> shots = new ArrayList<>();
        collect(detail.getWindow().getDecorView(), ImageView.class, shots);
        shots.removeIf(v -> v.getTag() == null);
        assertEquals(2, shots.size());
        shots.get(1).performClick();
        assertEquals(1, started(ImagePreview.class).getIntExtra("position", -1));

        Uri subject = Uri.parse("mainapps://open?w=s&id=302&t=" + Uri.encode("装机必备"));
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, subject)).setup();
        CommonListActivity list = next(CommonListActivity.class);
        await(() -> texts(list).contains("视频播放器"));
    }

    @Test
    public void commentIsPostedAndListedWithItsScore() throws Exception {
        AppInfo app = new AppInfo();
        app.sId = 1005;
        app.title = "消消乐";
        AppDetailActivity.actionAppDetailActivity(RuntimeEnvironment.getApplication(), 0, app, AppDetailActivity.TAB_DISCUSS);
        AppDetailActivity detail = next(AppDetailActivity.class);
        await(() -> texts(detail).contains("共0人评分"));
        click(detail, "写评论");
        Intent write = started(CommentActivity.class);
        CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, write).setup().get();
        View form = comment.getWindow().getDecorView();
        ((TextView) find(form, "昵称")).setText("小明");
        ((TextView) find(form, "标题")).setText("好玩");
        ((TextView) find(form, "评论内容")).setText("停不下来");
        click(comment, "提交");
        await(comment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(comment).getResultCode());

        shadowOf(detail).receiveResult(write, Activity.RESULT_OK, null);
        await(() -> texts(detail).contains("停不下来"));
        assertTrue(texts(detail), texts(detail).contains("共1人评分  5星:1"));
        assertTrue(texts(detail), texts(detail).contains("小明  5星"));
    }

    @Test
    public void marketHomeShowsTheGameTabsListsFromTheServer() throws Exception {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MarketActivity market = next(MarketActivity.class);
        market.findViewById(R.id.tab_game).performClick();
        await(() -> texts(market).contains("传奇世界"));
        click(market, "会玩");
        await(() -> texts(market).contains("热门游戏"));
        market.findViewById(R.id.tab_book).performClick();
        await(() -> texts(market).contains("小说"));
    }

    @Test
    public void searchOffersHotWordsAndCompletesTheTypedWord() throws Exception {
        Robolectric.buildActivity(MarketActivity.class).setup().get().findViewById(R.id.iv_search).performClick();
        SearchActivity search = next(SearchActivity.class);
        await(() -> texts(search).contains("播放器"));
        EditText key = (EditText) search.getSupportActionBar().getCustomView().findViewById(R.id.edit_search_key);
        key.setText("酷");
        ListView prompts = (ListView) search.findViewById(R.id.list_key);
        await(() -> prompts.getVisibility() == View.VISIBLE && prompts.getAdapter().getCount() > 0);
        assertEquals("天天酷跑", prompts.getAdapter().getItem(0));
        shadowOf(prompts).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        View results = search.getSupportFragmentManager().findFragmentByTag("AppListFragment").getView();
        await(() -> texts(results).contains("天天酷跑"));
    }

    /** a user app on the phone */
    static void install(Context app, String pkg, String label, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable());
    }

    /** runs the IntentService an Intent starts, as the system would */
    static void run(Intent intent) {
        Robolectric.buildIntentService(CommonService.class, intent).create().handleIntent();
    }

    @Test
    public void pushMessageIsNotifiedAndItsClickOpensTheAppDetail() throws Exception {
        Intent push = new Intent("com.huawei.android.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("device_token", "t".getBytes())
                .putExtra("msg_data", "{id:7,type:3,title:'天天酷跑',content:'新版本',data:'1004'}".getBytes());
        app.sendBroadcast(push);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("天天酷跑", String.valueOf(shown.tickerText));

        run(shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals(1004, started(AppDetailActivity.class).<AppInfo>getParcelableExtra("appInfo").sId);
    }

    @Test
    public void statisticsAreUploadedWhenTheAlarmSetAtStartFires() throws Exception {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("g", start.getStringExtra("action"));
        run(start);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent upload = shadowOf(alarms).getNextScheduledAlarm().operation;
        run(shadowOf(upload).getSavedIntent());
        await(() -> !server.logs.isEmpty());
        assertTrue(server.logs.get(0), server.logs.get(0).contains("|"));
    }

    @Test
    public void marketHomeCountsUpdatesInItsMenuAndOffersTheSecondAd() throws Exception {
        install(app, "com.demo.notes", "便签", 1);
        HttpController.getInstance().checkSoftUpdateSync(null, true, false, false);
        MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
        TextView updates = (TextView) market.getSlidingMenu().getMenu().findViewById(R.id.tv_update_count);
        await(() -> updates.getVisibility() == View.VISIBLE && updates.getText().toString().equals("1个可更新"));

        Intent[] ad = new Intent[1];
        await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(SecondAdActivity.class.getName())) {
                ad[0] = next;
            }
            return ad[0] != null;
        });
        assertTrue(ad[0].getBundleExtra("adbundle").getString("dlurl").endsWith("/flashlight.apk"));
    }
}
