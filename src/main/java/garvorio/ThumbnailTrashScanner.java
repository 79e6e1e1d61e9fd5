package garvorio;

import android.content.Context;

import com.daldato.optimizer.engine.trash.ITrashScanListener;
import com.daldato.optimizer.engine.trash.TrashItem;
import com.daldato.optimizer.engine.trash.TrashType;

import java.io.File;
import java.util.List;

/**
 * Finds the thumbnail caches of the gallery (DCIM/.thumbnails and the like) under each SD card root.
 */
public class ThumbnailTrashScanner extends TrashScanner {
    private static final String[] THUMBNAIL_DIRS = {"DCIM/.thumbnails", "Pictures/.thumbnails"};

    private final String[] sdDirs;

    public ThumbnailTrashScanner(Context context, String[] sdDirs, ITrashScanListener listener) {
        super(context, listener);
        this.sdDirs = sdDirs;
    }

    @Override
    public void scan(List<TrashItem> result, int progressStart, int progressEnd) {
        int count = sdDirs.length * THUMBNAIL_DIRS.length;
        int done = 0;
        for (String root : sdDirs) {
            for (String name : THUMBNAIL_DIRS) {
                if (cancelled) {
                    return;
                }
                File dir = new File(root, name);
                if (listener != null) {
                    listener.onProgressUpdate(progressStart + (progressEnd - progressStart) * done++ / count,
                            dir.getAbsolutePath());
                }
                long size = FileSizeUtil.getTotalSize(dir);
                if (dir.isDirectory() && size > 0) {
                    TrashItem item = new TrashItem();
                    item.trashType = TrashType.THUMBNAIL;
                    item.filePath = dir.getAbsolutePath();
                    item.size = size;
                    result.add(item);
                    if (listener != null) {
                        listener.onTrashFound(item);
                    }
                }
            }
        }
    }
}
