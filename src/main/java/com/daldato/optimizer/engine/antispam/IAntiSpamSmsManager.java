/*
 * Declares SMS anti-spam operations returned by AntiSpamFactory.createSmsManger. These cover
 * reading system messages, managing user keywords, scanning messages locally or through the cloud
 * engine into a SpamSmsInfo, and keeping blocked-SMS records. Blocked records can be listed,
 * deleted, restored and counted for all messages, by id, or by a category id string. Each of the
 * two auto-update switches takes an enable flag and an int router. Reporting messages and
 * registering a SpamSmsCallBack complete the interface.
 */
package com.daldato.optimizer.engine.antispam;

import com.daldato.optimizer.engine.antispam.model.FirewallSms;
import com.daldato.optimizer.engine.antispam.model.SmsInMessage;
import com.daldato.optimizer.engine.antispam.model.SpamSmsInfo;

import java.util.List;

public interface IAntiSpamSmsManager {

	/**
	 * 获取系统短信
	 */
	public List<SmsInMessage> querySystemSmsMessages();

	/**
	 * 获取最近三十天内的系统短信
	 */
	public List<SmsInMessage> queryLast30DayOfSystemSmsMessages();

	/**
	 * 获取所有用户关键字
	 */
	public List<String> queryAllUserKeywords();

	/**
	 * 添加用户敏感关键字
	 */
	public boolean addUserKeywords(String keyword);

	/**
	 * 删除关键字
	 */
	public boolean deleteUserKeywords(String keyword);

	/**
	 * 更新用户敏感关键字
	 */
	public boolean updateUserKeywords(String oldKeyword, String newKeyword);

	/**
	 * 反馈上报短信
	 */
	public void reportSmsMessages(List<SmsInMessage> messageList);

	/**
	 * 设置是否自动更新在线关键字
	 */
	public void enableAutoUpdateKeywords(boolean enable, int router);

	/**
	 * 设置是否自动更新在线朴素贝叶斯字库
	 */
	public void enableAutoUpdateNbcKeywords(boolean enable, int router);

	/**
	 * 拦截短信记录
	 */
	public List<FirewallSms> queryFirewallSmses();

	/**
	 * 删除拦截短信记录
	 */
	boolean deleteFirewallSmses();

	/**
	 * 根据ID删除拦截短信记录
	 */
	public boolean deleteFirewallSmsById(long id);

	/**
	 * 根据类型删除拦截记录
	 */
	public boolean deleteCategoryFirewallSmses(String categroy_id);

	/**
	 * 根据ID恢复拦截短信到系统
	 */
	public boolean restoreSmsMessage(long id);

	/**
	 * 根据类型获取拦截短信记录
	 */
	public List<FirewallSms> queryCategoryFirewallSmses(String categroy_id);

	/**
	 * 获取全部垃圾骚扰未读条数
	 */
	public int queryNewFirewallSmsesCount();

	/**
	 * 获取分类（垃圾短信、某类型）未读条数
	 */
	public int queryNewCategoryFirewallSmsesCount(String categroy_id);

	/**
	 * 全部记录未读条数清零
	 *
	 */
	public void deleteNewFirewallSmsesCount();

	/**
	 * 根据类型对未读条数清零
	 */
	public void deleteNewCategoryFirewallSmsesCount(String categroy_id);

	/**
	 * 扫描短信
	 */
	public SpamSmsInfo scanSmsMessage(SmsInMessage message);

	/**
	 * 根据号码和内容扫描短信
	 */
	public SpamSmsInfo scanSmsMessage(String address, String body);

	/**
	 * 使用云端引擎扫描短信
	 */
	public SpamSmsInfo scanSmsMessageForCloudEngine(SmsInMessage message);

	/**
	 * 注册垃圾短信拦截接口
	 */
	public void registerSpamSmsCallback(SpamSmsCallBack smsCallback);

	/**
	 * Takes a SpamSmsInfo, the same type the scan methods return, so a scan result can be passed
	 * straight in.
	 */
	public void addFirewallSms(SpamSmsInfo sms);

}
