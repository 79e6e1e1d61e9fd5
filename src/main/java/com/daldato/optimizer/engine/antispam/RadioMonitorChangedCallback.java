/*
 * Receives audio-route and radio-state change notifications as raw integers.
 */
package com.daldato.optimizer.engine.antispam;

public interface RadioMonitorChangedCallback {

    public void onAudioRouteChanged(int route);

    public void onRadioStateChanged(int state);
}
