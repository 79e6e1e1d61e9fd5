/*
 * Tracks phone calls for the anti-spam call manager, splitting broadcasts by action.
 * New-outgoing-call broadcasts record the dialed number in a static field and pass it to the
 * listener's SpamCallCallback. Every other action is treated as an incoming-call event: the
 * incoming number and the current TelephonyManager call state go to the PhoneCallStateListener,
 * but only on devices that AntiSpamUtil.isDeviceInList accepts. Other code can read the last
 * dialed number through the static getter.
 */
package com.daldato.optimizer.engine.antispam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.daldato.optimizer.engine.antispam.model.SpamCallInfo;

import garvorio.AntiSpamCallManager;
import garvorio.AntiSpamUtil;
import garvorio.EngineConfig;
import garvorio.PhoneCallStateListener;
import garvorio.TelephonyHelper;
import garvorio.YhdsLog;

public class PhoneCallStateReceiver extends BroadcastReceiver {

    private static final boolean DEBUG = EngineConfig.debugEnabled;
    /**
     * Both numbers are static, so they outlive the receiver instance that handled the broadcast.
     * Each new broadcast overwrites them, and they start as empty strings.
     */
    private static String outGoingCallNumber = "";
    private static String incomingNumber = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Any action other than ACTION_NEW_OUTGOING_CALL, including unexpected ones, goes to the
        // incoming-call path.
        if(action.equals(Intent.ACTION_NEW_OUTGOING_CALL)){
            handleOutgoingCall(context, intent);
        }else {
            handleIncomingCall(context, intent);
        }
    }

    private void handleIncomingCall(Context context, Intent intent) {
        // The extra may be absent, in which case incomingNumber becomes null and is still passed
        // on to handleCallState.
        incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        String model = Build.MODEL;
        if (DEBUG) {
            YhdsLog.debug("PhoneCallStateReceiver", "PhoneCallStateReceiver incomming number :" + incomingNumber + " and the device is:" + model);
        }
        // Incoming-call state is forwarded only when the device passes
        // AntiSpamUtil.isDeviceInList. On other devices the number is still recorded but nothing
        // is dispatched.
        if (AntiSpamUtil.isDeviceInList()) {
            TelephonyManager tm = TelephonyHelper.getTelephonyManager(context);
            AntiSpamCallManager.getInstance(context).getPhoneCallStateListener()
                .handleCallState(tm.getCallState(), incomingNumber);
        }
    }

    /**
     * Records the dialed number and reports the outgoing call to the callback.
     */
    private void handleOutgoingCall(Context context, Intent intent) {
        outGoingCallNumber = intent
                .getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        if (DEBUG) {
            YhdsLog.debug("PhoneCallStateReceiver", "PhoneCallStateReceiver mPhoneNumber: " + outGoingCallNumber);
        }
        PhoneCallStateListener callStateListener = AntiSpamCallManager.getInstance(context).getPhoneCallStateListener();
        // An empty or missing dialed number, or no listener, skips the callback. The stored number
        // is still overwritten before this check.
        if (callStateListener != null && !TextUtils.isEmpty(outGoingCallNumber)) {
            SpamCallCallback callback = callStateListener.getCallback();
            if (callback != null) {
                // The SpamCallInfo is built with a null second field, false and -1, and only the
                // number comes from the broadcast.
                callback.onOutgoingCall(new SpamCallInfo(outGoingCallNumber,null,false,-1));
            }
        }
    }

    /**
     * Returns the number from the most recent outgoing-call broadcast, or an empty string if none
     * has been seen.
     */
    public static String getOutGoingCallNumber() {
        return outGoingCallNumber;
    }

}
