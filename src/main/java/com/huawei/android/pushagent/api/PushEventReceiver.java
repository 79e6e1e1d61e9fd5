/*
 * Receives push service broadcasts and turns each recognised action into a Bundle tagged with a
 * receiveType ordinal. It hands that bundle to a new EventThread, so subclass callbacks run off
 * the broadcast thread. EventThread maps the ordinal back to ReceiveType and calls onToken,
 * onPushMsg or onEvent. Registration broadcasts also read preference files: token delivery depends
 * on an active_state value and on whether the token changed, and a state of 1 triggers an
 * activation report, which a failed plugin response resets. Subclasses implement onToken and
 * onPushMsg and may override onEvent.
 */
package com.huawei.android.pushagent.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.huawei.deviceCloud.microKernel.push.PlusReportHelper;
import com.huawei.deviceCloud.microKernel.push.PushPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushEventReceiver extends BroadcastReceiver {
    private static final String HAS_REQUEST_TOKEN = "hasRequestToken";
    protected static final String TAG = "PushMicrokernel";
    private static final String TOKEN_INFO = "token_info";
    private static final String PUSH_CLIENT_SELF_INFO = "push_client_self_info";

    /**
     * A new worker is created for each broadcast, so events share no state.
     */
    class EventThread extends Thread {
        Context context;
        Bundle bundle;

        public EventThread(Context context, Bundle bundle) {
            super("EventRunable");
            this.context = context;
            this.bundle = bundle;
        }

        public void run() {
            try {
                if (this.bundle != null) {
                    int type = this.bundle.getInt("receiveType");
                    // The ordinal is range-checked before indexing values(). A missing key reads
                    // as 0, which is ReceiveType_Init and falls to the default branch.
                    if (type < 0 || type >= ReceiveType.values().length) {
                        Log.e(PushEventReceiver.TAG, "invalid receiverType:" + type);
                        return;
                    }
                    switch (ReceiveType.values()[type]) {
                        case ReceiveType_Token:
                            PushEventReceiver.this.onToken(this.context, this.bundle.getString("deviceToken"),
                                    this.bundle);
                            return;
                        case ReceiveType_Msg:
                            PushEventReceiver.this.onPushMsg(this.context, this.bundle.getByteArray("pushMsg"),
                                    this.bundle);
                            return;
                        case ReceiveType_NotifyClick:
                            PushEventReceiver.this.onEvent(this.context, Event.NOTIFICATION_OPENED, this.bundle);
                            return;
                        case ReceiveType_ClickBtn:
                            PushEventReceiver.this.onEvent(this.context, Event.NOTIFICATION_CLICK_BTN, this.bundle);
                            return;
                        case ReceiveType_PluginRsp:
                            PushEventReceiver.this.onEvent(this.context, Event.PLUGINRSP, this.bundle);
                            return;
                        // ReceiveType_Init and ReceiveType_PushState have no callback here, so
                        // those bundles end at this branch.
                        default:
                            return;
                    }
                }
            } catch (Exception e) {
                // Exceptions from subclass callbacks are logged rather than propagated, so the
                // worker just ends.
                Log.e(PushEventReceiver.TAG, "call EventThread(ReceiveType cause:" + e.toString(), e);
            }
        }
    }

    /**
     * Event kinds passed to onEvent; EventThread sends only NOTIFICATION_OPENED,
     * NOTIFICATION_CLICK_BTN and PLUGINRSP.
     */
    public static enum Event {
        MESSAGE_RECEIVED, NOTIFICATION_SHOWN, NOTIFICATION_CLEARD, NOTIFICATION_OPENED, PLUGINRSP, NOTIFICATION_CLICK_BTN
    }

    /**
     * Bundle keys that onReceive writes and EventThread reads.
     */
    public static class BOUND_KEY {
        public static final String deviceTokenKey = "deviceToken";
        public static final String pushMsgKey = "pushMsg";
        public static final String pushNotifyId = "pushNotifyId";
        public static final String pushStateKey = "pushState";
        public static final String receiveTypeKey = "receiveType";
    }

    /**
     * Extra and key names, most of them matching strings that onReceive reads from broadcasts; the
     * report keys also serve as bundle keys for plugin responses.
     */
    public static class KEY_TYPE {
        public static final String PKGNAME = "pkg_name";
        public static final String PLUGINREPORTEXTRA = "reportExtra";
        public static final String PLUGINREPORTRESULT = "isReportSuccess";
        public static final String PLUGINREPORTTYPE = "reportType";
        public static final String PUSHSTATE = "push_state";
        public static final String PUSH_BROADCAST_MESSAGE = "msg_data";
        public static final String PUSH_KEY_CLICK = "click";
        public static final String PUSH_KEY_CLICK_BTN = "clickBtn";
        public static final String PUSH_KEY_NOTIFY_ID = "notifyId";
    }

    /**
     * Ordinals are stored in bundles and decoded with values()[type], so reordering or inserting
     * constants changes what a stored number means.
     */
    enum ReceiveType {
        ReceiveType_Init, ReceiveType_Token, ReceiveType_Msg, ReceiveType_PushState, ReceiveType_NotifyClick, ReceiveType_PluginRsp, ReceiveType_ClickBtn
    }

    private final boolean onRegisted(Context context, String token, Bundle bundle) {
        onToken(context, token, bundle);
        return true;
    }

    private final boolean onMessage(Context context, byte[] msgBytes, Bundle bundle) {
        onPushMsg(context, msgBytes, bundle);
        return true;
    }

    public abstract boolean onPushMsg(Context context, byte[] msgBytes, Bundle bundle);

    public abstract void onToken(Context context, String token, Bundle bundle);

    /**
     * The branch is chosen by action and then by which extra is present. A RECEIVE intent that
     * carries msg_data is therefore treated as a message even if it also has click. Any exception
     * in a branch is caught and logged, and then no event is delivered.
     */
    public final void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = new Bundle();
            Log.d(TAG, "enter PushMsgReceiver:onReceive(Intent:" + intent.getAction() + " pkgName:"
                    + context.getPackageName() + ")");
            String action = intent.getAction();

            if ("com.huawei.android.push.intent.REGISTRATION".equals(action) && intent.hasExtra("device_token")) {
                // The token arrives as UTF-8 bytes.
                String deviceToken = new String(intent.getByteArrayExtra("device_token"), "UTF-8");
                // Caching the token under selftoken is best effort; a failure is ignored and
                // processing continues.
                try {
                    PushPreferences pp = new PushPreferences(context, "pushConfig");
                    pp.save("selftoken", deviceToken);
                } catch (Exception e) {
                }
                // active_state gates delivery. A value of 0 drops the token. A value of 1 also
                // triggers an activation report after delivery, and 2 marks a report as started.
                int state = new PushPreferences(context, "push_active").getInt("active_state");
                Log.i(TAG, "get active state from file:" + state);
                if (state == 0) {
                    Log.i(TAG, "get a deviceToken, but do not requested token, so throw");
                    return;
                }
                PushPreferences pushClientInfo = new PushPreferences(context, "push_client_self_info");
                boolean hasRequestToken = pushClientInfo.getBoolean("hasRequestToken");
                String oldToken = pushClientInfo.getString("token_info");
                boolean sameTokenTag = deviceToken.equals(oldToken);
                Log.d(TAG, "sameTokenTag is " + sameTokenTag);
                // The token is delivered when one was requested or when it differs from the stored
                // one. Delivery clears the request flag and stores the token, so a repeat
                // broadcast of the same token is dropped.
                if (hasRequestToken || !sameTokenTag) {
                    Log.i(TAG, "push client begin to receive the token:");
                    pushClientInfo.saveBoolean("hasRequestToken", false);
                    pushClientInfo.saveString("token_info", deviceToken);
                    bundle.putString("deviceToken", deviceToken);
                    bundle.putByteArray("pushMsg", null);
                    bundle.putInt("receiveType", ReceiveType.ReceiveType_Token.ordinal());
                    // Intent extras are merged last, so an extra with the same name overwrites the
                    // values set above.
                    if (intent.getExtras() != null) {
                        bundle.putAll(intent.getExtras());
                    }
                    new EventThread(context, bundle).start();
                } else {
                    Log.w(TAG, "get a deviceToken, but do not requested token, and new token is equals old token");
                }
                // The state becomes 2 before sending, so later registrations do not report again
                // unless a failed plugin response sets it back to 1.
                if (1 == state) {
                    PushPreferences ppf = new PushPreferences(context, "push_active");
                    ppf.saveInt("active_state", 2);
                    Log.i(TAG, "begin to report active state!");
                    sendActiveStateToSrv(context);
                }
            } else if ("com.huawei.android.push.intent.RECEIVE".equals(action) && intent.hasExtra("msg_data")) {
                byte[] bPushMessage = intent.getByteArrayExtra("msg_data");
                // The device token comes with each message and is passed along in the bundle.
                String deviceToken = new String(intent.getByteArrayExtra("device_token"), "UTF-8");
                Log.d(TAG, "get a Msg");
                bundle.putString("deviceToken", deviceToken);
                bundle.putByteArray("pushMsg", bPushMessage);
                bundle.putInt("receiveType", ReceiveType.ReceiveType_Msg.ordinal());
                new EventThread(context, bundle).start();
            } else if ("com.huawei.android.push.intent.RECEIVE".equals(action) && intent.hasExtra("click")) {
                // The click payload is a String stored under pushMsg, unlike the byte array used
                // for messages, so callbacks must read it with getString.
                String jsonStr = intent.getStringExtra("click");
                bundle.putString("pushMsg", jsonStr);
                bundle.putInt("receiveType", ReceiveType.ReceiveType_NotifyClick.ordinal());
                new EventThread(context, bundle).start();
            } else if ("com.huawei.android.push.intent.RECEIVE".equals(action) && intent.hasExtra("clickBtn")) {
                String eventStr = intent.getStringExtra("clickBtn");
                // notifyId defaults to 0 when absent.
                int notifyId = intent.getIntExtra("notifyId", 0);
                bundle.putString("pushMsg", eventStr);
                bundle.putInt("pushNotifyId", notifyId);
                bundle.putInt("receiveType", ReceiveType.ReceiveType_ClickBtn.ordinal());
                new EventThread(context, bundle).start();
            } else if ("com.huawei.intent.action.PUSH_STATE".equals(action)) {
                boolean pushState = intent.getBooleanExtra("push_state", false);
                bundle.putBoolean("pushState", pushState);
                bundle.putInt("receiveType", ReceiveType.ReceiveType_PushState.ordinal());
                new EventThread(context, bundle).start();
            } else if ("com.huawei.android.push.plugin.RESPONSE".equals(action)) {
                Log.i(TAG, "get plugin response!");
                // Missing extras give a type of -1 and a success value of false.
                int type = intent.getIntExtra("reportType", -1);
                boolean isSuccess = intent.getBooleanExtra("isReportSuccess", false);
                Bundle reportExtra = intent.getBundleExtra("reportExtra");
                PushPreferences ppf = new PushPreferences(context, "push_active");
                // A failed report while the state is 2 rolls it back to 1, so the next
                // registration broadcast reports again.
                if (!isSuccess && 2 == ppf.getInt("active_state")) {
                    Log.i(TAG, "report active state failed!");
                    ppf.saveInt("active_state", 1);
                }
                bundle.putBoolean("isReportSuccess", isSuccess);
                bundle.putInt("reportType", type);
                bundle.putBundle("reportExtra", reportExtra);
                bundle.putInt("receiveType", ReceiveType.ReceiveType_PluginRsp.ordinal());
                new EventThread(context, bundle).start();
            }
        } catch (Exception e2) {
            Log.e(TAG, "call onReceive(intent:" + intent + ") cause:" + e2.toString(), e2);
        }
    }

    /**
     * Builds a one-element JSON array with a tag key, a tag value and opType 1, and passes its
     * string form to PlusReportHelper.openPlusTask with fixed arguments. A JSONException is only
     * logged, so the object may be sent with fewer fields.
     */
    private static void sendActiveStateToSrv(Context context) {
        JSONArray jarray = new JSONArray();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("tagKey", "应用激活状态");
            jsonObj.put("tagValue", "已激活");
            jsonObj.put("opType", 1);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
        jarray.put(jsonObj);
        Log.d(TAG, "sendActiveStateToSrv, jarray:" + jarray);
        PlusReportHelper.openPlusTask(context, jarray.toString(), 0L, 2);
    }

    /**
     * Does nothing by default; subclasses override it to handle notification clicks, button clicks
     * and plugin responses.
     */
    public void onEvent(Context context, Event event, Bundle bundle) {
    }
}
