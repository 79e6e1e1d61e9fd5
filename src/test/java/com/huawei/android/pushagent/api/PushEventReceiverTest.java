package com.huawei.android.pushagent.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.deviceCloud.microKernel.push.PushPreferences;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushEventReceiverTest {
    private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();
    private final Application app = RuntimeEnvironment.getApplication();

    private final PushEventReceiver receiver = new PushEventReceiver() {
        @Override
        public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
            return calls.add(new Object[] {"msg", msg});
        }

        @Override
        public void onToken(Context context, String token, Bundle bundle) {
            calls.add(new Object[] {"token", token});
        }

        @Override
        public void onEvent(Context context, Event event, Bundle bundle) {
            calls.add(new Object[] {event, bundle.getString(BOUND_KEY.pushMsgKey)});
        }
    };

    private Object[] next() throws InterruptedException {
        return calls.poll(5, TimeUnit.SECONDS);
    }

    private static Intent push(String action, String token) throws Exception {
        return new Intent(action).putExtra("device_token", token.getBytes("UTF-8"));
    }

    @Test
    public void requestedTokenReachesOnToken() throws Exception {
        receiver.onReceive(app, push("com.huawei.android.push.intent.REGISTRATION", "unasked"));

        PushManager.requestToken(app);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent register = sent.get(sent.size() - 1);
        assertEquals("com.huawei.android.push.intent.REGISTER", register.getAction());
        assertEquals(app.getPackageName(), register.getStringExtra("pkg_name"));

        receiver.onReceive(app, push("com.huawei.android.push.intent.REGISTRATION", "tok-1"));
        assertArrayEquals(new Object[] {"token", "tok-1"}, next());
        assertEquals(2, new PushPreferences(app, "push_active").getInt("active_state"));
    }

    @Test
    public void messageAndClickReachTheirCallbacks() throws Exception {
        byte[] msg = {1, 2, 3};
        receiver.onReceive(app, push("com.huawei.android.push.intent.RECEIVE", "tok").putExtra("msg_data", msg));
        assertArrayEquals(new Object[] {"msg", msg}, next());

        receiver.onReceive(app, new Intent("com.huawei.android.push.intent.RECEIVE").putExtra("click", "{\"id\":7}"));
        assertArrayEquals(new Object[] {PushEventReceiver.Event.NOTIFICATION_OPENED, "{\"id\":7}"}, next());
    }
}
