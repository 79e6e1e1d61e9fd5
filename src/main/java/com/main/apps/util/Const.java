package com.main.apps.util;

import android.os.Environment;

public class Const {
    /** 外部存储根目录 */
    public static final String SDCARD = Environment.getExternalStorageDirectory().getPath();
}
