/*
 * Handles the anti-spam SMS-processing broadcast in two passes over ordered-broadcast result data.
 * The first receiver to see the broadcast asks AntiSpamSmsManagerImpl whether the SmsSpamInfo
 * carried in the intent should be blocked and stores that answer as the broadcast result. A later
 * receiver that finds result data already set reads the stored flag back and, when it is false or
 * absent, has the manager save and report the message as spam. The order matters: the flag must be
 * stored before it can be read back.
 */
package com.daldato.optimizer.engine.antispam;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.daldato.optimizer.engine.antispam.model.SpamSmsInfo;

import garvorio.AntiSpamSmsManagerImpl;
import garvorio.AntispamConstants;
import garvorio.EngineConfig;
import garvorio.YhdsLog;

public class InterceptSmsReceiver extends BroadcastReceiver{
    private static final boolean DEBUG = EngineConfig.legacyFlag;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DEBUG) {
            Log.d("InterceptSmsReceiver", "InterceptSmsReceiver onReceive ======== ");
        }

        // A null intent or an empty action means there is nothing to dispatch, so the receiver
        // returns before touching any extras.
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }

        // The SmsSpamInfo travels as a Parcelable extra; without it neither pass has a message to
        // judge or save.
        final SpamSmsInfo smsInfo = intent.getParcelableExtra(AntispamConstants.extraInterceptSmsSpamInfo);
        if (smsInfo == null) {
            return;
        }

        if ("com.daldato.optimizer.engine.action.ANTISPAM_PROCESS_SMS".equals(intent.getAction())) {
            if (DEBUG) {
                YhdsLog.info("InterceptSmsReceiver", "InterceptSmsReceiver onReceive action: action_dispatch_sms smsInfo: " + smsInfo);
            }
            // Null result data means no earlier receiver has stored a verdict, so this is the
            // first pass. The shouldBlock answer is put into a Bundle under
            // extraInterceptSmsResult, and extraInterceptSmsResultData becomes the result string
            // that marks the verdict as present for the next receiver.
            if (getResultData() == null) {
                boolean isAllowIntercept = AntiSpamSmsManagerImpl.getInstance(context).shouldBlock(smsInfo);
                Bundle extras = new Bundle();
                extras.putBoolean(AntispamConstants.extraInterceptSmsResult, isAllowIntercept);
                setResult(Activity.RESULT_OK, AntispamConstants.extraInterceptSmsResultData, extras);
            } else {
                // Passing false means no empty Bundle is created, so missing extras give null and
                // the message is not saved. When the Bundle exists but lacks the key, getBoolean
                // defaults to false, which leads to saveAndNotifySpam.
                Bundle data = getResultExtras(false);
                if (data != null) {
                    boolean isAllowInsert = data.getBoolean(AntispamConstants.extraInterceptSmsResult, false);
                    if (!isAllowInsert) {
                        AntiSpamSmsManagerImpl.getInstance(context).saveAndNotifySpam(smsInfo, false);
                    }
                    if (DEBUG) {
                        Log.i("InterceptSmsReceiver", "InterceptSmsReceiver onReceive Bundle: " + isAllowInsert);
                    }
                }
            }

        }

    }

}
