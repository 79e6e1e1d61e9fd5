package com.daldato.optimizer.engine;

import static com.daldato.optimizer.engine.EngineTestSupport.freshEngine;
import static com.daldato.optimizer.engine.EngineTestSupport.runEngineService;
import static com.daldato.optimizer.engine.EngineTestSupport.smsIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.daldato.optimizer.engine.antispam.AntiSpamFactory;
import com.daldato.optimizer.engine.antispam.AntiSpamSettings;
import com.daldato.optimizer.engine.antispam.IAntiSpamBlackListManager;
import com.daldato.optimizer.engine.antispam.IAntiSpamSmsManager;
import com.daldato.optimizer.engine.antispam.IRadiationMonitorSampler;
import com.daldato.optimizer.engine.antispam.RadioMonitorChangedCallback;
import com.daldato.optimizer.engine.antispam.SpamCallCallback;
import com.daldato.optimizer.engine.antispam.model.BlackWhiteNumber;
import com.daldato.optimizer.engine.antispam.model.CallLog;
import com.daldato.optimizer.engine.antispam.model.FirewallSms;
import com.daldato.optimizer.engine.antispam.model.SpamCallInfo;
import com.daldato.optimizer.engine.antispam.model.SpamSmsInfo;
import com.daldato.optimizer.engine.antispam.model.TimeIntervalEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import garvorio.AntiSpamCallManager;
import garvorio.PhoneCallStateListener;

@RunWith(RobolectricTestRunner.class)
public class AntiSpamFirewallTest {
    private Application app;
    private IAntiSpamSmsManager sms;
    private IAntiSpamBlackListManager lists;
    private final List<SpamSmsInfo> notified = new ArrayList<SpamSmsInfo>();

    @Before
    public void setUp() throws Exception {
        app = freshEngine();
        sms = AntiSpamFactory.getInstance().createSmsManger(app);
        lists = AntiSpamFactory.getInstance().createBlackListManger(app);
        sms.registerSpamSmsCallback(info -> notified.add(info));
    }

