/*
 * Tracks telephony call states to screen incoming numbers, flag very short unanswered calls as
 * spam and report calls with unknown numbers to a SpamCallCallback. handleCallState first runs
 * per-state work that reads flags left by earlier events. Then toTransition compares the new state
 * with lastState, and applyTransition updates pickedUp, outGoing and isRinging. On a hang-up,
 * handleHangUp decides whether to prompt about a stranger and hands logging of unknown numbers to
 * a TaskExecutor task. All of these fields carry over from one event to the next. Events are
 * ignored entirely while AntiSpamUtil.isDeviceInList() returns true.
 */
package garvorio;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.daldato.optimizer.engine.antispam.PhoneCallStateReceiver;
import com.daldato.optimizer.engine.antispam.SpamCallCallback;
import com.daldato.optimizer.engine.antispam.model.AchieveInfo;
import com.daldato.optimizer.engine.antispam.model.SpamCallInfo;

public class PhoneCallStateListener extends PhoneStateListener {
    private final String tag = "PhoneCallStateListener";
    private static final boolean DEBUG = EngineConfig.debugEnabled;
    private Context context;
    private AntiSpamCallManager spamDatabase;

    /**
     * Ring time limit in milliseconds: 3000 in debug builds, 1000 otherwise. An unanswered
     * incoming call that ends sooner counts as ring-once spam.
     */
    private static long ringOnceThreshold;

    static {
        if (DEBUG) {
            ringOnceThreshold = 3000;
        } else {
            ringOnceThreshold = 1000;
        }
    }

    /**
     * Starts as idle, so an IDLE event that arrives first produces no HANG_UP.
     */
    private int lastState = TelephonyManager.CALL_STATE_IDLE;

    /** 开始振铃时间 */
    private long callStartTime;

    /** 是否已经振铃 */
    private boolean isRinging = false;
    /** 电话号码 */
    private String phoneNumber = "";
    private String stripPhoneNumber = "";

    /** 是否接听 */
    private boolean pickedUp = false;

    /** 已经处理了拦截 */
    private boolean spamHandled = false;

    /** 呼出电话 */
    private boolean outGoing = false;

    private SpamCallCallback callback;

    enum CallTransition {
        NONE, PICK_UP, HANG_UP, OUT_GOING,
    }

    /**
     * Bound to the looper of the constructing thread. Each logging task sends one empty message
     * when it finishes, so sendStrangerEvent runs on that thread after the database write.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AntiSpamUtil.sendStrangerEvent(context);
        }
    };

    public PhoneCallStateListener(Context context) {
        this.context = context.getApplicationContext();
        // The application context is stored so that the listener does not keep the caller's
        // Activity alive.
        spamDatabase = AntiSpamCallManager.getInstance(this.context);
    }

    /**
     * 设置来电的回调函数
     */
    public void setCallback(SpamCallCallback callback) {
        this.callback = callback;
    }

    public SpamCallCallback getCallback() {
        return callback;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (!AntiSpamUtil.isDeviceInList()) {
            handleCallState(state, incomingNumber);
        }
    }

