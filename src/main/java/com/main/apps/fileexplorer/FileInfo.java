package com.main.apps.fileexplorer;

import android.graphics.drawable.Drawable;

/**
 * 文件列表中的一项
 */
public class FileInfo {
	/** 显示的文件名 */
	public String filename;
	public String filepath;
	public String shortName;
	/** 0 文件，1 目录，2 返回上一级 */
	public int viewtype;
	/** 8 内置存储，9 外置存储 */
	public int from;
	/** 文件类型，见 FileUtil */
	public int filetype;
	/** 1 表示默认下载目录 */
	public int isDefault;
	public Drawable fileIcon;
}
