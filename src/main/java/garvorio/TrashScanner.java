package garvorio;

import android.content.Context;

import com.daldato.optimizer.engine.trash.ITrashScanListener;
import com.daldato.optimizer.engine.trash.TrashItem;

import java.util.List;

/**
 * One kind of trash scan; TrashScanHandler runs them in turn, each within its share of the progress.
 */
public abstract class TrashScanner {
    protected Context context;
    protected ITrashScanListener listener;
    protected volatile boolean cancelled = false;

    public TrashScanner(Context context, ITrashScanListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Adds the trash found to result, reporting progress from progressStart to progressEnd. */
    public abstract void scan(List<TrashItem> result, int progressStart, int progressEnd);

    public void cancel() {
        cancelled = true;
    }
}
