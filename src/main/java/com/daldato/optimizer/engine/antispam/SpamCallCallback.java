package com.daldato.optimizer.engine.antispam;

import com.daldato.optimizer.engine.antispam.model.SpamCallInfo;

/**
 * Receives call events as SpamCallInfo: incoming, hang-up, outgoing, spam, pick-up and
 * stranger-call handling.
 */
public interface SpamCallCallback {

	public void onIncomingCall(SpamCallInfo info);

    public void onHangupCall(SpamCallInfo info);

    public void onOutgoingCall(SpamCallInfo info);

    public void onSpamCall(SpamCallInfo info);

    public void onPickupCall(SpamCallInfo info);

    public void onHandleStrangerCall(SpamCallInfo info);

}
