/*
 * Declares the call-side anti-spam operations returned by AntiSpamFactory.createCallManager. These
 * cover reading system call logs and contacts, listing and deleting blocked-call records one at a
 * time by id or all at once, reading and clearing the unread count, and registering a
 * SpamCallCallback.
 */
package com.daldato.optimizer.engine.antispam;

import com.daldato.optimizer.engine.antispam.model.CallLog;
import com.daldato.optimizer.engine.antispam.model.Contact;

import java.util.List;

public interface IAntiSpamCallManager {

	/**
	 * 获取系统通话记录
	 */
	public List<CallLog.SystemCallLog> querySystemCallLogs();

	/**
	 * 垃圾骚扰号码拦截记录
	 */
	public List<CallLog.BlockCallLog> queryFirewallCallLogs();

	/**
	 * 清空通话记录
	 */
	boolean deleteFirewallCallLogs();

	/**
	 * 根据ID删除拦截通话记录
	 */
	public boolean deleteFirewallCallLogById(long id);

	/**
	 * 垃圾骚扰未读条数
	 */
	public int queryNewFirewallCallsCount();

	/**
	 * 清空垃圾骚扰未读条数
	 */
	public void deleteNewFirewallCallsCount();

	/**
	 * 查询系统联系人
	 */
	public List<Contact.ContactNumber> querySystemContacts();


	/**
	 * This is the only method that takes a callback, and it has no unregister counterpart in this
	 * interface.
	 */
	void registerSpamCallCallback(SpamCallCallback spamCallCallback);

}
