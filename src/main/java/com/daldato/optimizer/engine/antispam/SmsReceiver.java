/*
 * Forwards every received broadcast to AntiSpamSmsManagerImpl.handleInterception, passing the
 * receiver itself, the intent and the value 1. When debugging is enabled, it logs start and end
 * timestamps and the elapsed milliseconds around that call.
 */
package com.daldato.optimizer.engine.antispam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import garvorio.AntiSpamSmsManagerImpl;
import garvorio.EngineConfig;
import garvorio.YhdsLog;

/**
 * The SmsReceiver is essentially a listener for incoming SMS that then forwards to the appropriate component.
 */
public final class SmsReceiver extends BroadcastReceiver {

    private static boolean DEBUG = EngineConfig.debugEnabled;

    @Override
    public void onReceive(Context context, Intent intent) {
        // start is only assigned when DEBUG is true, and the elapsed-time log reads it under the
        // same condition, so the 0 default is never used in a difference.
        long start = 0;

        if (DEBUG) {
            start = System.currentTimeMillis();
            YhdsLog.info("SmsReceiver", "onReceive start handle: " + start);
        }

        AntiSpamSmsManagerImpl.getInstance(context).handleInterception(this, intent, 1);

        if (DEBUG) {
            long end = System.currentTimeMillis();
            YhdsLog.info("SmsReceiver", "onReceive end handle: " + end);
            YhdsLog.info("SmsReceiver", "onReceive cost time: " + (end - start));
        }
    }
}
