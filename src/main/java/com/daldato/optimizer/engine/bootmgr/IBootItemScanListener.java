/*
 * Receives the events of a startup entry scan, from its start through per-item progress to the
 * finished list.
 */
package com.daldato.optimizer.engine.bootmgr;

import java.util.List;

public interface IBootItemScanListener {
    void onScanStart();

    void onScanFinish(List<BootItem> list);

    void onProgressUpdate(BootItem item, int progress);
}
