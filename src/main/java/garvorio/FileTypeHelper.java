/*
 * Classifies a file by extension into a TrashFileType, and wraps a file as a LargeFileItem
 * carrying its path, length and that type. getFileType lowercases the name and strips spaces, then
 * tests the extension lists in a fixed order, so the first list that matches wins.
 */
package garvorio;

import com.daldato.optimizer.engine.trash.LargeFileItem;
import com.daldato.optimizer.engine.trash.TrashFileType;

import java.io.File;

public class FileTypeHelper {

    // 视频文件
    private static final String[] videoExts = new String[] {
            ".avi", ".rm", ".rmvb", ".3gp", ".mkv", ".mp4", ".m4v", ".flv",
            ".mpg", ".wmv", ".mov", ".f4v", ".bdv"
    };
    // 音频文件
    private static final String[] audioExts = new String[] {
            ".mp3", ".ogg", ".wav", ".ape", ".acc", ".midi", ".flac"
    };
    // 文档
    private static final String[] documentExts = new String[] {
            ".doc", ".docx", ".ppt", ".pptx", ".xls", ".xlsx", ".pdf", ".txt",
            ".epub", ".umd", ".ebk3", ".mobi"
    };
    // 压缩文件
    private static final String[] archiveExts = new String[] {
            ".zip", ".rar", ".7z", ".bz", ".gz", ".gzip", ".tar", ".tgz"
    };
    // 安装包、字体、临时文件和日志
    private static final String[] tempExts = new String[] {
            ".apk", ".ttf", ".tmp", ".log"
    };
    // 图片文件
    private static final String[] imageExts = new String[] {
            ".bmp", ".psd", ".raw", ".gif", ".png", ".jpg", ".jpeg"
    };

    /**
     * Parallel to tempExts by index: .apk, .ttf, .tmp and .log map to these four types in order,
     * so both arrays must keep the same length and order.
     */
    private static final TrashFileType tempFileTypes[] = new TrashFileType[] {
            TrashFileType.TYPE_APK, TrashFileType.TYPE_FONT,
            TrashFileType.TYPE_TEMP, TrashFileType.TYPE_LOG
    };

    public static LargeFileItem createLargeFileItem(File file, String name) {
        LargeFileItem item = new LargeFileItem();
        item.filePath = file.getAbsolutePath();
        // The length is read from disk; File.length gives 0 for a file that does not exist.
        item.size = file.length();
        item.largeFileType = getFileType(file);
        return item;
    }

    /**
     * Null gives INVALID_TYPE and any directory gives TYPE_DIRECTORY before any name is checked.
     */
    public static TrashFileType getFileType(File file) {
        if (file == null) {
            return TrashFileType.INVALID_TYPE;
        } else if (file.isDirectory()) {
            return TrashFileType.TYPE_DIRECTORY;
        }

        // For example, "My Clip.MP4" becomes "myclip.mp4" and is reported as TYPE_VIDEO, while
        // "a.tar.gz" is caught by .gz in the archive list first. A name with no listed ending
        // gives TYPE_UNKNOWN.
        String name = file.getName().toLowerCase().replace(" ", "");
        for (String ext : archiveExts) {
            if (name.endsWith(ext)) {
                return TrashFileType.TYPE_ARCHIVE;
            }
        }
        for (String s : imageExts) {
            if (name.endsWith(s)) {
                return TrashFileType.TYPE_PICTURE;
            }
        }
        for (String ext : videoExts) {
            if (name.endsWith(ext)) {
                return TrashFileType.TYPE_VIDEO;
            }
        }
        for (String s : audioExts) {
            if (name.endsWith(s)) {
                return TrashFileType.TYPE_AUDIO;
            }
        }
        for (String s : documentExts) {
            if (name.endsWith(s)) {
                return TrashFileType.TYPE_DOCUMENT;
            }
        }
        for (int i = 0; i < tempExts.length; i++) {
            if (name.endsWith(tempExts[i])) {
                return tempFileTypes[i];
            }
        }
        return TrashFileType.TYPE_UNKNOWN;
    }
}
