package com.daldato.optimizer.engine.trash;

import android.content.Context;

import java.io.File;
import java.io.Serializable;

import garvorio.AppCacheTrashScanner;

/**
 * A basic class that represents a trash file.
 *
 */
public class TrashItem implements Serializable {

    /**
     * Type of trash.
     */
    public TrashType trashType;
    
    /**
     * Size of trash in bytes.
     */
    public long size;
    
    /**
     * Path of trash, either a folder or a file
     */
    public String filePath;

    /**
     * If trashType is {@link TrashType#APP_CACHE}, this field represents the app package name
     */
    public String pkgName;
    /**
     * This is also for trashType {@link TrashType#APP_CACHE}, showing user which caches are eliminated.
     */
    public String appName;
    /**
     * Whether has been cleaned
     */
    private boolean cleaned;

    /**
     * @return
     *      the app name for app caches, otherwise the trash file path.
     */
    public String getTrashDesc() {
        // Returns appName for APP_CACHE and filePath otherwise; either may be null if unset.
        return trashType == TrashType.APP_CACHE ? appName : filePath;
    }

    /**
     * Clean the corresponding trash by path.
     *
     */
    public void clean(Context context) {
        // App caches are cleared by package name. Everything else is deleted from disk through
        // TrashCleanGuard, so any clean guard or cancel flag on this thread applies.
        if (trashType == TrashType.APP_CACHE) {
            AppCacheTrashScanner.clearAppCache(context, pkgName);
        } else {
            TrashCleanGuard.deleteFile(new File(filePath));
        }
        // Set after either branch returns; no result from the clearing or deletion is consulted.
        cleaned = true;
    }
    
    public boolean isCleaned() {
        return cleaned;
    }
}
