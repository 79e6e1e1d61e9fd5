/*
 * Trash entry for leftovers of uninstalled apps; its constructor fixes the type to
 * UNINSTALLED_APP. Subclasses split the files into a trash set and a keep set, and each set has
 * its own selection flag, cleaned state and clean method.
 */
package com.daldato.optimizer.engine.trash;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public abstract class UninstalledAppItem extends TrashItem implements Serializable {

    public String[] uninstalledPkgNames;

    public String appTag;

    public int groupId;

    public long keepSize;

    public UninstalledAppItem() {
        this.trashType = TrashType.UNINSTALLED_APP;
    }

    public abstract List<File> getTrashFiles();

    public abstract List<File> getKeepFiles();

    public abstract void setTrashFilesCleaned();

    public abstract void setKeepFilesCleaned();

    public abstract boolean isTrashFilesCleaned();

    public abstract boolean isKeepFilesCleaned();

    public abstract void setCleanTrashFiles(boolean isSelected);

    public abstract void setCleanKeepFiles(boolean isSelected);

    public abstract void cleanTrashFiles();

    public abstract void cleanKeepFiles();
}
