package com.daldato.optimizer.engine;

/**
 * This class indicates the interface of the update progress listener
 *
 */
public interface IEngineUpdateListener {

    /**
     * Called when an update process start
     */
    public void onUpdateStart();

    /**
     * Called when an update process finished
     */
    public void onUpdateFinish(boolean success);

    /**
     * Called when an download canceled.
     */
    public void onDownloadCanceled();

    /**
     * Called when update progress changed
     *
     * @param progress the update progress
     */
    public void onUpdateProgress(int progress);
}
