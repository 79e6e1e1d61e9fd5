package com.daldato.optimizer.engine.processmgr;

/**
 * A callback listener to be notified the result of process killing
 *
 */
public interface IProcessKillListener {

    /**
     * called when an application was killed
     */
    public void onKilled(ProcessItem processItem);
}
