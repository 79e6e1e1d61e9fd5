package com.daldato.optimizer.engine.trash;

/**
 * A callback listener to be notified about cleaning status.
 *
 */
public interface ITrashCleanListener {

    /**
     * This callback is called when trash files are being cleaned.
     *
     * @param totalCount
     *            Total trash count
     * @param trashItem
     *            The item that was being cleaned
     */
    public void onCleaned(int totalCount, TrashItem trashItem);


    /**
     * This callback is called when cleaning task of a certain type of trash is about to start.
     */
    public void onGroupStart(TrashType trashType);


    /**
     * This callback is called when cleaning task of a certain type of trash is finished.
     */
    public void onGroupFinish(TrashType trashType);

    /**
     * This callback is called when cleaning task starts.
     */
    public void onStart();

    /**
     * This callback is called when cleaning task finishes.
     *
     */
    public void onFinish();
}
