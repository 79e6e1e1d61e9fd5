/*
 * Holds per-thread hooks for scanning and deleting files. Size measurement reports progress to a
 * scan guard in batches, and deletion reports freed bytes to a clean guard. Either walk stops
 * early once the calling thread's cancel flag is set. All state sits in ThreadLocals, so a guard
 * or flag set on one thread affects only getFileSize or deleteFile calls later made on that same
 * thread. Without a guard, sizes come from FileSizeUtil and deletion runs with no reports and no
 * cancel checks.
 */
package com.daldato.optimizer.engine.trash;

import java.io.File;

import garvorio.EngineConfig;
import garvorio.FileSizeUtil;
import garvorio.YhdsLog;

/**
 * To ensure that trash cleaning should not affect the application that calls Engine SDK. 
 * We provides APIs that application developer could get a finer grained control over a
 * scanning or cleaning progress on the current thread, and cancel it.
 */
public class TrashCleanGuard {
    /**
     * Read once when the class loads, and used only to decide whether to log.
     */
    private static final boolean debugEnabled = EngineConfig.debugEnabled;
    //ITrashScanGuard
    private static ThreadLocal<ITrashScanGuard> scanGuard = new ThreadLocal<ITrashScanGuard>();
    /**
     * Either unset (null) or true, since requestCancelScanTask never stores false.
     */
    private static ThreadLocal<Boolean> cancelScanFlag = new ThreadLocal<Boolean>();
    //ITrashCleanGuard
    private static ThreadLocal<ITrashCleanGuard> cleanGuard = new ThreadLocal<ITrashCleanGuard>();
    private static ThreadLocal<Boolean> cancelCleanFlag = new ThreadLocal<Boolean>();

    public interface ITrashScanGuard {
        /**
         * onScanProgressUpdate is called when a directory or file just visited.
         * @param type 0:file or directory
         * @param pathname pathname of the file or directory just visited.
         * @param totalFileSize total size of the scanning dir, only available when type = 0.
         * @param cleanSuggest 0:unknow, 1:just for show not for delete. 2:delete 
         * 
         */
        public void onScanProgressUpdate(int type, String pathname, long totalFileSize, int cleanSuggest);
    }

    /**
     * A null reporter removes this thread's guard, so later getFileSize calls on it fall back to
     * FileSizeUtil.
     */
    public static void setTrashScanGuard(ITrashScanGuard reporter) {
        if (reporter == null) {
            scanGuard.remove();
            if (debugEnabled) {
                YhdsLog.info("TrashCleanGuard", "removeTrashScanGuard, current thread name = " + Thread.currentThread().getName());
            }
        } else {
            scanGuard.set(reporter);
            if (debugEnabled) {
                YhdsLog.info("TrashCleanGuard", "setTrashScanGuard, current thread name = " + Thread.currentThread().getName());
            }
        }
    }

    /**
     * Counts files and bytes seen since the last report, and is reset to zero after each report.
     */
    static class ScanProgress {
        public int fileCount;
        public long byteCount;
        public ScanProgress(int fileCount, long byteCount) {
            this.fileCount = fileCount;
            this.byteCount = byteCount;
        }
    }

