package com.evreria.cathaymarket.service.database;

/**
 * 下载记录的类型
 */
public enum EnumApkType {
	SOFTWARE
}
