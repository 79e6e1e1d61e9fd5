/*
 * Trash categories used to request scans and to group cleaned items.
 */
package com.daldato.optimizer.engine.trash;

public enum TrashType {
    INVALID_TYPE,
    LOG_FILE,
    TEMP_FILE,
    EMPTY_FOLDER,
    APK_FILE,
    LARGE_FILE,
    THUMBNAIL,
    APP_CACHE,
    UNINSTALLED_APP,
    APP_TRASH_FILE;
}
