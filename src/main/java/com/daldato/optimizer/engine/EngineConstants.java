package com.daldato.optimizer.engine;

/**
 * Engine 模块的常量。
 *
 */
public class EngineConstants {

    /**
     * YD Engine的包名。
     */
    public static final String ACTION_PACKAGE_NAME = "com.daldato.optimizer.engine";

    /**
     * 垃圾清理规则：大文件清理规则数据Id。
     */
    public static final String DB_ID_LARGE_DIRS = "largedirs";

    /**
     * 垃圾清理规则：应用残留规则数据Id。
     */
    public static final String DB_ID_UNINSTALLED_APP_TRASH = "apptrash";

    /**
     * 广告扫描规则。
     */
    public static final String DB_ID_AD = "ad";

    /**
     * Boot提示白名单数据ID。
     */
    public static final String DB_ID_BOOT_WHITE_LIST = "boot_whitelist";

    /**
     * 进程管理白名单ID。
     */
    public static final String DB_ID_PROCESS_WHITE_LIST = "process_whitelist";

    /**
     * 系统进程白名单ID。
     */
    public static final String DB_ID_SYS_PROCESS_WHITE_LIST = "system_whitelist";

    /**
     * Intent的扩展{@linkplain #EXTRA_ACHIEVE_UPGRADE}，表明是否正在进行远程数据库升级操作。
     */
    public static final String EXTRA_ACHIEVE_UPGRADE = "extra.isupgrade";

    /**
     * 号码标记数据。
     */
    public static final String DB_ID_ANTISPAM_PHONELABEL = "antispam_phonelabel";

    /**
     * 关键词数据
     */
    public static final String DB_ID_ANTISPAM_KEYWORDS = "antispam_keywords";

    /**
     * 归属地数据
     */
    public static final String DB_ID_ANTISPAM_PHONELOCATION = "antispam_phonelocation";

    /**
     * 先验贝叶斯数据。
     */
    public static final String DB_ID_ANTISPAM_NBC = "antispam_nbc";

    /**
     * 公共电话号码数据ID。
     * 
     */
    public static final String DB_ID_CLASSIFIED_PUBLIC_PHONE = "classified_public_phone";

}
