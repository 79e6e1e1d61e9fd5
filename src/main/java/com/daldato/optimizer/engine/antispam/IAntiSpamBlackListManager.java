/*
 * Declares the blacklist and whitelist operations that AntiSpamFactory.createBlackListManger
 * returns. Numbers can be added one at a time or in batches as BlackWhiteNumber lists, queried as
 * whole lists, checked by number, updated, and moved between the two lists. Blacklist entries
 * carry a spamId and can also carry a blockType, while whitelist entries carry only a name and a
 * number. Blacklist entries are deleted by id, and every change reports success as a boolean.
 */
package com.daldato.optimizer.engine.antispam;

import com.daldato.optimizer.engine.antispam.model.BlackWhiteNumber;

import java.util.List;

public interface IAntiSpamBlackListManager {

	/**
	 * 添加黑名单号码
	 *
	 * @param spamId
	 *            黑名单类型
	 */
	public boolean addNumberToBlackList(String name, String number, int spamId);

	/**
	 * 添加黑名单号码并指定拦截类型
	 */
	public boolean addNumberToBlackList(String name, String number, int spamId,
			int blockType);

	/**
	 * 添加黑名单批量处理
	 */
	public boolean addNumberToBlackList(List<BlackWhiteNumber> blackList,
			int blockType);

	/***
	 * 查询黑名单
	 */
	public List<BlackWhiteNumber> queryBlackList();

	/**
	 * 删除黑名单
	 */
	public boolean deleteBlackListById(long id);

	/**
	 * 修改黑名单
	 */
	public boolean updateBlackList(String name, String number, int spamId,
			int blockType);

	/**
	 * 判断是否为黑名单号码
	 */
	public boolean isBlackNumber(String number);

	/**
	 * 添加到白名单
	 */
	public boolean addNumberToWhiteList(String name, String number);

	/**
	 * 批量添加白名单
	 */
	public boolean addNumberToWhiteList(List<BlackWhiteNumber> whiteList);

	/**
	 * 查询白名单
	 */
	public List<BlackWhiteNumber> queryWhiteList();

	/**
	 * 更新白名单
	 */
	public boolean updateWhiteList(String name, String number);

	/**
	 * 判断是否为白名单号码
	 */
	public boolean isWhiteNumber(String number);

	/**
	 * 黑名单转移到白名单
	 */
	public boolean moveBlackListToWhiteList(String name, String number);

	/**
	 * 白名单转移到黑名单中
	 */
	public boolean moveWhiteListToBlackList(String name, String number);

}
