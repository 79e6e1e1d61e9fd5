package garvorio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.daldato.optimizer.engine.antispam.AntiSpamSettings;
import com.daldato.optimizer.engine.antispam.IAntiSpamSmsManager;
import com.daldato.optimizer.engine.antispam.SpamSmsCallBack;
import com.daldato.optimizer.engine.antispam.model.Category;
import com.daldato.optimizer.engine.antispam.model.FirewallSms;
import com.daldato.optimizer.engine.antispam.model.SmsInMessage;
import com.daldato.optimizer.engine.antispam.model.SpamSmsInfo;

import java.util.GregorianCalendar;
import java.util.List;

/**
 * 垃圾短信拦截管理类
 */
public class AntiSpamSmsManagerImpl implements IAntiSpamSmsManager {
    private static final boolean DEBUG = EngineConfig.debugEnabled;
    private static final String TAG = "AntiSpamSmsManager";
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    private static AntiSpamSmsManagerImpl instance;

    private final Context context;
    private SpamSmsCallBack callback;

    private AntiSpamSmsManagerImpl(Context context) {
        this.context = context;
    }

    public static synchronized AntiSpamSmsManagerImpl getInstance(Context context) {
        if (instance == null) {
            instance = new AntiSpamSmsManagerImpl(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 初始化短信骚扰防护：关键字、公共号码标签、分发配置和两个分类模型，以及数据的定时更新。
     */
    public static void initAntiSpam(Context context) {
        KeywordStore.load(context);
        PhoneLabelStore.load(context);
        AntiSpamUtil.loadProfiles(context);
        NaiveBayesianSpamFilter.getInstance(context);
        BayesianTextClassifier.getInstance(context);
        KeywordsDataManager.getInstance(context).scheduleUpdate();
        NaiveBayesDataManager.getInstance(context).scheduleUpdate();
        AntiSpamProfilesManager.getInstance(context).scheduleUpdate();
        AntiSpamUtil.setInterceptEnabled(context, AntiSpamSettings.getInstance(context).isAntiSpamEnabled());
    }

    /**
     * 应用启动时调用：按设置开启或关闭多应用间的短信分发接收器。
     */
    public void start() {
        AntiSpamUtil.setInterceptEnabled(context, isAntiSpamActive());
    }

    private boolean isAntiSpamActive() {
        return ModuleRegistry.isModuleEnabled(ModuleRegistry.ModuleId.MODULE_ID_ANTI_SPAM)
                && AntiSpamSettings.getInstance(context).isAntiSpamEnabled();
    }

    /**
     * 处理收到的短信（SMS_RECEIVED）：判定为垃圾短信时终止广播，交给拦截流程保存。
     */
    public void handleInterception(BroadcastReceiver receiver, Intent intent, int source) {
        if (intent == null || !SMS_RECEIVED.equals(intent.getAction()) || !isAntiSpamActive()) {
            return;
        }
        SmsInMessage message = readMessage(intent);
        if (message == null) {
            return;
        }
        SpamSmsInfo info = scanSmsMessage(message);
        if (DEBUG) {
            YhdsLog.debug(TAG, "source " + source + ": " + info);
        }
        if (info.spamType == SpamSmsInfo.SPAMTYPE_SURE_SPAMSMS) {
            if (receiver.isOrderedBroadcast()) {
                receiver.abortBroadcast();
            }
            AntiSpamUtil.dispatchSms(context, info, false);
        }
    }

    private static SmsInMessage readMessage(Intent intent) {
        Bundle extras = intent.getExtras();
        Object[] pdus = extras == null ? null : (Object[]) extras.get("pdus");
        if (pdus == null || pdus.length == 0) {
            return null;
        }
        String format = intent.getStringExtra("format");
        StringBuilder body = new StringBuilder();
        SmsInMessage message = new SmsInMessage();
        for (Object pdu : pdus) {
            SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu, format == null ? "3gpp" : format);
            if (sms == null) {
                return null;
            }
            if (message.address == null) {
                message.address = sms.getOriginatingAddress();
                message.service_center = sms.getServiceCenterAddress();
                message.date = sms.getTimestampMillis();
            }
            body.append(sms.getMessageBody());
        }
        message.body = body.toString();
        return message;
    }

    /**
     * 另一应用分发来的短信：是否由本应用拦截。
     */
    public boolean shouldBlock(SpamSmsInfo info) {
        return isAntiSpamActive() && info.spamType == SpamSmsInfo.SPAMTYPE_SURE_SPAMSMS;
    }

    /**
     * 保存拦截的短信，未读数加一并通知回调；isSmsDB 为 true 时短信已在系统短信库中，从中删除。
     */
    public void saveAndNotifySpam(SpamSmsInfo info, boolean isSmsDB) {
        SmsInMessage sms = info.spamSms;
        Category category = info.category;
        AntiSpamDatabase.getInstance(context).insertSmsWithCategory(sms.address, sms.body, sms.date,
                info.reason, category == null ? null : category.getDesc(), System.currentTimeMillis(),
                AntiSpamUtil.lookupContactName(context, sms.address), false, false,
                category == null ? null : category.getId(), sms.cellId, sms.service_center);
        if (isSmsDB && sms.id > 0) {
            AntiSpamDatabase.getInstance(context).deleteInboxMessages(sms.id, null);
        }
        AntispamSettings settings = AntispamSettings.getInstance(context);
        settings.setFirewallSmsUnreadLogsCount(settings.getFirewallSmsUnreadLogsCount() + 1);
        if (callback != null) {
            callback.onSpamSms(info);
        }
    }

    @Override
    public List<SmsInMessage> querySystemSmsMessages() {
        return AntiSpamDatabase.getInstance(context).getInboxMessages(0, 0, null, 0, true);
    }

    @Override
    public List<SmsInMessage> queryLast30DayOfSystemSmsMessages() {
        return AntiSpamDatabase.getInstance(context).getInboxMessages(30, 0, null, 0, true);
    }

    @Override
    public List<String> queryAllUserKeywords() {
        return AntiSpamDatabase.getInstance(context).getUserKeywords();
    }

    @Override
    public boolean addUserKeywords(String keyword) {
        return AntiSpamDatabase.getInstance(context).insertUserKeyword(keyword) > 0;
    }

    @Override
    public boolean deleteUserKeywords(String keyword) {
        return AntiSpamDatabase.getInstance(context).deleteUserKeyword(keyword) > 0;
    }

    @Override
    public boolean updateUserKeywords(String oldKeyword, String newKeyword) {
        return AntiSpamDatabase.getInstance(context).updateUserKeyword(oldKeyword, newKeyword) > 0;
    }

    @Override
    public void reportSmsMessages(List<SmsInMessage> messageList) {
        for (SmsInMessage message : messageList) {
            SmsModels.SmsMessage2 report = new SmsModels.SmsMessage2(message, 1);
            report.dbVersion = AntiSpamUtil.getVersionTag(context);
            AntiSpamReporter.reportSms(context, report);
        }
    }

    @Override
    public void enableAutoUpdateKeywords(boolean enable, int router) {
        AntispamSettings.getInstance(context).setEnableAutoupdateKeywords(enable);
        if (enable && router > 0) {
            PrefsHelper.setUpdateInterval(context, "antispam_keywords", router * 60L * 60 * 1000);
        }
        KeywordsDataManager.getInstance(context).scheduleUpdate();
    }

    @Override
    public void enableAutoUpdateNbcKeywords(boolean enable, int router) {
        AntispamSettings.getInstance(context).setEnableAutoupdateNbc(enable);
        if (enable && router > 0) {
            PrefsHelper.setUpdateInterval(context, "antispam_nbc", router * 60L * 60 * 1000);
        }
        NaiveBayesDataManager.getInstance(context).scheduleUpdate();
    }

    @Override
    public List<FirewallSms> queryFirewallSmses() {
        return AntiSpamDatabase.getInstance(context).getFirewallSmsList();
    }

    @Override
    public boolean deleteFirewallSmses() {
        return AntiSpamDatabase.getInstance(context).deleteAllFirewallSms() > 0;
    }

    @Override
    public boolean deleteFirewallSmsById(long id) {
        return AntiSpamDatabase.getInstance(context).deleteFirewallSms(id) > 0;
    }

    @Override
    public boolean deleteCategoryFirewallSmses(String categroy_id) {
        return AntiSpamDatabase.getInstance(context).deleteFirewallSmsByCategory(categroy_id) > 0;
    }

    @Override
    public boolean restoreSmsMessage(long id) {
        AntiSpamDatabase database = AntiSpamDatabase.getInstance(context);
        FirewallSms sms = database.getFirewallSms(id);
        if (sms == null || !database.insertInboxSms(sms.address, sms.body, sms.date, true)) {
            return false;
        }
        return database.deleteFirewallSms(id) > 0;
    }

    @Override
    public List<FirewallSms> queryCategoryFirewallSmses(String categroy_id) {
        return AntiSpamDatabase.getInstance(context).getFirewallSmsByCategory(categroy_id);
    }

    @Override
    public int queryNewFirewallSmsesCount() {
        return AntispamSettings.getInstance(context).getFirewallSmsUnreadLogsCount();
    }

    @Override
    public int queryNewCategoryFirewallSmsesCount(String categroy_id) {
        return AntiSpamDatabase.getInstance(context).countUnreadFirewallSms(categroy_id);
    }

    @Override
    public void deleteNewFirewallSmsesCount() {
        AntispamSettings.getInstance(context).resetFirewallSmsUnreadLogsCount();
    }

    @Override
    public void deleteNewCategoryFirewallSmsesCount(String categroy_id) {
        AntiSpamDatabase.getInstance(context).markFirewallSmsRead(categroy_id);
    }

    @Override
    public SpamSmsInfo scanSmsMessage(String address, String body) {
        SmsInMessage message = new SmsInMessage(address, body);
        message.date = System.currentTimeMillis();
        return scanSmsMessage(message);
    }

    /**
     * 按规则链判定短信：白名单、联系人、陌生人、黑名单（号码、归属地、号段），联系人与公共号码放行，
     * 再依次为关键字、朴素贝叶斯、云端引擎和防诈骗分类。防火墙时段内使用时段规则的开关。
     */
    @Override
    public SpamSmsInfo scanSmsMessage(SmsInMessage message) {
        String number = message.address;
        if (TextUtils.isEmpty(number)) {
            return new SpamSmsInfo(SpamSmsInfo.SPAMTYPE_NOT_SPAMSMS, 0, message);
        }
        AntiSpamSettings s = AntiSpamSettings.getInstance(context);
        boolean timed = AntiSpamUtil.isInFirewallTime(context, new GregorianCalendar());
        String contact = AntiSpamUtil.lookupContactName(context, number);
        if ((timed ? s.isFirewallTimeWhitelistDischarge() : s.isWhitelistDischarge())
                && BlackWhiteNumberStore.isWhite(number)) {
            return notSpam(SpamSmsInfo.REASON_BY_MANUAL_WHITE_LIST, message);
        }
        if ((timed ? s.isFirewallTimeContactBlock() : s.isContactBlock()) && contact != null) {
            return spam(SpamSmsInfo.REASON_BY_CONTACT_LIST, message);
        }
        if ((timed ? s.isFirewallTimeStrangerBlock() : s.isStrangerBlock()) && contact == null) {
            return spam(SpamSmsInfo.REASON_BY_STRANGER_LIST, message);
        }
        if ((timed ? s.isFirewallTimeBlacklistBlock() : s.isBlacklistBlock())
                && (BlackWhiteNumberStore.isBlackForSms(number)
                || BlackWhiteNumberStore.isBlackLocationForSms(number)
                || (contact == null && BlackWhiteNumberStore.isBlackSegmentPrefixForSms(number)))) {
            return spam(SpamSmsInfo.REASON_BY_MANUAL_BLACK_LIST, message);
        }
        if (contact != null) {
            return notSpam(SpamSmsInfo.REASON_BY_CONTACT_LIST, message);
        }
        if (PhoneLabelStore.getName(number) != null
                || !TextUtils.isEmpty(LocationCodecFactory.getInstance().getPublicLocation(number))) {
            return notSpam(SpamSmsInfo.REASON_BY_PUBLIC_PHONE, message);
        }
        if ((timed ? s.isFirewallTimeKeywordsBlock() : s.isKeywordsBlock())
                && KeywordStore.containsKeyword(message.body)) {
            return spam(SpamSmsInfo.REASON_BY_KEYWORDS, message);
        }
        SpamSmsInfo result = notSpam(0, message);
        if (timed ? s.isFirewallTimeSmartBlock() : s.isSmartBlock()) {
            result = NaiveBayesianSpamFilter.getInstance(context).classify(number, message.body);
            result.spamSms = message;
            if (result.spamType == SpamSmsInfo.SPAMTYPE_SURE_SPAMSMS) {
                return result;
            }
        }
        if (timed ? s.isFirewallTimeSmartCloudBlock() : s.isSmartCloudBlock()) {
            SpamSmsInfo cloud = scanSmsMessageForCloudEngine(message);
            if (cloud != null && cloud.spamType == SpamSmsInfo.SPAMTYPE_SURE_SPAMSMS) {
                cloud.reason = SpamSmsInfo.REASON_BY_SMART_CLOUD_BLOCK;
                return cloud;
            }
        }
        if (s.isSmartPreventCheatBlock()) {
            SpamSmsInfo classified = new SpamSmsInfo(
                    BayesianTextClassifier.getInstance(context).classify(message), message);
            if (AntiSpamUtil.isCheatCategory(classified)) {
                classified.spamType = SpamSmsInfo.SPAMTYPE_SURE_SPAMSMS;
                return classified;
            }
        }
        return result;
    }

    private static SpamSmsInfo spam(int reason, SmsInMessage message) {
        return new SpamSmsInfo(SpamSmsInfo.SPAMTYPE_SURE_SPAMSMS, reason, message);
    }

    private static SpamSmsInfo notSpam(int reason, SmsInMessage message) {
        return new SpamSmsInfo(SpamSmsInfo.SPAMTYPE_NOT_SPAMSMS, reason, message);
    }

    @Override
    public SpamSmsInfo scanSmsMessageForCloudEngine(SmsInMessage message) {
        SpamSmsInfo info = AntiSpamReporter.classifySms(context, message);
        if (info != null) {
            info.spamSms = message;
        }
        return info;
    }

    @Override
    public void registerSpamSmsCallback(SpamSmsCallBack smsCallback) {
        this.callback = smsCallback;
    }

    @Override
    public void addFirewallSms(SpamSmsInfo sms) {
        saveAndNotifySpam(sms, false);
    }
}
