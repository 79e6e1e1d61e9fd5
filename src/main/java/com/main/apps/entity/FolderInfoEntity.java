/*
 * Entity for a folder: the AppInfo entries it holds plus two int counters, promptCount and mark.
 */
package com.main.apps.entity;

import com.main.apps.database.DbContent;

import java.util.ArrayList;

public class FolderInfoEntity extends BaseEntity {

	/**
	 * 文件夹内的app列表
	 */
	public ArrayList<DbContent.AppInfo> apps;

	/**
	 * 提示数
	 */
	public int promptCount, mark;
}