    /**
     * The switch reads flags as they were before this event, and only afterwards does
     * applyTransition change them. For example, on IDLE after RINGING, pickedUp is still false
     * when the ring-once check runs, and HANG_UP handling follows.
     */
    public void handleCallState(int state, String incomingNumber) {
        SpamCallInfo info;
        switch (state) {

            case TelephonyManager.CALL_STATE_IDLE:
                if (DEBUG) {
                    YhdsLog.info(tag, "CALL_STATE_IDLE:" + phoneNumber);
                }
                // Trace: RINGING at t=0 and IDLE at t=800 with no OFFHOOK. isRinging is true,
                // pickedUp is false, and 800 < 1000, so reportSpamCall runs and sets spamHandled.
                // handleHangUp then sees that flag and skips the stranger prompt.
                if (isRinging) {
                    long delta = System.currentTimeMillis() - callStartTime;

                    if (!pickedUp) {
                        if (delta < ringOnceThreshold) {
                            if (DEBUG) {
                                YhdsLog.info(tag, "ringonce:" + delta);
                            }
                            reportSpamCall();
                        }
                    }
                    // Cleared so that a later IDLE cannot measure against this call's start time.
                    callStartTime = 0;
                }
                if (callback != null) {
                    // This callback fires on every IDLE event, including the end of an outgoing
                    // call, and carries the last known number and isRinging value.
                    info = new SpamCallInfo(phoneNumber, null, isRinging, -1);
                    callback.onHangupCall(info);
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (DEBUG) {
                    YhdsLog.info(tag, "CALL_STATE_OFFHOOK:" + phoneNumber);
                }
                // isRinging is cleared on every hang-up, so an outgoing call going off-hook from
                // idle does not fire onPickupCall.
                if (isRinging && callback != null) {
                    callback.onPickupCall(new SpamCallInfo(phoneNumber, null, isRinging, -1));
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                isRinging = true;
                outGoing = false;
                this.phoneNumber = incomingNumber;
                // The normalized number is used for lookups and log rows. The raw number goes into
                // callbacks and recordCall.
                stripPhoneNumber = AntiSpamUtil.normalizeNumber(phoneNumber);
                if (DEBUG) {
                    YhdsLog.info(tag, "CALL_STATE_RINGING:" + phoneNumber);
                }
                callStartTime = System.currentTimeMillis();
                info = spamDatabase.screenCall(stripPhoneNumber);

                if (info.isSpam()) {
                    // Zeroing the start time makes the delta at idle equal to the current epoch
                    // time, far above the threshold. A call already screened as spam is therefore
                    // not reported again as ring-once.
                    callStartTime = 0;
                    spamHandled = true;
                    spamDatabase.recordCall(phoneNumber);
                    if (callback != null) {
                        callback.onSpamCall(info);
                    }
                } else if (callback != null) {
                    // A non-spam caller gets a fresh info object built from the raw number, not
                    // the screening result.
                    info = new SpamCallInfo(phoneNumber, null, isRinging, -1);
                    callback.onIncomingCall(info);
                }
                break;

        }

        // This must stay after the switch so that the switch sees the flags from before the
        // transition.
        applyTransition(toTransition(state));
    }

    /**
     * Setting spamHandled makes handleHangUp reset the flags and skip the stranger prompt and
     * logging for this call.
     */
    private void reportSpamCall() {
        spamHandled = true;
        SpamCallInfo info = spamDatabase.buildTimedSpamInfo(phoneNumber);
        if (callback != null) {
            callback.onSpamCall(info);
        }
    }

    /**
     * HANG_UP runs handleHangUp before clearing isRinging, because reportStrangerCall copies
     * isRinging into the info it sends.
     */
    private void applyTransition(CallTransition transition) {
        switch (transition) {
            case HANG_UP:
                handleHangUp();
                isRinging = false;
                break;
            case PICK_UP:
                pickedUp = true;
                break;
            case OUT_GOING:
                outGoing = true;
                break;
        }
    }

    /**
     * Besides returning the transition, this updates lastState and clears isRinging for outgoing
     * calls. IDLE from any other state gives HANG_UP; OFFHOOK from RINGING gives PICK_UP and from
     * IDLE gives OUT_GOING; RINGING and a repeated OFFHOOK give NONE.
     */
    CallTransition toTransition(int state) {
        CallTransition transition = CallTransition.NONE;

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                if (lastState != TelephonyManager.CALL_STATE_IDLE) {
                    transition = CallTransition.HANG_UP;
                }
                lastState = state;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    transition = CallTransition.PICK_UP;
                } else if (lastState == TelephonyManager.CALL_STATE_IDLE) {
                    transition = CallTransition.OUT_GOING;
                    isRinging = false;
                }
                lastState = state;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                lastState = state;
                break;
        }
        return transition;
    }

    /**
     * Outgoing calls take the dialed number from PhoneCallStateReceiver. Incoming calls use the
     * number saved at RINGING.
     */
    private void handleHangUp() {
        if (outGoing) {
            phoneNumber = PhoneCallStateReceiver.getOutGoingCallNumber();
            if (DEBUG) {
                YhdsLog.info(tag, "mIsOutGoingCall mPhoneNumber: " + phoneNumber + " mStripPhoneNumber: " + stripPhoneNumber);
            }
            // Dialed strings that are empty or contain * or # get no lookup, prompt or log.
            if (!TextUtils.isEmpty(phoneNumber) && !phoneNumber.contains("*") && !phoneNumber.contains("#")) {
                boolean missCall = false;
                stripPhoneNumber = AntiSpamUtil.normalizeNumber(phoneNumber);

                // A dialed number that is not a contact is logged with the outgoing call type.
                boolean isContact = AntiSpamUtil.hasContact(context, phoneNumber);
                if (!isContact) {
                    logStrangerCall(CallLog.Calls.OUTGOING_TYPE);
                }

                /** 未知呼出电话上报 */
                if (!TextUtils.isEmpty(stripPhoneNumber) && !isContact) {
                    // The prompt is offered only when this non-contact number also has a missed
                    // call, that is, when the user is calling a stranger back.
                    missCall = AntiSpamUtil.hasMissedCall(context, stripPhoneNumber);
                    if (DEBUG) {
                        YhdsLog.info(tag, "isMissCall:" + missCall + "-" + stripPhoneNumber);
                    }

                    /** 上报未知号码 */
                    if (missCall) {
                        reportStrangerCall();
                    }
                }
                outGoing = false;
            }

        } else if (!TextUtils.isEmpty(phoneNumber)) {
            // A call already handled as spam only resets its flags and is neither logged nor
            // prompted.
            if (spamHandled) {
                spamHandled = false;
                pickedUp = false;
            } else if (!AntiSpamUtil.hasContact(context, stripPhoneNumber)) {
                // An answered stranger call gets the prompt. Stranger calls are logged whether
                // answered or not.
                if (pickedUp) {
                    /** 未知号码，判断是否接通来上报 */
                    reportStrangerCall();
                    pickedUp = false;
                }
                logStrangerCall(CallLog.Calls.INCOMING_TYPE);
            } else {
                pickedUp = false;
            }
        }
    }

