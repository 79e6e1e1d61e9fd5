/*
 * Provides the anti-spam manager implementations through one lazily created factory object. Each
 * create method delegates to the getInstance method of the matching implementation class and
 * returns that result typed as the engine interface. The factory keeps no state besides its own
 * instance, so callers need only the base AntiSpamManagerFactory type.
 */
package com.daldato.optimizer.engine.antispam;

import android.content.Context;

import garvorio.AntiSpamCallManager;
import garvorio.AntiSpamManagerFactory;
import garvorio.AchieveInfoManagerImpl;
import garvorio.AntiSpamPhoneLabelManagerImpl;
import garvorio.AntiSpamSmsManagerImpl;
import garvorio.BlackListManagerImpl;
import garvorio.LocationCodecFactory;
import garvorio.RadiationMonitorSamplerImpl;

public class AntiSpamFactory extends AntiSpamManagerFactory {

	private static AntiSpamFactory instance;

	private AntiSpamFactory() {
	}

	/**
	 * Synchronized so that two threads calling first at the same moment still create a single
	 * factory. The return type is the base factory, which hides this subclass.
	 */
	public synchronized static AntiSpamManagerFactory getInstance() {
		if (instance == null) {
			instance = new AntiSpamFactory();
		}
		return instance;
	}

	@Override
	public IAntiSpamCallManager createCallManager(Context context) {
		return AntiSpamCallManager.getInstance(context);
	}

	@Override
	public IAntiSpamSmsManager createSmsManger(Context context) {
		return AntiSpamSmsManagerImpl.getInstance(context);
	}

	@Override
	public IAntiSpamPhoneLabelManager createPhoneLabelManager(Context context) {
		return AntiSpamPhoneLabelManagerImpl.getInstance(context);
	}

	@Override
	public IAntiSpamBlackListManager createBlackListManger(Context context) {
		return BlackListManagerImpl.getInstance(context);
	}

	@Override
	public IRadiationMonitorSampler createRadiationMonitorManager(Context context) {
		return RadiationMonitorSamplerImpl.getInstance(context);
	}

	/**
	 * The context argument is not used here, because LocationCodecFactory.getInstance takes none.
	 */
	@Override
	public ILocationCodec createLocationCodecManger(Context context) {
		return LocationCodecFactory.getInstance();
	}

	@Override
	public IAntiSpamAchieveInfoManager createAchieveInfoManager(Context context) {
		return AchieveInfoManagerImpl.getInstance(context);
	}
}
