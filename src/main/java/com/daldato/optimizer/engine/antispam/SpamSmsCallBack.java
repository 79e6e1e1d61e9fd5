/*
 * Receives a SpamSmsInfo for each message treated as spam.
 */
package com.daldato.optimizer.engine.antispam;

import com.daldato.optimizer.engine.antispam.model.SpamSmsInfo;

public interface SpamSmsCallBack {
    public void onSpamSms(SpamSmsInfo info);
}
