package com.daldato.optimizer.engine.trash;

import java.util.List;

/**
 * A callback listener to be notified about scanning status.
 *
 */
public interface ITrashScanListener {

    /**
     * This callback is called when trash files are being scanned
     *
     * @param trashType the type of trash item which is being scanned
     * @param desc the description of this trash item
     */
    public void onProgressUpdate(int trashType, String desc);

    /**
     * This callback is called when a trash item is scanned.
     *
     * @param trashItem the trash item scanned.
     */
    public void onTrashFound(TrashItem trashItem);

    /**
     * Called when scanning finishes, with the list of trash items found; it is the counterpart of
     * onStart.
     */
    public void onFinish(List<TrashItem> trashItems);

    /**
     *
     * This callback is called when scanning task starts.
     *
     */
    public void onStart();

}
