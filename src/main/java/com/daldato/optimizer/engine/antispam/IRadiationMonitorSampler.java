/*
 * Declares registration of a single RadioMonitorChangedCallback and its removal.
 */
package com.daldato.optimizer.engine.antispam;

public interface IRadiationMonitorSampler {
	public void registerRadioMonitorCallback(RadioMonitorChangedCallback radioMonitorCallback);

	/**
	 * Takes no argument, so it cannot name which callback to drop.
	 */
	public void unRegisterRadioMonitorChangedCallback();
}
