/*
 * Lists every non-directory file under a root, descending at most three directory levels, and
 * wraps each one as a LargeFileItem through FileTypeHelper, with no size filter.
 */
package garvorio;

import com.daldato.optimizer.engine.trash.LargeFileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LargeFileScanner {
    /**
     * Cleared and refilled by each scanLargeFiles call and returned directly, so the list a caller
     * holds is emptied by the next call.
     */
    private List<LargeFileItem> largeFiles = new ArrayList<LargeFileItem>();
    private List<File> subdirs = new ArrayList<File>();
    private List<File> skippedFiles = new ArrayList<File>();

    public LargeFileScanner() {

    }

    public List<LargeFileItem> scanLargeFiles(String scanPath) {
        File rootDir = new File(scanPath);
        largeFiles.clear();

        if (!rootDir.isDirectory()) {
            return largeFiles;
        }

        scanDirectory(rootDir, 1);
        return largeFiles;
    }

    /**
     * 收集目录下的所有文件，最多递归三层
     */
    private void scanDirectory(File rootDir, int depth) {
        // The root is depth 1, so files are collected from the root and from two levels of
        // subdirectories below it.
        if (depth > 3) {
            return;
        }

        if (!rootDir.exists()) {
            return;
        }

        File[] files = rootDir.listFiles();
        if (files != null) {

            for (int i = 0; i < files.length; i++) {
                if (!files[i].isDirectory()) {
                    largeFiles.add(FileTypeHelper.createLargeFileItem(files[i], files[i].getName()));
                } else {
                    scanDirectory(files[i], depth + 1);
                }
            }
        }


    }
}
