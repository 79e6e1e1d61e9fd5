/*
 * Receives a startup entry that has been reported as changed.
 */
package com.daldato.optimizer.engine.bootmgr;

public interface IBootItemChangedListener {
    void onBootItemChanged(BootItem info);
}