    /**
     * Sums sizes depth first. The cancel flag is checked on entry to every file and directory, so
     * a cancelled walk returns only the part it had already summed. A null or missing file adds 0.
     */
    private static long measureSize(File file, ScanProgress progress, AppTrashItem appTrashItem, ITrashScanGuard guard) {
        //cancel scan
        Boolean cancel = cancelScanFlag.get();
        if (cancel != null && cancel) {
            return 0;
        }

        long size = 0;
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                // listFiles gives null when the directory cannot be read, and such a directory
                // then counts as 0 bytes.
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        size += measureSize(f, progress, appTrashItem, guard);
                    }
                }
            } else if (file.isFile()) {
                long fileSize = file.length();
                size += fileSize;

                progress.fileCount += 1;
                progress.byteCount += fileSize;

                //report progress
                if (progress.fileCount >= 200) {
                    guard.onScanProgressUpdate(0, file.getAbsolutePath(), progress.byteCount, appTrashItem.cleanSuggest);
                    progress.fileCount = 0;
                    progress.byteCount = 0;
                }
            }
        }
        return size;
    }

    /**
     * When a guard is set, appTrashItem must be non-null because its cleanSuggest goes into every
     * report.
     */
    public static long getFileSize(File file, AppTrashItem appTrashItem) {
        ITrashScanGuard guard = scanGuard.get();
        long size = 0;
        if (guard != null) {
            ScanProgress progress = new ScanProgress(0, 0);
            size = measureSize(file, progress, appTrashItem, guard);
            // Flushes the last partial batch. For example, 450 files give reports at 200 and 400,
            // and then this one covering the last 50, labelled with the root path.
            if (progress.fileCount > 0) {
                guard.onScanProgressUpdate(0, file.getAbsolutePath(), progress.byteCount, appTrashItem.cleanSuggest);
            }
        } else {
            size = FileSizeUtil.getTotalSize(file);
        }
        return size;
    }


    public interface ITrashCleanGuard {
        /**
         * onCleanProgressUpdate is called when a directory or file just deleted.
         * @param clearedSize how many bytes were deleted just now.
         */
        public void onCleanedProgressUpdate(int fileCount, long clearedSize);
    }

    /**
     * A null reporter removes this thread's clean guard, so deleteFile then uses the unreported
     * walk.
     */
    public static void setTrashCleanGuard(ITrashCleanGuard reporter) {
        if (reporter == null) {
            cleanGuard.remove();
            if (debugEnabled) {
                YhdsLog.info("TrashCleanGuard", "removeTrashCleanGuard, current thread name = " + Thread.currentThread().getName());
            }
        } else {
            cleanGuard.set(reporter);
            if (debugEnabled) {
                YhdsLog.info("TrashCleanGuard", "setTrashCleanGuard, current thread name = " + Thread.currentThread().getName());
            }
        }
    }

    /**
     * Each deleted file is reported with a fileCount of 0 and the size read before deletion.
     * Children are deleted before their directory, and directories are never reported.
     */
    private static void deleteTreeWithGuard(File file, ITrashCleanGuard reporter) {
        Boolean cancel = cancelCleanFlag.get();
        if (cancel != null && cancel) {
            return;
        }
        if (file.exists()) {
            if (file.isFile()) { // think about link file?
                long fileSize = file.length();
                // The size is reported whether or not delete succeeds.
                file.delete();
                reporter.onCleanedProgressUpdate(0, fileSize);
            } else if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        deleteTreeWithGuard(children[i], reporter);
                    }
                }
                // A directory whose children were not all removed, for example after a cancel,
                // stays in place because File.delete refuses a non-empty directory.
                file.delete();
            }
        } else {
            YhdsLog.info("TrashCleanGuard", "Cannot delete " + file.getAbsolutePath()
                    + ", which not found");
        }
    }

    /**
     * Uses the same order as deleteTreeWithGuard, but makes no reports and never checks the cancel
     * flag.
     */
    private static void deleteTree(File file) {
        if (file.exists()) {
            if (file.isFile()) { // think about link file?
                file.delete();
            } else if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        deleteTree(children[i]);
                    }
                }
                file.delete();
            }
        } else {
            YhdsLog.info("TrashCleanGuard", "Cannot delete " + file.getAbsolutePath()
                    + ", which not found");
        }
    }

    /**
     * Chooses the walk according to whether the current thread has a clean guard.
     */
    public static void deleteFile(File file) {    
        ITrashCleanGuard reporter = getTrashCleanGuard();
        if (reporter != null) {
            deleteTreeWithGuard(file, reporter);
        } else {
            deleteTree(file);
        }
    }

    public static ITrashScanGuard getTrashScanGuard() {
        return scanGuard.get();
    }

    /**
     * Any non-null argument, even Boolean.FALSE, sets the flag to true. Only null clears it, and
     * until then every later measureSize on this thread returns 0.
     */
    public static void requestCancelScanTask(Boolean cancel) {
        if (cancel == null) {
            cancelScanFlag.remove();
            if (debugEnabled) {
                YhdsLog.info("TrashCleanGuard", "[remove] requestCancelScanTask, current thread name = " + Thread.currentThread().getName());
            }
        } else {
            cancelScanFlag.set(true);
            if (debugEnabled) {
                YhdsLog.info("TrashCleanGuard", "requestCancelScanTask, current thread name = " + Thread.currentThread().getName());
            }
        }
    }

    public static ITrashCleanGuard getTrashCleanGuard() {
        return cleanGuard.get();
    }

    /**
     * Works like requestCancelScanTask: any non-null value sets the flag, and until null clears
     * it, deleteTreeWithGuard on this thread removes nothing.
     */
    public static void requestCancelCleanTask(Boolean cancel) {
        if (cancel == null) {
            cancelCleanFlag.remove();
            if (debugEnabled) {
                YhdsLog.info("TrashCleanGuard", "[remove] requestCancelCleanTask, current thread name = " + Thread.currentThread().getName());
            }
        } else {
            cancelCleanFlag.set(true);
            if (debugEnabled) {
                YhdsLog.info("TrashCleanGuard", "requestCancelCleanTask, current thread name = " + Thread.currentThread().getName());
            }
        }
    }

}
