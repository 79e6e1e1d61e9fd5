package com.daldato.optimizer.engine.processmgr;

import java.util.List;

/**
 * A callback listener to be notified the result of process scanning
 *
 */
public interface IProcessScanListener {
    /**
     * called when process scanning begins
     */
    public void onScanStart();

    /**
     * called when process scanning finishes
     *
     * @param items all process items
     */
    public void onScanFinish(List<ProcessItem> items);

    /**
     * called when need to update the progress of process scanning
     *
     * @param item scanned process item
     * @param progress scanning progress
     */
    public void onProgressUpdate(ProcessItem item, int progress);

}
