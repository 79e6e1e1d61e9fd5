/*
 * Holds one app's cache size, icon, install flag and version details, with no behavior.
 */
package com.main.apps.entity;

import android.graphics.drawable.Drawable;

public class AppCacheInfo extends BaseEntity {
	public String packageName;
	public String appName;
	public long cachesize;
	public Drawable icon;
	public boolean isinstall;
	public String versionName = "0";
	public int versionCode;
}
