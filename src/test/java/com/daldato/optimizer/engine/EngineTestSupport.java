package com.daldato.optimizer.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared by the engine's tests: fresh singletons, the engine service run in place, SMS PDUs. */
public class EngineTestSupport {

    /** The engine's singletons keep the first test's context; each test starts them afresh. */
    public static Application freshEngine() throws Exception {
        String[][] fields = {
                {"garvorio.AntiSpamDatabase", "instance"}, {"garvorio.AntiSpamSmsManagerImpl", "instance"},
                {"garvorio.AntiSpamCallManager", "instance"}, {"garvorio.AntiSpamCallManager", "phoneCallStateListener"},
                {"garvorio.AntiSpamCallManager", "locationCodec"}, {"garvorio.BlackListManagerImpl", "instance"},
                {"com.daldato.optimizer.engine.antispam.AntiSpamSettings", "instance"},
                {"com.daldato.optimizer.engine.antispam.AntiSpamSettings", "preferences"},
                {"garvorio.AntispamSettings", "instance"}, {"garvorio.AntispamSettings", "preferences"},
                {"garvorio.LocationCodecFactory", "instance"}, {"garvorio.PrefsEditor", "instance"},
                {"garvorio.EngineConfig", "instance"}, {"garvorio.EngineSettings", "prefs"},
                {"garvorio.AlarmEventManager", "database"},
                {"garvorio.AntiSpamReporter", "reporting"}, {"garvorio.NetworkStateManager", "instance"},
                {"garvorio.AchieveInfoManagerImpl", "instance"}, {"com.daldato.optimizer.engine.EngineManager", "instance"}};
        for (String[] f : fields) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        // the host app (com.main.apps.App) starts its own services in onCreate
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        return app;
    }

    /** Runs the engine service's started intents in place, as the system would. */
    public static void runEngineService(Application app) {
        EngineIntentService service = Robolectric.buildService(EngineIntentService.class).create().get();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && EngineIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onHandleIntent(intent);
            }
        }
    }

    /** Runs one intent (an alarm's) in the engine service. */
    public static void runService(Intent intent) {
        Robolectric.buildService(EngineIntentService.class).create().get().onHandleIntent(intent);
    }

    /** SMS_RECEIVED with one SMS-DELIVER PDU (UCS2 text) from the given number. */
    public static Intent smsIntent(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(from.length());
        pdu.write(0x81);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00); // PID
        pdu.write(0x08); // UCS2
        byte[] time = {0x62, 0x21, 0x01, 0x21, 0x43, 0x65, 0x00};
        pdu.write(time, 0, time.length);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }

    /** The system SMS store (content://sms) as a list of rows. */
    public static class SmsProvider extends ContentProvider {
        private final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "body", "address", "date", "read", "sc"});
            for (int i = 0; i < rows.size(); i++) {
                ContentValues v = rows.get(i);
                cursor.addRow(new Object[]{i + 1, v.get("body"), v.get("address"), v.get("date"), v.get("read"), null});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(Uri.parse("content://sms"), rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
