/*
 * Declares phone-label operations returned by AntiSpamFactory.createPhoneLabelManager. These cover
 * user-added labels keyed by label text and type, stranger-call logs in all, unmarked and marked
 * views with deletes and an unread count, label lookup by number from local or cloud data,
 * reporting calls, and switches for automatic updates. The update switches each take an enable
 * flag and an int flag.
 */
package com.daldato.optimizer.engine.antispam;

import com.daldato.optimizer.engine.antispam.model.AchieveInfo;
import com.daldato.optimizer.engine.antispam.model.CallLog;

import java.util.List;

public interface IAntiSpamPhoneLabelManager {

	/**
	 * 添加用户标注号码
	 */
	public boolean addUserPhoneLabel(String label, int labelType);

	/**
	 * 获取用户标注号码
	 */
	public List<String> queryPhoneLabelList(int type);

	/**
	 * 删除用户添加标注号码
	 */
	public boolean deleteUserPhoneLabelByName(String label);

	/**
	 * 获取所有陌生来电记录
	 */
	public List<CallLog.StrangerCallLog> queryAllStrangerCallLogs();

	/**
	 * 获取陌生来电通话记录
	 */
	public List<CallLog.StrangerCallLog> queryStrangerCallLogs();

	/**
	 * 获取标记陌生号码
	 */
	public List<CallLog.StrangerCallLog> queryMarkedStrangerCallLogs();

	/***
	 * 根据ID删除标记的陌生号码记录
	 */
	public boolean deleteMarkedStrangerCallLogById(long id);

	/**
	 * 删除所有标记的陌生来电记录
	 */
	public boolean deleteMarkedStrangerCallLogs();

	/**
	 * 删除所有陌生来电记录
	 */
	public boolean deleteAllStrangerCallLogs();

	/**
	 * 陌生来电新记录数
	 */
	public int queryNewStrangerPhoneLabelCount();

	/***
	 * 清空陌生来电新记录数
	 */
	public void deleteNewStrangerPhoneLabelCount();

	/**
	 * 本地查询号码标注
	 */
	public AchieveInfo.PhoneLabel queryLocalPhoneLabelbyNumber(String strPhoneNumber);

	/**
	 * The cloud counterpart of queryLocalPhoneLabelbyNumber, taking the same number string and
	 * returning the same AchieveInfo.PhoneLabel type.
	 */
	public AchieveInfo.PhoneLabel queryCloudPhoneLabelbyNumber(String strPhoneNumber);

	/**
	 * 获取号码标注类型
	 */
	public int getPhoneLabelType(String number);

	/**
	 * 是否开启自动更新号码标注数据
	 */
	public void enableAutoUpdatePhoneLabel(boolean enable, int flag);

	/**
	 * These reporting calls take only number and label strings and return void, so callers get no
	 * success result.
	 */
	public void cancelReportedPhoneLabel(String number);

	public void reportPhoneLabel(String number, String label);

	public void reportShowLabelNumber(String number);

	public void enableQueryCloudPhoneLabel(boolean enable);

	/**
	 * 是否需要自动更新公共电话号码
	 */
	public void enableAutoUpdatePublicPhoneNumber(boolean enable, int flag);

	/**
	 * 是否需要自动更新电话号码归属地
	 */
	public void enableAutoUpdatePhoneLocation(boolean enable, int flag);
}
