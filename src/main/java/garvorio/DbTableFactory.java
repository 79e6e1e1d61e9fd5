/*
 * Maps a table name to the recurring task that maintains that table, so callers can iterate
 * tableNames and build one task per name. Every one of the twelve names in tableNames has a branch
 * in createTable.
 */
package garvorio;

public class DbTableFactory {
    public static final String[] tableNames = new String[]{
            "ad", "apptrash", "antispam_phonelabel", "antispam_keywords",
            "classified_public_phone", "antispam_phonelocation", "largedirs",
            "process_whitelist", "system_whitelist", "boot_whitelist", "antispam_nbc",
            "antispam_profiles"};

    /**
     * Because the literal is the receiver of equals, a null name falls through to return null just
     * like an unknown name does. Each task is constructed with the name it was picked for.
     */
    public static RecurringTask createTable(String tableName) {
        if ("ad".equals(tableName)) {
            return new AdResCache(tableName);
        }
        if ("apptrash".equals(tableName)) {
            return new SystemCacheTrash(tableName);
        }
        if ("antispam_phonelabel".equals(tableName)) {
            return new PhoneLabelUpdateTask(tableName);
        }
        if ("antispam_keywords".equals(tableName)) {
            return new LocationDbUpdateTask(tableName);
        }
        if ("classified_public_phone".equals(tableName)) {
            return new PublicPhoneNumberUpdateTask(tableName);
        }
        if ("antispam_phonelocation".equals(tableName)) {
            return new PhoneLocationUpdateTask(tableName);
        }
        if ("largedirs".equals(tableName)) {
            return new ResidualFileTrash(tableName);
        }
        if ("process_whitelist".equals(tableName)) {
            return new DefaultRecurringTask(tableName);
        }
        if ("system_whitelist".equals(tableName)) {
            return new SystemListPolicy(tableName);
        }
        if ("boot_whitelist".equals(tableName)) {
            return new BootWhiteListSetting(tableName);
        }
        if ("antispam_profiles".equals(tableName)) {
            return new ProfilesUpdateTask(tableName);
        }
        if ("antispam_nbc".equals(tableName)) {
            return new PublicPhoneDbUpdateTask(tableName);
        }
        return null;
    }
}