    private void reportStrangerCall() {
        // The prompt is offered only for normalized numbers longer than 6 characters with no known
        // label, public location or name. For example, a 5-character number never qualifies.
        if (!TextUtils.isEmpty(stripPhoneNumber) && stripPhoneNumber.length() > 6
            && TextUtils.isEmpty(NumberLabelStore.getLabel(stripPhoneNumber))
            && TextUtils.isEmpty(LocationCodecFactory.getInstance().getPublicLocation(stripPhoneNumber))
            && TextUtils.isEmpty(PhoneLabelStore.getName(stripPhoneNumber))) {
            // Each number is prompted at most once, going by the record kept in AntispamSettings.
            if (AntispamSettings.getInstance(context).isNumberShownInReportDialog(phoneNumber)) {
                if (DEBUG) {
                    YhdsLog.info(tag, "the number already show report dialog");
                }
                return;
            }
            if (callback != null) {
                SpamCallInfo info = new SpamCallInfo(phoneNumber, null, isRinging, -1);
                callback.onHandleStrangerCall(info);
            }
        }
    }

    /** 保存电话记录 */
    private void logStrangerCall(final int callType) {
        if (DEBUG) {
            Log.d(tag, "addToStrangerCallLog ====== callType: " + callType);
        }

        // The task reads the stripPhoneNumber field when it runs, not when it is queued.
        TaskExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                String location = LocationCodecFactory.getInstance().getLocation(stripPhoneNumber);

                AchieveInfo.PhoneLabel phoneLabel = PhoneLabelUtils.getLabel(context, stripPhoneNumber);
                String label = "";
                String publicLocation = "";
                // Type stays 3 when no company name exists but a public location is found. With a
                // company name, type is 3 only if the label's own type is 3. In every other case
                // it is -1.
                int type = 3;
                if (phoneLabel != null) {
                    label = phoneLabel.getLabel();
                    publicLocation = phoneLabel.getCompanyName();
                }

                if (TextUtils.isEmpty(publicLocation)) {
                    publicLocation = LocationCodecFactory.getInstance().getPublicLocation(stripPhoneNumber);
                    if (TextUtils.isEmpty(publicLocation)) {
                        type = -1;
                    }
                } else {
                    /** 仅标记类型为3的号码记为服务号码 */
                    if (phoneLabel != null && phoneLabel.getType() == 3) {
                        type = 3;
                    } else {
                        type = -1;
                    }
                }



                // A row is skipped only for numbers of 6 characters or fewer with no label and no
                // public location. For example, a 5-character number that has a label is still
                // stored.
                if (!(stripPhoneNumber.length() <= 6 && TextUtils.isEmpty(label) && TextUtils.isEmpty(publicLocation))) {
                    if (DEBUG) {
                        YhdsLog.debug(tag, "addToStrangerCallLog ======= mStripPhoneNumber: " + stripPhoneNumber);
                    }
                    AntiSpamDatabase.getInstance(context).insertStrangerCallLog(stripPhoneNumber, location, publicLocation, callType, type);

                }

                if (DEBUG) {
                    YhdsLog.info(tag, "location: " + location + "   publicLocation: " + publicLocation + "   phoneLable:  " + label);
                }

                // The labelled-call count grows only when a label or a public location was found.
                boolean handled = !TextUtils.isEmpty(label) || !TextUtils.isEmpty(publicLocation);

                /** 更新标记过号码数量 */
                if (handled) {
                    AntispamSettings.getInstance(context).incrementStrangerCallLogsCount();
                }
                // The message is sent on every run, found or not, so sendStrangerEvent always
                // follows a logging task.
                handler.obtainMessage().sendToTarget();

            }
        }, 4);

    }
}
