package garvorio;

import android.content.Context;

/**
 * 初始化垃圾扫描的规则库（应用垃圾库与大目录库）。
 */
public class TrashScanHelper {

    public static void init(Context context) {
        CacheHelper.ensureInitialized(context);
        ResidualHelper.initDatabase(context);
    }
}
