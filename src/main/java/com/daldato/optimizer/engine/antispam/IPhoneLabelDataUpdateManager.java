/*
 * Declares the schedule for phone-label data updates: a timed alarm, an automatic update, and a
 * manual update that reports to an IEngineUpdateListener and can be cancelled.
 */
package com.daldato.optimizer.engine.antispam;

import com.daldato.optimizer.engine.IEngineUpdateListener;

public interface IPhoneLabelDataUpdateManager {

	/**
	 * 根据时间设置定时更新
	 */
	public void scheduleAlarmEvent(long time);

	/**
	 * 手动更新对外接口
	 */
	public void manualUpdate(IEngineUpdateListener listener);

	/**
	 * 自动调用更新
	 */
	public void autoDbUpdate();

	/**
	 * 手动更新取消
	 */
	public void cancelManualUpdate();
}