    /** The system's ordered SMS_RECEIVED broadcast; returns whether it went on to the SMS app. */
    private boolean receive(String from, String text) {
        final boolean[] delivered = {false};
        BroadcastReceiver inbox = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                delivered[0] = true;
            }
        };
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(0);
        app.registerReceiver(inbox, filter);
        app.sendOrderedBroadcast(smsIntent(from, text), null);
        shadowOf(Looper.getMainLooper()).idle();
        app.unregisterReceiver(inbox);
        return delivered[0];
    }

    @Test
    public void blackListedSmsIsBlockedAndLoggedWhiteListedPasses() {
        lists.addNumberToBlackList("13911112222", "推销", BlackWhiteNumber.BLOCK_ALL);
        lists.addNumberToWhiteList("13933334444", "同事");
        runEngineService(app);

        assertFalse(receive("13911112222", "hello"));
        assertTrue(receive("13933334444", "see you"));

        List<FirewallSms> blocked = sms.queryFirewallSmses();
        assertEquals(1, blocked.size());
        assertEquals("13911112222", blocked.get(0).address);
        assertEquals("hello", blocked.get(0).body);
        assertEquals(SpamSmsInfo.REASON_BY_MANUAL_BLACK_LIST, blocked.get(0).tag);
        assertEquals(1, sms.queryNewFirewallSmsesCount());
        assertEquals(1, notified.size());
        assertEquals(SpamSmsInfo.REASON_BY_MANUAL_WHITE_LIST, sms.scanSmsMessage("13933334444", "x").reason);
    }

    @Test
    public void keywordSmsIsBlockedUnlessKeywordBlockIsOff() {
        assertTrue(sms.addUserKeywords("中奖"));
        receive("13855556666", "恭喜您中奖了");
        assertEquals(SpamSmsInfo.REASON_BY_KEYWORDS, sms.queryFirewallSmses().get(0).tag);

        AntiSpamSettings.getInstance(app).setKeywordsBlock(false);
        assertEquals(SpamSmsInfo.SPAMTYPE_NOT_SPAMSMS, sms.scanSmsMessage("13855556666", "中奖").spamType);
        AntiSpamSettings.getInstance(app).setKeywordsBlock(true);
    }

    @Test
    public void smartFiltersUseTheShippedModels() {
        SpamSmsInfo bayes = sms.scanSmsMessage("13800001111", "代开发票 低息贷款");
        assertEquals(SpamSmsInfo.REASON_BY_SMART_BLOCK, bayes.reason);
        assertEquals(SpamSmsInfo.SPAMTYPE_SURE_SPAMSMS, bayes.spamType);

        SpamSmsInfo cheat = sms.scanSmsMessage("13800001111", "您的账户已冻结 请汇款");
        assertEquals(SpamSmsInfo.REASON_BY_SMART_CLASSIFIER, cheat.reason);
        assertEquals("cheat", cheat.category.getId());
        assertEquals(SpamSmsInfo.SPAMTYPE_NOT_SPAMSMS, sms.scanSmsMessage("13800001111", "晚上回家吃饭").spamType);
    }

    @Test
    public void firewallTimeWindowUsesItsOwnRules() {
        AntiSpamSettings settings = AntiSpamSettings.getInstance(app);
        settings.setFirewallTimeEnabled(true);
        settings.setFirewallTimeStrangerBlock(true);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        try {
            settings.setFirewallTimeInterval(new TimeIntervalEntity((hour + 23) % 24, 0, (hour + 1) % 24, 59));
            assertEquals(SpamSmsInfo.REASON_BY_STRANGER_LIST, sms.scanSmsMessage("13877778888", "hi").reason);
            assertTrue(AntiSpamCallManager.getInstance(app).screenCall("13877778888").isSpam());

            settings.setFirewallTimeInterval(new TimeIntervalEntity((hour + 2) % 24, 0, (hour + 3) % 24, 0));
            assertEquals(SpamSmsInfo.SPAMTYPE_NOT_SPAMSMS, sms.scanSmsMessage("13877778888", "hi").spamType);
            assertFalse(AntiSpamCallManager.getInstance(app).screenCall("13877778888").isSpam());
        } finally {
            settings.setFirewallTimeEnabled(false);
        }
    }

    @Test
    public void restoredSmsGoesBackToTheInbox() {
        Robolectric.setupContentProvider(EngineTestSupport.SmsProvider.class, "sms");
        assertTrue(lists.addNumberToBlackList("13922223333", null, BlackWhiteNumber.BLOCK_SMS));
        runEngineService(app);
        receive("13922223333", "buy now");
        FirewallSms blocked = sms.queryFirewallSmses().get(0);

        assertTrue(sms.restoreSmsMessage(blocked.id));
        assertTrue(sms.queryFirewallSmses().isEmpty());
        assertEquals("buy now", sms.querySystemSmsMessages().get(0).body);
        assertFalse(sms.restoreSmsMessage(blocked.id));
    }

    @Test
    public void blackListedCallIsBlockedAndLogged() {
        lists.addNumberToBlackList("13966667777", "骚扰", BlackWhiteNumber.BLOCK_CALL);
        runEngineService(app);
        AntiSpamCallManager calls = AntiSpamCallManager.getInstance(app);
        calls.registerPhoneListeners();

        calls.getPhoneCallStateListener().onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "13966667777");

        List<CallLog.BlockCallLog> log = calls.queryFirewallCallLogs();
        assertEquals(1, log.size());
        assertEquals("13966667777", log.get(0).getNumber());
        assertEquals(1, calls.queryNewFirewallCallsCount());
        // a number blocked for calls only still sends SMS
        assertEquals(SpamSmsInfo.SPAMTYPE_NOT_SPAMSMS, sms.scanSmsMessage("13966667777", "hi").spamType);
    }

    @Test
    public void ringOnceAfterAnAnsweredSpamCallIsStillSpam() {
        lists.addNumberToBlackList("13966667777", "骚扰", BlackWhiteNumber.BLOCK_CALL);
        runEngineService(app);
        AntiSpamCallManager calls = AntiSpamCallManager.getInstance(app);
        calls.registerPhoneListeners();
        final List<String> spam = new ArrayList<String>();
        calls.registerSpamCallCallback(new SpamCallCallback() {
            public void onIncomingCall(SpamCallInfo info) {}
            public void onHangupCall(SpamCallInfo info) {}
            public void onOutgoingCall(SpamCallInfo info) {}
            public void onPickupCall(SpamCallInfo info) {}
            public void onHandleStrangerCall(SpamCallInfo info) {}
            public void onSpamCall(SpamCallInfo info) {
                spam.add(info.getNumber());
            }
        });
        PhoneCallStateListener calling = calls.getPhoneCallStateListener();
        calling.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "13966667777");
        calling.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "13966667777"); // answered all the same
        calling.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        calling.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "13955554444");
        calling.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, ""); // rang once

        assertEquals(Arrays.asList("13966667777", "13955554444"), spam);
    }

    @Test
    public void blackAndWhiteListsAddUpdateDelete() {
        assertTrue(lists.addNumberToBlackList("13810001000", "a", BlackWhiteNumber.BLOCK_ALL));
        assertTrue(lists.addNumberToWhiteList("13820002000", "b"));
        runEngineService(app);
        assertTrue(lists.isBlackNumber("13810001000"));
        assertTrue(lists.isWhiteNumber("13820002000"));

        assertTrue(lists.updateBlackList("13810001000", "c", 0, BlackWhiteNumber.BLOCK_CALL));
        assertTrue(lists.moveWhiteListToBlackList("13820002000", "d"));
        runEngineService(app);
        assertEquals(2, lists.queryBlackList().size());
        assertTrue(lists.queryWhiteList().isEmpty());
        assertFalse(lists.isWhiteNumber("13820002000"));

        for (Object entry : lists.queryBlackList()) {
            assertTrue(lists.deleteBlackListById(((BlackWhiteNumber) entry).getId()));
        }
        runEngineService(app);
        assertTrue(lists.queryBlackList().isEmpty());
        assertFalse(lists.isBlackNumber("13810001000"));
    }

    @Test
    public void radioMonitorReportsTheAudioRouteAgainOnHeadsetPlug() {
        final List<Integer> routes = new ArrayList<Integer>();
        RadioMonitorChangedCallback callback = new RadioMonitorChangedCallback() {
            public void onAudioRouteChanged(int route) {
                routes.add(route);
            }

            public void onRadioStateChanged(int state) {
            }
        };
        IRadiationMonitorSampler monitor = AntiSpamFactory.getInstance().createRadiationMonitorManager(app);
        monitor.registerRadioMonitorCallback(callback);
        shadowOf(Looper.getMainLooper()).idle();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        shadowOf(Looper.getMainLooper()).idle();
        monitor.unRegisterRadioMonitorChangedCallback();
        assertEquals(Arrays.asList(7, 6), routes);
    }
}
