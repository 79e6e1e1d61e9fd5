package com.daldato.optimizer.engine.trash;

/**
 * Trash file types.
 *
 * For trash which is not file, eg. app caches and obsolete shortcuts, their type
 * are assigned as {@link #INVALID_TYPE}.
 *
 */
public enum TrashFileType {

    /** Invalid file type */
    INVALID_TYPE,

    /** Unknown file type */
    TYPE_UNKNOWN,

    /** Archive file type */
    TYPE_ARCHIVE,

    /** Video category file type */
    TYPE_VIDEO,

    /** Audio category file type */
    TYPE_AUDIO,

    /** Document category file type */
    TYPE_DOCUMENT,

    /** Folder file type */
    TYPE_DIRECTORY,

    /** Apk file type */
    TYPE_APK,

    /** Font file type */
    TYPE_FONT,

    /** Temp file type */
    TYPE_TEMP,

    /** Log file type */
    TYPE_LOG,

    /** Picture file type */
    TYPE_PICTURE,
}
