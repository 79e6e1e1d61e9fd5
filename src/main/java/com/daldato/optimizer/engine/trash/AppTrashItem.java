package com.daldato.optimizer.engine.trash;

import java.io.Serializable;

/**
 * A class that represents a corresponding application trash file. 
 * <p>
 * A AppTrashItem object contains a trash item, and some views of the item.
 * 
 *
 */
public class AppTrashItem extends TrashItem implements Serializable {

    // Clean Type
    public static final int CLEAN_SUGGEST_UNKNOWN = 0;
    /**
     * Values for cleanSuggest. TrashCleanGuard passes this value to scan guards as their
     * cleanSuggest argument.
     */
    public static final int CLEAN_SUGGEST_RESERVE = 1;
    public static final int CLEAN_SUGGEST_CLEAN = 2;

    // file type
    public static final int FILE_TYPE_UNKNOWN = 0;
    /**
     * Values for fileType, where FILE_TYPE_UNKNOWN is the default for files whose type was not
     * resolved.
     */
    public static final int FILE_TYPE_MUSIC = 1;
    public static final int FILE_TYPE_VIDEO = 2;
    public static final int FILE_TYPE_IMAGE = 3;
    public static final int FILE_TYPE_DATA = 4;
    public static final int FILE_TYPE_CACHE = 5;
    public static final int FILE_TYPE_DOWNLOAD = 6;
    /**
     * CLEAN_SUGGEST_RESERVE means app suggest to keep; CLEAN_SUGGEST_CLEAN means app suggest to clean.
     * CLEAN_SUGGEST_UNKNOWN means app does not make suggestions
     */
    public int cleanSuggest = CLEAN_SUGGEST_UNKNOWN;

    /**
     * Values for appType; new items start as APP_TYPE_OTHERS.
     */
    public static final int APP_TYPE_OTHERS = 0;
    public static final int APP_TYPE_NETWORK = 1;
    public static final int APP_TYPE_MEDIA = 2;
    public static final int APP_TYPE_MAP = 3;
    public int appType = APP_TYPE_OTHERS;

    /** file types not resolved, eg. files in thumbnails folder or cache folder */
    public int fileType = FILE_TYPE_UNKNOWN;

    /** these folder paths should be clean */
    public String pathDesp;

    /**
     * Sets trashType so that TrashItem.clean takes the file deletion branch, not the app cache
     * branch.
     */
    public AppTrashItem() {
        trashType = TrashType.APP_TRASH_FILE;
    }
}
