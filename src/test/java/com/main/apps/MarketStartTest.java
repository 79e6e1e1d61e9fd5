package com.main.apps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.main.apps.activity.MainActivity;
import com.main.apps.activity.MarketActivity;
import com.main.apps.database.DbContent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import marketserver.MarketServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the market app as a phone does: the App from the manifest, the launcher's intent for the package
 * (MainActivity), then the screen MainActivity starts. Prints that screen's activity and visible texts (also to
 * target/market-start.txt). The app's server setting points at the market server stand-in on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketStartTest {

    @Test
    public void launcherReachesMarketHome() throws Exception {
        MarketServer server = MarketServer.start(0);
        System.setProperty("market.server", server.base());
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(App.class, app.getClass());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // a first start: no screen ad saved yet (DbProvider's database is kept per process, from test to test)
        app.getContentResolver().delete(DbContent.ScreenAdInfo.CONTENT_URI, null, null);
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MarketActivity.class.getName(), next.getComponent().getClassName());
        Activity market = Robolectric.buildActivity(MarketActivity.class, next).setup().get();
        for (int i = 0; i < 20; i++) { // the home lists arrive from the server on background threads
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.clearProperty("market.server");
        server.stop();

        StringBuilder out = new StringBuilder("Activity: " + market.getClass().getName() + "\n");
        printTexts(market.getWindow().getDecorView(), out);
        System.out.print(out);
        Files.write(Paths.get("target", "market-start.txt"), out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void printTexts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
