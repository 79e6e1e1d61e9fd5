/*
 * Declares two ways of getting the achievement data as an AchieveInfo: reading the data already
 * held, or pulling the latest copy.
 */
package com.daldato.optimizer.engine.antispam;

import com.daldato.optimizer.engine.antispam.model.AchieveInfo;

public interface IAntiSpamAchieveInfoManager {
	/**
	 * 获取成就信息
	 */
	public AchieveInfo getAchieveInfo();

	/**
	 * 获取最新成就信息
	 */
	public AchieveInfo pullAchieveInfo();
}
